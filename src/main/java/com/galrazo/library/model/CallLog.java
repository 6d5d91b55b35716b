/*
 * Serializable, mutable call-history record with plain accessors. loginUid and alertInfo can only
 * be set through the two-argument constructor, because they have no setters. The number-type
 * constants run from 0 to 4 without gaps, so they can serve directly as array indices for
 * remoteType.
 */
package com.galrazo.library.model;

import java.io.Serializable;

/**
 * 通话记录（对应数据库 historycalllog 表）。
 * remoteType 为号码类型，是 PhoneUtils.numTypeArray 的下标；callDirection 0 呼入, 1 呼出。
 */
public class CallLog implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 号码类型 */
	public static final int SHORT_NUM = 0;
	public static final int CENTREX_SHORT_NUM = 1;
	public static final int MOBILE_NUM = 2;
	public static final int LOCAL_MOBILE_NUM = 3;
	public static final int UNKNOWN_NUM = 4;

	/**
	 * Stays 0 until setId is called.
	 */
	private long id;
	private String loginUid;
	private String remoteContact;
	private String remoteDisplayName;
	private int callDirection;
	private int callStatus;
	private long callTimestamp;
	private int callDuration;
	private String alertInfo;
	private String callName;
	/**
	 * Expected to hold one of the number-type constants above, from SHORT_NUM to UNKNOWN_NUM.
	 */
	private int remoteType;
	private String callIcon;
	private String callUid;

	/**
	 * Leaves every field at its default: null for strings and 0 for numbers.
	 */
	public CallLog() {
	}

	/**
	 * The only way to set loginUid and alertInfo.
	 */
	public CallLog(String loginUid, String alertInfo) {
		this.loginUid = loginUid;
		this.alertInfo = alertInfo;
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getLoginUid() { return loginUid; }
	public String getRemoteContact() { return remoteContact; }
	public void setRemoteContact(String remoteContact) { this.remoteContact = remoteContact; }
	public String getRemoteDisplayName() { return remoteDisplayName; }
	public void setRemoteDisplayName(String remoteDisplayName) { this.remoteDisplayName = remoteDisplayName; }
	public int getCallDirection() { return callDirection; }
	public void setCallDirection(int callDirection) { this.callDirection = callDirection; }
	public int getCallStatus() { return callStatus; }
	public void setCallStatus(int callStatus) { this.callStatus = callStatus; }
	public long getCallTimestamp() { return callTimestamp; }
	public void setCallTimestamp(long callTimestamp) { this.callTimestamp = callTimestamp; }
	public int getCallDuration() { return callDuration; }
	public void setCallDuration(int callDuration) { this.callDuration = callDuration; }
	public String getAlertInfo() { return alertInfo; }
	public String getCallName() { return callName; }
	public void setCallName(String callName) { this.callName = callName; }
	public int getRemoteType() { return remoteType; }
	public void setRemoteType(int remoteType) { this.remoteType = remoteType; }
	public String getCallIcon() { return callIcon; }
	public void setCallIcon(String callIcon) { this.callIcon = callIcon; }
	public String getCallUid() { return callUid; }
	public void setCallUid(String callUid) { this.callUid = callUid; }
}
