/*
 * Inflates res/xml/preferences.xml; each preference saves itself under its key in the default
 * shared preferences, where PrefStore reads it.
 */
package ch.renvilia.dlnacamsync;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; PrefStore reads what it stores.
 */
public class PreferencesActivity extends PreferenceActivity {
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
	}
}
