/*
 * Plain holder for the session user, read and written through accessors. Besides Gson, Bind56Util
 * fills the account fields from a bind reply, and MoreFragment shows the nickname as the logged-in
 * name.
 */
package com.sylera.music.bean;

import java.util.Date;

/**
 * The logged-in user. Gson fills it from the login reply, whose keys are the field names.
 */
public class UserBean {
	/**
	 * Stays null when Bind56Util gets a bind reply whose code is not 1, so a null id after a bind
	 * means no site account was linked.
	 */
	private String userid;
	private String nickname;
	private String user_hex;
	private String pass_hex;
	private String memberId;
	private String ufaceurl;
	private Date lastlogintime;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUser_hex() {
		return user_hex;
	}

	public void setUser_hex(String user_hex) {
		this.user_hex = user_hex;
	}

	public String getPass_hex() {
		return pass_hex;
	}

	public void setPass_hex(String pass_hex) {
		this.pass_hex = pass_hex;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getUfaceurl() {
		return ufaceurl;
	}

	public void setUfaceurl(String ufaceurl) {
		this.ufaceurl = ufaceurl;
	}

	public void setLastlogintime(Date lastlogintime) {
		this.lastlogintime = lastlogintime;
	}

}
