package com.sylera.music.bean;

/**
 * One comment. Gson fills it from get_comment's data; server_time and create_time are in seconds,
 * and their difference is the comment's age.
 */
public class Comment {
	private String id;
	private String nickname;
	private String content;
	private String type;
	private String origin;
	private long server_time;
	private long create_time;

	public Comment() {
	}

	/**
	 * A comment just posted from this client: both times stay 0, so its age is 0, and the origin
	 * is the one ApiService posts with.
	 */
	public Comment(String nickname, String content) {
		this.nickname = nickname;
		this.content = content;
		this.origin = "yyxwc_3g";
	}

	public String getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getContent() {
		return content;
	}

	public String getType() {
		return type;
	}

	public String getOrigin() {
		return origin;
	}

	public long getServer_time() {
		return server_time;
	}

	public long getCreate_time() {
		return create_time;
	}

}
