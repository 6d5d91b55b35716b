/*
 * Holds one notification pushed by a light app: the app id, a timestamp, a title and a link, all
 * set once.
 */
package com.galrazo.library.model;

/**
 * 轻应用推送的通知消息。
 */
public class LightAppMessage {
	private String light_app_id;
	/**
	 * The raw timestamp is passed in as is. Nothing here converts it.
	 */
	private long ts;
	private String title;
	private String url;

	public LightAppMessage(String light_app_id, long ts, String title, String url) {
		this.light_app_id = light_app_id;
		this.ts = ts;
		this.title = title;
		this.url = url;
	}

	public String getLight_app_id() { return light_app_id; }
	public long getTs() { return ts; }
	public String getTitle() { return title; }
	public String getUrl() { return url; }
}
