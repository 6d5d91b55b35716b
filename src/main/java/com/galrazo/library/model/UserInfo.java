package com.galrazo.library.model;

import java.io.Serializable;

/**
 * 当前登录用户：登录结果、令牌、自动登录凭据、SIP 信息与本人的通讯录条目。
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uid;
	private String eid;
	private String guid;
	private String eguid;
	private String authToken;
	/** 令牌过期时间（登录结果的 expires） */
	private String expires;
	/** 登录名与密码（自动登录用） */
	private String name;
	private String passWord;
	private SipInfo sipInfo;
	/** 本人号码（会议中使用） */
	private String number;
	private Contacts user;
	private int groupListVersion;
	private String lastConfName;

	public UserInfo() {
	}

	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public String getEid() { return eid; }
	public void setEid(String eid) { this.eid = eid; }
	public String getGuid() { return guid; }
	public void setGuid(String guid) { this.guid = guid; }
	public String getEguid() { return eguid; }
	public void setEguid(String eguid) { this.eguid = eguid; }
	public String getAuthToken() { return authToken; }
	public void setAuthToken(String authToken) { this.authToken = authToken; }
	public String getExpires() { return expires; }
	public void setExpires(String expires) { this.expires = expires; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPassWord() { return passWord; }
	public void setPassWord(String passWord) { this.passWord = passWord; }
	public SipInfo getSipInfo() { return sipInfo; }
	public void setSipInfo(SipInfo sipInfo) { this.sipInfo = sipInfo; }
	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }
	public Contacts getUser() { return user; }
	public void setUser(Contacts user) { this.user = user; }
	public int getGroupListVersion() { return groupListVersion; }
	public void setGroupListVersion(int groupListVersion) { this.groupListVersion = groupListVersion; }
	public void setLastConfName(String lastConfName) { this.lastConfName = lastConfName; }
}
