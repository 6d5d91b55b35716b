/*
 * Holds one person's profile fields plus lists of related classes and children, and lets Android
 * pass the object between components as a Parcelable. writeToParcel and the Parcel constructor
 * form a pair that writes and reads the same twelve values in the same order, so adding, removing
 * or reordering a field means changing both. CREATOR is how the platform rebuilds an instance, by
 * calling that constructor.
 */
package com.galrazo.fccinterface.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PersonInfo implements Parcelable{
	
	private String uid,eid,name;
	
	private int dutype;
	
	private String birthday;
	
	private int decount;
	
	private String address;
	
	private String cometime;
	
	private String classname;
	
	private String uavator;
	
	/**
	 * Empty only after the no-argument constructor; the other constructors and the setters replace
	 * it with whatever they are given, null included.
	 */
	private List<RelevantClass> classinfo = new ArrayList<RelevantClass>();
	
	private List<RelevantChildren> childreninfo = new ArrayList<RelevantChildren>();
	
	public PersonInfo() {}
	
	/**
	 * Reads values in exactly the order writeToParcel writes them; a Parcel stores no field names,
	 * so any mismatch shifts every later value.
	 */
	public PersonInfo(Parcel in) {
		uid = in.readString();
		eid = in.readString();
		name = in.readString();
		dutype = in.readInt();
		birthday = in.readString();
		decount = in.readInt();
		address = in.readString();
		cometime = in.readString();
		classname = in.readString();
		uavator = in.readString();
		classinfo = in.readArrayList(List.class.getClassLoader());
		childreninfo = in.readArrayList(List.class.getClassLoader());
	}
	
	/**
	 * Both lists are stored by reference, so later changes to the caller's lists show through this
	 * object.
	 */
	public PersonInfo(String mUid, String mEid, String mName, int mDutype,
			String mBirthday, int mDecount, String mAddress,
			String mCometime, String mClassname, String mUavator,
			List<RelevantClass> mClassinfo,
			List<RelevantChildren> mChildreninfo) {
		uid = mUid;
		eid = mEid;
		name = mName;
		dutype = mDutype;
		birthday = mBirthday;
		decount = mDecount;
		address = mAddress;
		cometime = mCometime;
		classname = mClassname;
		uavator = mUavator;
		classinfo = mClassinfo;
		childreninfo = mChildreninfo;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(eid);
		dest.writeString(name);
		dest.writeInt(dutype);
		dest.writeString(birthday);
		dest.writeInt(decount);
		dest.writeString(address);
		dest.writeString(cometime);
		dest.writeString(classname);
		dest.writeString(uavator);
		// writeList writes each element as a typed value, so RelevantChildren elements are written
		// as Serializable objects.
		dest.writeList(classinfo);
		dest.writeList(childreninfo);
	}
	
	/**
	 * Android finds this field by the exact name CREATOR; newArray gives it typed arrays of
	 * instances.
	 */
	public static final Parcelable.Creator<PersonInfo> CREATOR
	= new Parcelable.Creator<PersonInfo>() {
		
		public PersonInfo[] newArray(int size) {
			return new PersonInfo[size];
		}
		
		public PersonInfo createFromParcel(Parcel source) {
			return new PersonInfo(source);
		}
	};

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getEid() {
		return eid;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDutype() {
		return dutype;
	}

	public void setDutype(int dutype) {
		this.dutype = dutype;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getDecount() {
		return decount;
	}

	public void setDecount(int decount) {
		this.decount = decount;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCometime() {
		return cometime;
	}

	public void setCometime(String cometime) {
		this.cometime = cometime;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public List<RelevantClass> getClassinfo() {
		return classinfo;
	}

	public void setClassinfo(List<RelevantClass> classinfo) {
		this.classinfo = classinfo;
	}

	public List<RelevantChildren> getChildreninfo() {
		return childreninfo;
	}

	public void setChildreninfo(List<RelevantChildren> childreninfo) {
		this.childreninfo = childreninfo;
	}

	public String getUavator() {
		return uavator;
	}

	public void setUavator(String uavator) {
		this.uavator = uavator;
	}
	
}
