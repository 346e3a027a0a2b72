package com.sylera.ishow.http;

/**
 * Receives a RequestDaoTask's result on the UI thread: a JSONObject for POST, a String otherwise,
 * or null ("" for a multipart form) when the request failed.
 */
public interface UICallBackDao {
	public void callBack(Object result);
}
