/*
 * Holds one chat group: its identity, display fields, a version number and an optional list of
 * members. The member list is kept apart from memberCount. Setting one does not change the other.
 */
package com.galrazo.library.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 群组（对应数据库 mygroup 表），成员列表可为空。
 */
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String iconPath;
	private String description;
	private int groupType;
	/**
	 * This count comes in through the constructor. It is not worked out from members, so the two
	 * can disagree.
	 */
	private int memberCount;
	private String ownerName;
	private String eid;
	private int version;
	/**
	 * The list stays null until setMembers is called, with either constructor. Callers must check
	 * for null before they loop over it.
	 */
	private ArrayList<GroupMember> members;

	/**
	 * This constructor sets only the id and the version. The name, strings and ints stay null or
	 * 0.
	 */
	public Group(String id, int version) {
		this.id = id;
		this.version = version;
	}

	public Group(String id, String name, String iconPath, String description, int groupType,
			int memberCount, String ownerName, String eid, int version) {
		this.id = id;
		this.name = name;
		this.iconPath = iconPath;
		this.description = description;
		this.groupType = groupType;
		this.memberCount = memberCount;
		this.ownerName = ownerName;
		this.eid = eid;
		this.version = version;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getIconPath() { return iconPath; }
	public String getDescription() { return description; }
	public int getGroupType() { return groupType; }
	public int getMemberCount() { return memberCount; }
	public String getOwnerName() { return ownerName; }
	public int getVersion() { return version; }
	/**
	 * The getter returns the stored list itself. Changes a caller makes to it show up in this
	 * group.
	 */
	public ArrayList<GroupMember> getMembers() { return members; }
	public void setMembers(ArrayList<GroupMember> members) { this.members = members; }
}
