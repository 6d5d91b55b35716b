/*
 * Holds one member of a group: the group id, the user id, a member type and contact strings. The
 * group id, sip, mobile and memberName fields are set only by the full constructor and have no
 * getters.
 */
package com.galrazo.library.model;

import java.io.Serializable;

/**
 * 群组成员（对应数据库 groupmember 表）；memberType 1 为群主。
 */
public class GroupMember implements Serializable {
	private static final long serialVersionUID = 1L;

	private String groupId;
	private String uid;
	private int memberType;
	private String name;
	private String sip;
	private String mobile;
	private String memberName;

	/**
	 * This constructor leaves memberType at 0 and every string null. Only uid and name can be set
	 * afterwards.
	 */
	public GroupMember() {
	}

	public GroupMember(String groupId, String uid, int memberType, String name, String sip, String mobile, String memberName) {
		this.groupId = groupId;
		this.uid = uid;
		this.memberType = memberType;
		this.name = name;
		this.sip = sip;
		this.mobile = mobile;
		this.memberName = memberName;
	}

	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public int getMemberType() { return memberType; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
