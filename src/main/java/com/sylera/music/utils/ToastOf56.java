/*
 * Short toasts for user messages, plus one fixed text shown when the network fails.
 */
package com.sylera.music.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastOf56 {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showBadNetToast(Context context) {
		showToast(context, "网络不给力，请检查网络连接");
	}
}
