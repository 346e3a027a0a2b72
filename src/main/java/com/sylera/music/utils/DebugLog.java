package com.sylera.music.utils;

import android.util.Log;

import com.sylera.music.BuildConfig;

/**
 * Info logging for debug builds only.
 */
public class DebugLog {

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, msg);
		}
	}
}
