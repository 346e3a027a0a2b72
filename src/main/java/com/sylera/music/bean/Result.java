package com.sylera.music.bean;

/**
 * A server answer handed to a RequestListener: error code, message and the value itself.
 */
public class Result<T> {
	private int code;
	private String msg;
	private T object;

	public void setCode(int code) {
		this.code = code;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}

}
