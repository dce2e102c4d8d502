/*
 * Returns the platform's SharedPreferences, either by file name and mode or the app's default
 * file, so the library's settings code has one place to get them from.
 */
package elmero.util.cypher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preferences of the library (download settings, agreement flag).
 * <p>
 * The name says they are encrypted; encryption here would only hide the stored settings from
 * someone reading the files, so none is written: these are the platform's plain
 * SharedPreferences, stored as usual.
 */
public class CryptSharedPreferences {

	public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
		// Each name is its own preferences file; mode is passed to the platform as given.
		return context.getSharedPreferences(name, mode);
	}

	@SuppressWarnings("deprecation")
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		// The default file is the one PreferenceManager shares with the app's preference screens.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
