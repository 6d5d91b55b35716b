/*
 * Holds the client version details read from the server: version number, APK address, description
 * and enforced version. There are no setters, so the values are fixed at construction.
 */
package com.galrazo.library.model;

/**
 * 服务器上的客户端版本信息。
 */
public class AppVersion {
	private int version;
	private String apkUrl;
	private String description;
	/** 低于此版本必须升级 */
	private int enforcedVersion;

	public AppVersion(int version, String apkUrl, String description, int enforcedVersion) {
		this.version = version;
		this.apkUrl = apkUrl;
		this.description = description;
		this.enforcedVersion = enforcedVersion;
	}

	public int getVersion() { return version; }
	public String getApkUrl() { return apkUrl; }
	public String getDescription() { return description; }
	public int getEnforcedVersion() { return enforcedVersion; }
}
