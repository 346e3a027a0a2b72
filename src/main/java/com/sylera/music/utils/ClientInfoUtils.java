package com.sylera.music.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.sylera.music.bean.Constants;

/**
 * The client description sent with the stats: device model, system, app version and client type.
 */
public class ClientInfoUtils {

	/**
	 * The value of a client_info parameter: getClientInfoVV's text plus the api name, URL-encoded
	 * as a whole.
	 */
	public static String getClientInfo(Context context, String api) {
		return Uri.encode(getClientInfoVV(context) + "&api=" + Uri.encode(api));
	}

	/** Query parameters for the play stat, for example "device=Nexus&os=android+4.2&ver=1.0&type=aphone". */
	public static String getClientInfoVV(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "device=" + Uri.encode(Build.MODEL) + "&os=" + Uri.encode("android " + Build.VERSION.RELEASE)
				+ "&ver=" + Uri.encode(version) + "&type=" + Constants.TYPE_OS;
	}
}
