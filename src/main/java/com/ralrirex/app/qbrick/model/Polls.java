package com.ralrirex.app.qbrick.model;

import java.util.List;

public class Polls {
	/**
	 * Null until setPosts is called; no empty list is created.
	 */
	private List<Poll> posts;

	/**
	 * @return the posts
	 */
	public List<Poll> getPosts() {
		return posts;
	}

	/**
	 * @param posts
	 *            the posts to set
	 */
	public void setPosts(List<Poll> posts) {
		this.posts = posts;
	}
}
