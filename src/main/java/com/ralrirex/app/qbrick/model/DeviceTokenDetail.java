package com.ralrirex.app.qbrick.model;

import com.ralrirex.app.qbrick.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One entry of the server's device list. The server names each device by its URL, e.g.
 * ".../devices/12.json", and the id is taken from there.
 */
public class DeviceTokenDetail {
	private static final Pattern patternDeviceUrl = Pattern.compile(".*/devices/(\\d+)(?:\\.json)?");

	private String token;
	private String url;

	public String getToken() {
		return token;
	}

	/**
	 * Returns -1 when the URL is missing or names no device id.
	 */
	public int obtainTokenId() {
		if (url == null) return -1;
		Matcher matcher = patternDeviceUrl.matcher(url);
		return matcher.matches() ? Utils.parseNonNegativeInt(matcher.group(1)) : -1;
	}
}
