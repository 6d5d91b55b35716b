/*
 * Serializable holder for one class's id and name, filled from a classinfo entry; only the name
 * can be read back.
 */
package com.galrazo.fccinterface.model;

import java.io.Serializable;

/**
 * 与本人相关的班级。
 */
public class RelevantClass implements Serializable {
	private static final long serialVersionUID = 1L;

	private String classid, classname;

	public RelevantClass(String mClassid, String mClassname) {
		classid = mClassid;
		classname = mClassname;
	}

	public String getClassname() {
		return classname;
	}
}
