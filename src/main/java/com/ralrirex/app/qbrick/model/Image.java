package com.ralrirex.app.qbrick.model;

/**
 * An uploaded post image as the server answers it.
 */
public class Image {
	private int id;
	private String url;

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}
}
