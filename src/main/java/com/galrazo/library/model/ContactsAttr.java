/*
 * Holds one row of display settings for a contact attribute. Its key is the name that
 * Contacts.getAttrValueByKey looks up, and the fields have no setters.
 */
package com.galrazo.library.model;

/**
 * 通讯录属性的显示配置（对应数据库 contactsattr 表）：
 * display 1 显示；expand 1 为扩展属性，取值见 Contacts.getExpandAttrByExpandAttrId。
 */
public class ContactsAttr {
	private String name;
	private String key;
	private int display;
	private int expand;
	private int sortlevel;
	/**
	 * This is the 1-based slot number that Contacts.getExpandAttrByExpandAttrId accepts. Any value
	 * outside 1 to 10 reads as null there.
	 */
	private int expandAttrId;

	public ContactsAttr(String name, String key, int display, int expand, int sortlevel, int expandAttrId) {
		this.name = name;
		this.key = key;
		this.display = display;
		this.expand = expand;
		this.sortlevel = sortlevel;
		this.expandAttrId = expandAttrId;
	}

	public String getName() { return name; }
	public String getKey() { return key; }
	public int getDisplay() { return display; }
	public int getExpand() { return expand; }
	public int getSortlevel() { return sortlevel; }
	public int getExpandAttrId() { return expandAttrId; }
}
