package com.galrazo.library.model;

import java.io.Serializable;

/**
 * 公众号（对应数据库 publicaccount 表）。
 */
public class PublicAccount implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uid;
	private String name;
	private String iconPath;
	private String description;

	public PublicAccount(String uid, String name, String iconPath, String description) {
		this.uid = uid;
		this.name = name;
		this.iconPath = iconPath;
		this.description = description;
	}

	public String getUid() { return uid; }
	public String getName() { return name; }
}
