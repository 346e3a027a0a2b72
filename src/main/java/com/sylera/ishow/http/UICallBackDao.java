package com.sylera.ishow.http;

/**
 * Receives a RequestDaoTask's result on the UI thread: a JSONObject for POST, a String otherwise,
 * or null when the request failed ("" for a multipart form that the server answered without 200).
 */
public interface UICallBackDao {
	public void callBack(Object result);
}
