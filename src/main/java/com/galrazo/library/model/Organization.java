/*
 * Holds one department as a tree node. It keeps its own fields, a parent id, a list of
 * sub-departments and a list of member contacts. Nested Organization objects in the first list
 * form the tree, and the whole tree is Serializable, so a tree can be passed between components as
 * one object.
 */
package com.galrazo.library.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 组织（部门）节点：下级部门与本部门成员（对应数据库 organization 表）。
 */
public class Organization implements Serializable {
	private static final long serialVersionUID = 1L;

	private String oid;
	private String name;
	private String description;
	/**
	 * This is the parent's oid, which links a node upward. The child list links it downward.
	 */
	private String pid;
	private String sortLevel;
	private String version;
	/**
	 * Both lists start empty and not null, so a new node can be looped over or added to at once.
	 */
	private List<Organization> organizationList = new ArrayList<Organization>();
	private List<Contacts> contactsList = new ArrayList<Contacts>();

	public Organization(String oid, String name, String description, String pid, String sortLevel, String version) {
		this.oid = oid;
		this.name = name;
		this.description = description;
		this.pid = pid;
		this.sortLevel = sortLevel;
		this.version = version;
	}

	public String getOid() { return oid; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public String getPid() { return pid; }
	public String getSortLevel() { return sortLevel; }
	public String getVersion() { return version; }
	/** 下级部门 */
	public List<Organization> getOrganizationList() { return organizationList; }
	/**
	 * The setter replaces the list reference. Passing null makes the getter return null.
	 */
	public void setOrganizationList(List<Organization> organizationList) { this.organizationList = organizationList; }
	/** 本部门成员 */
	public List<Contacts> getContactsList() { return contactsList; }
	public void setContactsList(List<Contacts> contactsList) { this.contactsList = contactsList; }
}
