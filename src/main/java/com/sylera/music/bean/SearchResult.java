/*
 * A serializable pairing of an int count with a list of MusicVideo items. Nothing here ties the
 * count to the list's size, so each is set on its own.
 */
package com.sylera.music.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResult implements Serializable {
	private int count;
	private ArrayList<MusicVideo> musicVideos;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public ArrayList<MusicVideo> getMusicVideos() {
		return musicVideos;
	}

	public void setMusicVideos(ArrayList<MusicVideo> musicVideos) {
		this.musicVideos = musicVideos;
	}

}
