/*
 * Mutable record of one download. The list screens fetch it by title and treat it as finished when
 * compeleteSize equals fileSize, then play from fileUrl instead of the network.
 */
package com.sylera.music.download;

/**
 * One row of download_info: the video's title, picture, local file and remote url, the bytes
 * done and in all, and the video's length.
 */
public class DownloadInfo {
	private String title;
	private String imageUrl;
	private String fileUrl;
	/**
	 * Bytes already written; the list screens compare it for equality with fileSize to decide
	 * whether the download is complete.
	 */
	private int compeleteSize;
	private int fileSize;
	/**
	 * The remote address, kept apart from fileUrl, which is the local copy's path.
	 */
	private String url;
	private String time;

	public DownloadInfo() {
	}

	/**
	 * Takes every field in declaration order and stores each as passed, with no checks on sizes or
	 * strings.
	 */
	public DownloadInfo(String title, String imageUrl, String fileUrl, int compeleteSize, int fileSize, String url,
			String time) {
		this.title = title;
		this.imageUrl = imageUrl;
		this.fileUrl = fileUrl;
		this.compeleteSize = compeleteSize;
		this.fileSize = fileSize;
		this.url = url;
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public void setCompeleteSize(int compeleteSize) {
		this.compeleteSize = compeleteSize;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
