package com.sylera.music.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylera.music.bean.Constants;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's saved settings: logged-in user id, activation flag, play mode, pending update and the
 * play stats that could not be sent.
 */
public class ShareUtil {
	private static final String DOWNLOAD_COUNT = "download_count";
	private SharedPreferences sp;

	private ShareUtil(Context context) {
		sp = context.getSharedPreferences("music", Context.MODE_PRIVATE);
	}

	public static ShareUtil getInstance(Context context) {
		return new ShareUtil(context);
	}

	/** "" when nobody is logged in. */
	public String getLoginUserId() {
		return sp.getString(Constants.USERID, "");
	}

	public void saveLoginUserId(String userid) {
		sp.edit().putString(Constants.USERID, userid).commit();
	}

	/** Whether the client was ever activated. */
	public boolean getActive() {
		return sp.getBoolean(Constants.ACTIVE, false);
	}

	public void saveActive() {
		sp.edit().putBoolean(Constants.ACTIVE, true).commit();
	}

	/** true for random play, false (the default) for sequence. */
	public boolean getRandomMode() {
		return sp.getBoolean(Constants.PLAY_MODE, false);
	}

	public void saveRandomMode(boolean isRandom) {
		sp.edit().putBoolean(Constants.PLAY_MODE, isRandom).commit();
	}

	/** The APK to update from, "" when none. */
	public String getDownloadAddress() {
		return sp.getString(Constants.DOWNLOAD_ADDRESS, "");
	}

	public void saveDownloadAddress(String address) {
		sp.edit().putString(Constants.DOWNLOAD_ADDRESS, address).commit();
	}

	/** The update download's percent. */
	public int getDownloadCount() {
		return sp.getInt(DOWNLOAD_COUNT, 0);
	}

	public void saveDownloadCount(int count) {
		sp.edit().putInt(DOWNLOAD_COUNT, count).commit();
	}

	public void addOfflineVVItem(String url) {
		JSONArray items = getOfflineVVItems();
		items.put(url);
		saveOfflineVVItems(items);
	}

	/** The stat URLs not yet sent; empty when none. */
	public JSONArray getOfflineVVItems() {
		try {
			return new JSONArray(sp.getString(Constants.OFFLINE_TAG, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	public void saveOfflineVVItems(JSONArray items) {
		sp.edit().putString(Constants.OFFLINE_TAG, items.toString()).commit();
	}
}
