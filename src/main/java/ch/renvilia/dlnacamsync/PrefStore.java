/*
 * Static helpers over the default SharedPreferences. Each camera gets its own destination entry,
 * keyed by the prefix plus the camera's UUID.
 */
package ch.renvilia.dlnacamsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, in the default shared preferences that PreferencesActivity writes.
 */
public class PrefStore {
	// Same key as the switch in res/xml/preferences.xml
	public static final String KEY_GALLERY_LOAD_SMALL_IMAGES = "gallery_load_small_images";
	private static final String KEY_DEVICE_DIRECTORY = "device_directory_";
	
	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	// Zielverzeichnis der Kamera mit dieser UUID, oder null
	public static String getDeviceDirectory(Context context, String uuid) {
		// For the UUID uuid:camera-1 the key is device_directory_uuid:camera-1, and the stored
		// value is either a tree Uri string or a plain path.
		return getPreferences(context).getString(KEY_DEVICE_DIRECTORY + uuid, null);
	}
	
	// A null path removes the stored folder.
	public static void setDeviceDirectory(Context context, String path, String uuid) {
		// apply updates the in-memory preferences at once and writes them to disk in the
		// background.
		getPreferences(context).edit().putString(KEY_DEVICE_DIRECTORY + uuid, path).apply();
	}
	
	public static boolean getGalleryLoadSmallImages(Context context) {
		// Off until the switch on the settings screen has been turned on.
		return getPreferences(context).getBoolean(KEY_GALLERY_LOAD_SMALL_IMAGES, false);
	}
}
