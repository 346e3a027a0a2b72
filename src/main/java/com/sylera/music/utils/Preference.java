package com.sylera.music.utils;

import android.content.Context;

/**
 * String values kept in a named SharedPreferences file, such as the platform tokens in "sdk".
 */
public class Preference {

	/**
	 * Returns "" when the key was never saved.
	 */
	public static String getPreferenceInfo(String file, Context context, String key) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void savePreferenceInfo(String file, Context context, String key, String value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
