package com.ralrirex.app.qbrick.model;

/**
 * The device token as stored on the phone, with the id the server gave it.
 */
public class DeviceTokenPref {
	private int id;
	private String token;

	public DeviceTokenPref(int id, String token) {
		this.id = id;
		this.token = token;
	}

	public int getId() {
		return id;
	}

	public String getToken() {
		return token;
	}
}
