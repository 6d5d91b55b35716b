/*
 * Holds a child's string details, two int values and a list of RelevantParent entries as a
 * Serializable object with getters and setters; the only constructor takes all eight values.
 */
package com.galrazo.fccinterface.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RelevantChildren implements Serializable {
	/**
	 * A fixed version id keeps serialized instances readable while the fields stay compatible;
	 * change it when the layout changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;
	
	private String childid,childname,birthday,relation,uavator;
	
	private int ismain,dedecount;
	
	/**
	 * The constructor always replaces this with its argument, which may be null; serializing fails
	 * unless every element is Serializable too.
	 */
	private List<RelevantParent> parentinfo = new ArrayList<RelevantParent>();
	
	public RelevantChildren(String mChildid, String mChildname,
			String mBirthday, String mRelation, int mIsmain,
			String mUavator, int mDedecount, List<RelevantParent> mParentinfo) {
		childid = mChildid;
		childname = mChildname;
		birthday = mBirthday;
		relation = mRelation;
		ismain = mIsmain;
		uavator = mUavator;
		dedecount = mDedecount;
		parentinfo = mParentinfo;
	}

	public String getChildid() {
		return childid;
	}

	public void setChildid(String childid) {
		this.childid = childid;
	}

	public String getChildname() {
		return childname;
	}

	public void setChildname(String childname) {
		this.childname = childname;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public int getIsmain() {
		return ismain;
	}

	public void setIsmain(int ismain) {
		this.ismain = ismain;
	}

	public String getUavator() {
		return uavator;
	}

	public void setUavator(String uavator) {
		this.uavator = uavator;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getDedecount() {
		return dedecount;
	}

	public void setDedecount(int dedecount) {
		this.dedecount = dedecount;
	}

	public List<RelevantParent> getParentinfo() {
		return parentinfo;
	}

	public void setParentinfo(List<RelevantParent> parentinfo) {
		this.parentinfo = parentinfo;
	}	
	
}
