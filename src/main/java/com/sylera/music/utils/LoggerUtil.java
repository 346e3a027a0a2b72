/*
 * Writes error-level lines to the Android log under one fixed tag.
 */
package com.sylera.music.utils;

import android.util.Log;

public class LoggerUtil {
	private static final String TAG = "music";

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
