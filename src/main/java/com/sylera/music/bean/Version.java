/*
 * Plain holder for an update offer. MoreFragment compares versionCode with the installed package's
 * code, shows descriptions in its dialog and saves downloadAddress for UpdateService.
 */
package com.sylera.music.bean;

/**
 * The newest client version the server offers.
 */
public class Version {
	/**
	 * Compared with strictly greater-than, so an offer equal to the installed code counts as up to
	 * date.
	 */
	private int versionCode;
	private String descriptions;
	private String downloadAddress;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(String descriptions) {
		this.descriptions = descriptions;
	}

	public String getDownloadAddress() {
		return downloadAddress;
	}

	public void setDownloadAddress(String downloadAddress) {
		this.downloadAddress = downloadAddress;
	}

}
