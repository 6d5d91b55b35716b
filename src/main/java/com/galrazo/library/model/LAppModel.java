/*
 * Holds one light app: its id, its texts, how its icon and call are resolved, its URL and key, and
 * version numbers. All fields except unreadNum are set once, in the constructor. unreadNum has a
 * setter so it can be updated without building a new object. The class is Serializable, so it can
 * be passed whole between components.
 */
package com.galrazo.library.model;

import java.io.Serializable;

/**
 * 轻应用（对应数据库 lightapp 表）。
 * LApp_Res_Type 0 表示图标为本地 drawable id；LApp_Call_Type 0 会议, 1 打开 URL。
 */
public class LAppModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String LAppID;
	private String LAppName;
	private String LAppDesc;
	/**
	 * When this is 0, the icon is a local drawable id and not the URL below, as the class comment
	 * says. Other values carry no meaning in the code shown.
	 */
	private int LApp_Res_Type;
	private String LAppIconUrl;
	private int LApp_Call_Type;
	private String LAppURL;
	private String LAppAPI_Key;
	/**
	 * The app's own version and the app version it asks for are plain ints. Nothing here compares
	 * them.
	 */
	private int LAppVer;
	private int LAppAskApkVer;
	/**
	 * This is not a constructor parameter, so it starts at 0. It is the only field with a setter.
	 */
	private int unreadNum;

	/**
	 * There are ten parameters, several with the same type. Check the String and int arguments by
	 * position at each call site.
	 */
	public LAppModel(String LAppID, String LAppName, String LAppDesc, int LApp_Res_Type, String LAppIconUrl,
			int LApp_Call_Type, String LAppURL, String LAppAPI_Key, int LAppVer, int LAppAskApkVer) {
		this.LAppID = LAppID;
		this.LAppName = LAppName;
		this.LAppDesc = LAppDesc;
		this.LApp_Res_Type = LApp_Res_Type;
		this.LAppIconUrl = LAppIconUrl;
		this.LApp_Call_Type = LApp_Call_Type;
		this.LAppURL = LAppURL;
		this.LAppAPI_Key = LAppAPI_Key;
		this.LAppVer = LAppVer;
		this.LAppAskApkVer = LAppAskApkVer;
	}

	public String getLAppID() { return LAppID; }
	public String getLAppName() { return LAppName; }
	public String getLAppDesc() { return LAppDesc; }
	public int getLApp_Res_Type() { return LApp_Res_Type; }
	public String getLAppIconUrl() { return LAppIconUrl; }
	public int getLApp_Call_Type() { return LApp_Call_Type; }
	public String getLAppURL() { return LAppURL; }
	public String getLAppAPI_Key() { return LAppAPI_Key; }
	public int getLAppVer() { return LAppVer; }
	public int getLAppAskApkVer() { return LAppAskApkVer; }
	public int getUnreadNum() { return unreadNum; }
	public void setUnreadNum(int unreadNum) { this.unreadNum = unreadNum; }
}
