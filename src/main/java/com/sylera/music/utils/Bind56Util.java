package com.sylera.music.utils;

import android.net.Uri;

import com.sylera.music.bean.Constants;
import com.sylera.music.bean.UserBean;

import org.json.JSONObject;

/**
 * Binds a third-party sign-in (Sina or QQ) to a site account.
 */
public class Bind56Util {

	/**
	 * The bind request for the platform user uid named name; tag is the platform ("sina" or
	 * "qzone").
	 */
	public static String getGetUrl(String name, String tag, String uid) {
		return Constants.LOGIN_BIND + "?tag=" + Uri.encode(tag) + "&uid=" + Uri.encode(uid) + "&name="
				+ Uri.encode(name);
	}

	/**
	 * Copies the bound account from a reply with code 1 into user. Any other reply leaves user
	 * untouched, so its userid stays null.
	 */
	public static void handler56BindJson(JSONObject json, UserBean user) {
		if (json.optInt("code") == 1) {
			user.setUserid(json.optString("userid"));
			user.setUser_hex(json.optString("user_hex"));
			user.setPass_hex(json.optString("pass_hex"));
			user.setMemberId(json.optString("memberId"));
			user.setUfaceurl(json.optString("ufaceurl"));
		}
	}
}
