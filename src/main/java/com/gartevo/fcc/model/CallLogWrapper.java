/*
 * Represents a number shown as a stranger: its display number, a temporary name, its kind, and a
 * list of its call log entries. There is no setter, so callers fill the list through
 * getAllHistoryEvents.
 */
package com.gartevo.fcc.model;

import com.galrazo.library.model.CallLog;

import java.util.ArrayList;

/**
 * 不在通讯录中的号码（陌生人）及其通话记录，供联系人详情显示。
 */
public class CallLogWrapper {

	public enum WrapperType {
		/** 通讯录联系人 */
		CONTACT,
		/** 本地手机联系人 */
		LOCAL_CONTACT,
		/** 未知的内部（SIP）号码 */
		UNKNOWN_NUM,
		/** 未知的外部号码 */
		EXTERNAL_NUM_UNKOWN
	}

	private String displayNum;
	private String tempsName;
	private WrapperType wrapperType;
	/**
	 * Each wrapper starts with its own empty list, and the getter returns this same list, so
	 * callers' changes land here.
	 */
	private ArrayList<CallLog> allHistoryEvents = new ArrayList<CallLog>();

	public CallLogWrapper(String displayNum, String tempsName, WrapperType wrapperType) {
		this.displayNum = displayNum;
		this.tempsName = tempsName;
		this.wrapperType = wrapperType;
	}

	public String getDisplayNum() {
		return displayNum;
	}

	public String getTempsName() {
		return tempsName;
	}

	public WrapperType getWrapperType() {
		return wrapperType;
	}

	public ArrayList<CallLog> getAllHistoryEvents() {
		return allHistoryEvents;
	}
}
