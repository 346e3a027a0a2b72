package com.sylera.music.bean;

import java.io.Serializable;

/**
 * One playable file of a video (vxml's rfiles): its quality type, such as "vga" or "qvga", and URL.
 */
public class RfileBean implements Serializable {
	private String type;
	private String url;

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

}
