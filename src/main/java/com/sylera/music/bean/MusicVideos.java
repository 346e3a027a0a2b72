package com.sylera.music.bean;

import java.util.ArrayList;

/**
 * A page of videos; total is the server's count of all matching videos, not the page size.
 */
public class MusicVideos extends ArrayList<MusicVideo> {
	private int total;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

}
