package com.sylera.music.bean;

/**
 * Gson fills it from getConfig's data: the client-activation URL and the stats URL.
 */
public class Config {
	private String active;
	private String stat;

	public String getActive() {
		return active;
	}

	public String getStat() {
		return stat;
	}

}
