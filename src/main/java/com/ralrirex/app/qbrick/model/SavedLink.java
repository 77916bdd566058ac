package com.ralrirex.app.qbrick.model;

import com.google.common.base.Objects;
import com.ralrirex.app.qbrick.UrlUtils;

import java.io.Serializable;

/**
 * A screen the app can show again: a starred page (written to disk) or a back stack entry.
 * linkType is one of LIST_ALL, CATEGORY, SEARCH, TAG, FEEDBACK, NOTIFICATION, PROFILE, DETAIL or
 * SEARCH_MAIN. index is the category list position or profile id, query the search text or tag.
 */
public class SavedLink implements Serializable {
	private static final long serialVersionUID = 1L;

	private String title;
	private String linkType;
	private String shortUrl;
	private String fullUrl;
	private String query;
	private int index = -1;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLinkType() {
		return linkType;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	public String getShortUrl() {
		return shortUrl;
	}

	public void setShortUrl(String shortUrl) {
		this.shortUrl = shortUrl;
	}

	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Drops the anchor from the URLs, so "/posts/5#c" and "/posts/5" are the same key.
	 */
	public void normalize() {
		if (shortUrl != null) shortUrl = UrlUtils.stripAnchor(shortUrl);
		if (fullUrl != null) fullUrl = UrlUtils.stripAnchor(fullUrl);
	}

	/**
	 * Only the list pages the drawer shows after "all" can be starred.
	 */
	public boolean canBeStarred() {
		return "CATEGORY".equals(linkType) || "SEARCH".equals(linkType) || "TAG".equals(linkType);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SavedLink)) return false;
		SavedLink other = (SavedLink) o;
		return Objects.equal(linkType, other.linkType) && Objects.equal(shortUrl, other.shortUrl)
				&& Objects.equal(query, other.query) && index == other.index;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(linkType, shortUrl, query, index);
	}

	@Override
	public String toString() {
		return linkType + " " + shortUrl + " \"" + title + "\"";
	}
}
