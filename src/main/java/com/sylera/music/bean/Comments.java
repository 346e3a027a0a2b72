package com.sylera.music.bean;

import java.util.ArrayList;

/**
 * A page of comments; total is the server's count of all comments of the video.
 */
public class Comments extends ArrayList<Comment> {
	private int total;

	public void setTotal(int total) {
		this.total = total;
	}

}
