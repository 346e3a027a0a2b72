/*
 * A serializable record for one music video, stored as strings except for a list of RfileBean
 * entries. Counts and duration are kept as text, so code that shows them, such as MusicAdapter,
 * parses them itself. setPublicTime is the only way to fill publicYear and publicDay, and it
 * derives both from the raw date string in one call.
 */
package com.sylera.music.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class MusicVideo implements Serializable {
	private String vid;
	private String title;
	private String title2;
	private String imageUrl;
	private String intro;
	private String time;
	private String textid;
	private String comentCount;
	private String playCount;
	private String flvid;
	private String fileUrl;
	private String webUrl;
	private String cid;
	private String url;
	private ArrayList<RfileBean> rfileBeans;

	/**
	 * The raw value that publicYear and publicDay are cut from; it has no getter.
	 */
	private String publicTime;
	private String publicYear;
	private String publicDay;

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getTitle2() {
		return title2;
	}

	public void setTitle2(String title2) {
		this.title2 = title2;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getTextid() {
		return textid;
	}

	public void setTextid(String textid) {
		this.textid = textid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ArrayList<RfileBean> getRfileBeans() {
		return rfileBeans;
	}

	public void setRfileBeans(ArrayList<RfileBean> rfileBeans) {
		this.rfileBeans = rfileBeans;
	}

	public String getFlvid() {
		return flvid;
	}

	public void setFlvid(String flvid) {
		this.flvid = flvid;
	}

	public String getPublicDay() {
		return publicDay;
	}

	/**
	 * Private, so the day can only come from setPublicTime.
	 */
	private void setPublicDay(String publicDay) {
		this.publicDay = publicDay;
	}

	public String getPublicYear() {
		return publicYear;
	}

	private void setPublicYear(String publicYear) {
		this.publicYear = publicYear;
	}

	public void setPublicTime(String publicTime) {
		this.publicTime = publicTime;
		// Expects at least six characters starting with a four-digit year: "yyyymmdd" gives
		// "yyyy年" and "mm月dd日". A shorter string throws a StringIndexOutOfBoundsException and null
		// throws a NullPointerException, in both cases after publicTime has already been stored.
		setPublicYear(publicTime.substring(0, 4) + "年");
		setPublicDay(publicTime.substring(4, 6) + "月" + publicTime.substring(6) + "日");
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

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Kept as a string; MusicAdapter passes it straight to setText.
	 */
	public String getComentCount() {
		return comentCount;
	}

	public void setComentCount(String comentCount) {
		this.comentCount = comentCount;
	}

	/**
	 * Must be a plain integer string, because MusicAdapter parses it with Integer.parseInt to
	 * shorten large counts.
	 */
	public String getPlayCount() {
		return playCount;
	}

	public void setPlayCount(String playCount) {
		this.playCount = playCount;
	}

}
