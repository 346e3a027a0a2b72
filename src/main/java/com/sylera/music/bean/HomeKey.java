/*
 * Plain holder of two string lists; each getter hands back the stored list itself rather than a
 * copy, so a caller's edits change what this object holds.
 */
package com.sylera.music.bean;

import java.util.ArrayList;

/**
 * The home chooser's two lists: topic names and months.
 */
public class HomeKey {
	private ArrayList<String> topics;
	private ArrayList<String> mouths;

	public ArrayList<String> getTopics() {
		return topics;
	}

	public void setTopics(ArrayList<String> topics) {
		this.topics = topics;
	}

	public ArrayList<String> getMouths() {
		return mouths;
	}

	public void setMouths(ArrayList<String> mouths) {
		this.mouths = mouths;
	}

}
