/*
 * Holds one device token string, set once by the constructor and never exposed by a getter.
 */
package com.ralrirex.app.qbrick.model;

public class DeviceToken {
	private String token;

	public DeviceToken(String token) {
		this.token = token;
	}
}
