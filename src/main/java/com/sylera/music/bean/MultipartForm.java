package com.sylera.music.bean;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form for RequestDao.requestMultipart: the URL it posts to, its text fields and its file
 * fields, sent in the order they were put.
 */
public class MultipartForm {
	private String action;
	private Map<String, String> normalField = new LinkedHashMap<String, String>();
	private Map<String, File> fileField = new LinkedHashMap<String, File>();

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Map<String, String> getNormalField() {
		return normalField;
	}

	public Map<String, File> getFileField() {
		return fileField;
	}

}
