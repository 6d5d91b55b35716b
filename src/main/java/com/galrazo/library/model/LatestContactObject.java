/*
 * Holds one row of the recent-conversations list: an id, a display name, a type, a time, the
 * latest text, a count and several URLs. Every field is set once, in the constructor. logoUrl is
 * stored but has no getter.
 */
package com.galrazo.library.model;

import java.io.Serializable;

/**
 * 最近会话列表中的一项（对应数据库 latestchat 表），此处为轻应用通知会话。
 */
public class LatestContactObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String cid;
	private String name;
	private int type;
	private long time;
	private String newest;
	/**
	 * This count comes in through the constructor and is not worked out here. The object must be
	 * rebuilt to change it.
	 */
	private int chatCount;
	private String iconUrl;
	private String targetURL;
	private String lappUrl;
	private String logoUrl;

	/**
	 * Four String URLs come last in a row. Passing them in the wrong order still compiles, so
	 * check the positions at each call site.
	 */
	public LatestContactObject(String cid, String name, int type, long time, String newest, int chatCount,
			String iconUrl, String targetURL, String lappUrl, String logoUrl) {
		this.cid = cid;
		this.name = name;
		this.type = type;
		this.time = time;
		this.newest = newest;
		this.chatCount = chatCount;
		this.iconUrl = iconUrl;
		this.targetURL = targetURL;
		this.lappUrl = lappUrl;
		this.logoUrl = logoUrl;
	}

	public String getCid() { return cid; }
	public String getName() { return name; }
	public int getType() { return type; }
	public long getTime() { return time; }
	public String getNewest() { return newest; }
	public int getChatCount() { return chatCount; }
	public String getIconUrl() { return iconUrl; }
	public String getTargetURL() { return targetURL; }
	public String getLappUrl() { return lappUrl; }
}
