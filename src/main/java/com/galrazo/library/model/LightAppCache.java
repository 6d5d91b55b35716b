/*
 * Holds one cached key/value entry for a light app, tagged with the login uid and a type. The
 * creation time is stamped automatically.
 */
package com.galrazo.library.model;

/**
 * 轻应用在本机保存的一条缓存数据（对应数据库 lightappcache 表）。
 */
public class LightAppCache {
	private String loginUid;
	private String appID;
	private String type;
	private String key;
	private String data;
	private long timestamp;

	public LightAppCache(String loginUid, String appID, String type, String key, String data) {
		this.loginUid = loginUid;
		this.appID = appID;
		this.type = type;
		this.key = key;
		this.data = data;
		// The timestamp is the time this object was built, not a parameter. So a cache entry that
		// is rebuilt gets a new time.
		this.timestamp = System.currentTimeMillis();
	}

	public String getAppID() { return appID; }
	public String getType() { return type; }
	public String getKey() { return key; }
	public String getData() { return data; }
}
