/*
 * Holds one post category as an id, a language code and a name; only the id and name can be read
 * back.
 */
package com.ralrirex.app.qbrick.model;

public class Category {
	private int id;
	private String lang;
	private String name;

	public Category(int id, String lang, String name) {
		this.id = id;
		this.lang = lang;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
