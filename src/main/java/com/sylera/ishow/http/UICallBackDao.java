package com.sylera.ishow.http;

/**
 * Receives a RequestDaoTask's result on the UI thread: a JSONObject for POST, a String otherwise,
 * or null when the request failed.
 */
public interface UICallBackDao {
	public void callBack(Object result);
}
