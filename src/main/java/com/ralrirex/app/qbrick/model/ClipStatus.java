package com.ralrirex.app.qbrick.model;

/**
 * The server's answer to a clip toggle: result is true when the post is now clipped.
 */
public class ClipStatus {
	private boolean result;

	public boolean isResult() {
		return result;
	}
}
