/*
 * Initialises ACRA once per process in onCreate, which runs before any activity or service of the
 * app is created.
 */
package ch.renvilia.dlnacamsync;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts ACRA, whose error reporter the gallery uses. No form or server is named, so reports are
 * sent nowhere.
 */
@ReportsCrashes(formKey = "")
public class DlnaCamSyncApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		ACRA.init(this);
	}
}
