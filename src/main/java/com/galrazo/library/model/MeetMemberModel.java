/*
 * Holds one member of a conference: a uid, a name and a number, set once. The class is
 * Serializable. The number is stored but has no getter.
 */
package com.galrazo.library.model;

import java.io.Serializable;

/**
 * 会议成员（对应数据库 historyconferencemembers 表）。
 */
public class MeetMemberModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uid;
	private String name;
	private String number;

	public MeetMemberModel(String uid, String name, String number) {
		this.uid = uid;
		this.name = name;
		this.number = number;
	}

	public String getUid() { return uid; }
	public String getName() { return name; }
}
