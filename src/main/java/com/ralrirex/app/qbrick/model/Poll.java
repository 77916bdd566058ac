package com.ralrirex.app.qbrick.model;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Poll {
	String title;
	String content;
	String imageUrl;
	/**
	 * Starts empty and is never filled by fromJsonObject, so a Poll built from JSON has no
	 * options.
	 */
	List<Option> options = new ArrayList<Option>();

	public Poll() {
	}

	public Poll(JSONObject json) {
		fromJsonObject(json);
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		// The literal text "null" is stored as null; the content and image URL setters do the
		// same.
		if ("null".equals(title))
			this.title = null;
		else
			this.title = title;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content) {
		if ("null".equals(content))
			this.content = null;
		else
			this.content = content;
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @param imageUrl
	 *            the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		if ("null".equals(imageUrl))
			this.imageUrl = null;
		else
			this.imageUrl = imageUrl;
	}

	/**
	 * @return the options
	 */
	public List<Option> getOptions() {
		return options;
	}

	/**
	 * @param options
	 *            the options to set
	 */
	public void setOptions(List<Option> options) {
		this.options = options;
	}

	public void addOption(Option option) {
		this.options.add(option);
	}

	/**
	 * Reads the title, content and image URL of a Poll from a Json object.
	 * 
	 * @param json
	 *            Json object to read Poll from
	 */
	public void fromJsonObject(JSONObject json) {
		// Throws NullPointerException on a null object before any field changes.
		Preconditions.checkNotNull(json);

		// A missing or unreadable key clears only its own field; the remaining keys are still
		// read.
		try {
			setTitle(json.getString("title"));
		} catch (JSONException e) {
			title = null;
		}

		try {
			setContent(json.getString("content"));
		} catch (JSONException e) {
			content = null;
		}

		try {
			setImageUrl(json.getString("image_url"));
		} catch (JSONException e) {
			imageUrl = null;
		}
	}
}
