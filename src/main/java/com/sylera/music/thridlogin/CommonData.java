/*
 * Shared constants for third-party sharing and login: a display label and a key for each of four
 * platforms, plus integer result codes.
 */
package com.sylera.music.thridlogin;

public class CommonData {
	public static final String RENREN_PLATFORM_LABEL = "分享到人人网";
	public static final String SINA_PLATFORM_LABEL = "分享到新浪微博";
	public static final String QQWEIBO_PLATFORM_LABEL = "分享到腾讯微博";
	public static final String QZONE_PLATFORM_LABEL = "分享到QQ空间";

	public static final String RENREN_PLATFORM = "renren";
	public static final String SINA_PLATFORM = "sina";
	public static final String QQWEIBO_PLATFORM = "qq";
	public static final String QZONE_PLATFORM = "qzone";

	/**
	 * Result codes: 0 and 1 for login, 10 to 12 for the 56 login and its code check, 20 and 21 for
	 * whether a code is needed, and -1 for cancel.
	 */
	public static final int LOGIN_SUCCESS = 0;
	public static final int LOGIN_FAUIL = 1;
	public static final int LOGIN_56_SUCCESS = 10;
	public static final int LOGIN_56_FAUIL = 11;
	public static final int VAILD_CODE_WRONG = 12;
	public static final int NEED_VAILD_CODE = 20;
	public static final int NOT_NEED_VAILD_CODE = 21;
	public static final int CANCEL = -1;
}
