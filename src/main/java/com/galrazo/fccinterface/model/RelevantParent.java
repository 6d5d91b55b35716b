/*
 * Serializable holder for one parent of a child (uid, name, relation, mobile), filled from a
 * parentinfo entry; only uid and relation have getters.
 */
package com.galrazo.fccinterface.model;

import java.io.Serializable;

/**
 * 孩子的一位家长。
 */
public class RelevantParent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uid, name, relation, mobile;

	public RelevantParent(String mUid, String mName, String mRelation, String mMobile) {
		uid = mUid;
		name = mName;
		relation = mRelation;
		mobile = mMobile;
	}

	public String getUid() {
		return uid;
	}

	public String getRelation() {
		return relation;
	}
}
