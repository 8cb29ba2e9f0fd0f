/*
 * Two static helpers: one tells whether a service class is running, the other indexes the files of
 * a document folder by name.
 */
package ch.renvilia.dlnacamsync;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.util.HashMap;

public class StaticFunctions {
	
	public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Matches by the fully qualified class name; Integer.MAX_VALUE puts no limit on how
			// many services are listed.
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	// Die Dateien des Verzeichnisses, nach Dateinamen
	public static HashMap<String, DocumentFile> getDocumentFileHashMap(DocumentFile directory) {
		HashMap<String, DocumentFile> documentFiles = new HashMap<String, DocumentFile>();
		for (DocumentFile documentFile : directory.listFiles()) {
			// When two documents share a name, only the one listed last is kept.
			documentFiles.put(documentFile.getName(), documentFile);
		}
		return documentFiles;
	}
}
