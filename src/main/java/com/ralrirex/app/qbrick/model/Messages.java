package com.ralrirex.app.qbrick.model;

/**
 * The notification messages summary; only the unread count is read.
 */
public class Messages {
	private int unread_count;

	public int getUnreadCount() {
		return unread_count;
	}
}
