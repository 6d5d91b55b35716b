/*
 * Holds one user's presence status. Only status 0 counts as offline.
 */
package com.galrazo.library.model;

/**
 * 一个用户的在线状态（MQTT 在线状态消息）；status 0 为离线。
 */
public class PresenceMessage {
	public static final int STATUS_OFFLINE = 0;
	public static final int STATUS_ONLINE = 1;

	private String uid;
	private int status;

	public PresenceMessage(String uid, int status) {
		this.uid = uid;
		this.status = status;
	}

	public boolean checkUserIsPresence() {
		// Any value other than 0 counts as present, not just 1. For example, status 2 returns
		// true.
		return status != STATUS_OFFLINE;
	}

	public String getUid() { return uid; }
}
