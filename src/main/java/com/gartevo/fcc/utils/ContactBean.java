/*
 * Wraps one phone-number row of the device address book as a Contacts, filling the inherited uid,
 * name and mobile number from the constructor arguments.
 */
package com.gartevo.fcc.utils;

import com.galrazo.library.model.Contacts;

/**
 * 手机本地通讯录中的联系人（ContactsContract中的一个号码）。
 * uid 为 "contactId_号码"，与搜索结果及选择器中使用的键一致。
 */
public class ContactBean extends Contacts {
	private static final long serialVersionUID = 1L;
	private long contactId;
	private String displayName;
	private String phoneNum;

	public ContactBean(long contactId, String displayName, String phoneNum) {
		this.contactId = contactId;
		this.displayName = displayName;
		this.phoneNum = phoneNum;
		// Combining id and number keeps the uid distinct for each number of one contact, e.g. id
		// 42 with "5551" gives "42_5551".
		setUid(contactId + "_" + phoneNum);
		setName(displayName);
		setMobileNum(phoneNum);
	}

	public long getContactId() {
		return contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhoneNum() {
		return phoneNum;
	}
}
