package com.sylera.music.bean;

/**
 * A user signed in through a third-party platform: the name shown there and its user id.
 */
public class WeiBoUserBean {
	private String name;
	private String uid;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

}
