package com.sylera.music.utils;

import android.content.Context;

public class CommonUtils {

	/** The screen width in pixels. */
	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * "mm:ss" from milliseconds: the player's position and a video's totaltime from the server.
	 */
	public static String toTime(int time) {
		time /= 1000;
		return String.format("%02d:%02d", time / 60, time % 60);
	}

	/** The age of a comment from an interval in seconds, such as "5分钟前". */
	public static String getDescriptionTimeFromTimeInterval(long interval) {
		if (interval < 60) {
			return "刚刚";
		} else if (interval < 3600) {
			return interval / 60 + "分钟前";
		} else if (interval < 86400) {
			return interval / 3600 + "小时前";
		}
		return interval / 86400 + "天前";
	}

	/**
	 * Where a comment came from: comments sent by this client (origin yyxwc_3g, see ApiService)
	 * by the app type they were sent with, all others from the web.
	 */
	public static String getPlatfrom(String type, String origin) {
		if (!"yyxwc_3g".equals(origin)) {
			return "来自网页";
		}
		return "apad".equals(type) ? "来自Android平板" : "来自Android手机";
	}

	/**
	 * A size given in MB as text, for example 512 gives "512 MB" and 3906 gives "3.9 GB" with si
	 * (steps of 1000) or "3.8 GiB" without (steps of 1024).
	 */
	public static String humanReadableByteCount(long mb, boolean si) {
		int unit = si ? 1000 : 1024;
		if (mb < unit) {
			return mb + " MB";
		}
		int exp = (int) (Math.log(mb) / Math.log(unit));
		return String.format("%.1f %s%sB", mb / Math.pow(unit, exp), "GTPE".charAt(exp - 1), si ? "" : "i");
	}
}
