/*
 * Holds one contact from the organization directory as plain fields, plus ten extra attribute
 * slots. getAttrValueByKey lets callers read a column by name, such as the key held in a
 * ContactsAttr row. Keys of the form expandAttrN are sent to the slot array, which uses 1-based
 * ids. Any key that is unknown or out of range gives null, and no exception is thrown.
 */
package com.galrazo.library.model;

import java.io.Serializable;

/**
 * 组织通讯录中的联系人（对应数据库 contacts 表）。
 */
public class Contacts implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uid;
	private String oid;
	private String name;
	private String iconPath;
	private String iconUrl;
	private String mobileNum;
	private String address;
	private String employeeNum;
	private String telephoneNum;
	private String extensionNum;
	private String email;
	private String initial;
	private String pinyin;
	private String departmentNumber;
	private String employeeType;
	private String business;
	private String sipNum;
	private String shortNum;
	private String sign;
	private String sortLevel;
	private String centrexShortNum;
	/**
	 * The wxflag and invisible values are plain ints with no set meaning here, and both default to
	 * 0.
	 */
	private int wxflag;
	private String version;
	private int invisible;
	/** 扩展属性 expandAttr1..expandAttr10 */
	private String[] expandAttrs = new String[10];

	/**
	 * The no-arg constructor leaves every field null or 0. The ten extra attribute slots also
	 * start as null.
	 */
	public Contacts() {
	}

	/**
	 * Only the three identity fields are set here. Fill in the rest with the setters.
	 */
	public Contacts(String uid, String oid, String name) {
		this.uid = uid;
		this.oid = oid;
		this.name = name;
	}

	/** 按属性 key（与 contacts 表列名相同）取值，未知 key 返回 null */
	public String getAttrValueByKey(String key) {
		// A switch on a null String throws NullPointerException, so a null key is turned away here
		// first.
		if (key == null) {
			return null;
		}
		// Matching is case-sensitive and uses exact column names. For example, "Name" does not
		// match and falls through to default, which returns null.
		switch (key) {
		case "uid": return uid;
		case "name": return name;
		// The keys "mobile" and "mail" differ from the field names; they map to mobileNum and
		// email.
		case "mobile": return mobileNum;
		case "mail": return email;
		// The key "extensionnumber" and the key "extensionNum" further down both return the same
		// extensionNum field.
		case "extensionnumber": return extensionNum;
		case "address": return address;
		case "employeeNum": return employeeNum;
		case "telephoneNum": return telephoneNum;
		case "extensionNum": return extensionNum;
		case "departmentNum": return departmentNumber;
		case "employeeType": return employeeType;
		case "business": return business;
		case "sipNum": return sipNum;
		case "shortNum": return shortNum;
		case "sign": return sign;
		// The key is spelled exactly as written, with a capital H. A lookup with
		// "contactsCentrexShortNum" returns null.
		case "contactsCentrexSHortNum": return centrexShortNum;
		default:
			// Keys such as "oid", "pinyin", "initial", "sortLevel" and "version" have no case
			// above, so they land here and return null.
			if (key.startsWith("expandAttr")) {
				try {
					// The prefix "expandAttr" is 10 characters long, so the rest of the key is the
					// id. For example, "expandAttr3" gives 3, which reads expandAttrs[2]. The bare
					// key "expandAttr" gives an empty string, and the parse fails. "expandAttr11"
					// parses to 11, which the range check in the getter rejects.
					return getExpandAttrByExpandAttrId(Integer.parseInt(key.substring(10)));
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return null;
		}
	}

	/** 扩展属性，id 从 1 到 10 */
	public String getExpandAttrByExpandAttrId(int id) {
		// Valid ids run from 1 to 10, the length of the array. Any id outside that range,
		// including 0 and negative ids, returns null instead of throwing.
		if (id < 1 || id > expandAttrs.length) {
			return null;
		}
		// The id is 1-based and the array is 0-based. So id 1 reads slot 0 and id 10 reads slot 9.
		return expandAttrs[id - 1];
	}

	public void setExpandAttrByExpandAttrId(int id, String value) {
		// An id out of range is silently ignored, and nothing is stored.
		if (id >= 1 && id <= expandAttrs.length) {
			expandAttrs[id - 1] = value;
		}
	}

	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public String getOid() { return oid; }
	public void setOid(String oid) { this.oid = oid; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getIconPath() { return iconPath; }
	public void setIconPath(String iconPath) { this.iconPath = iconPath; }
	public String getIconUrl() { return iconUrl; }
	public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
	public String getMobileNum() { return mobileNum; }
	public void setMobileNum(String mobileNum) { this.mobileNum = mobileNum; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getEmployeeNum() { return employeeNum; }
	public void setEmployeeNum(String employeeNum) { this.employeeNum = employeeNum; }
	public String getTelephoneNum() { return telephoneNum; }
	public void setTelephoneNum(String telephoneNum) { this.telephoneNum = telephoneNum; }
	public String getExtensionNum() { return extensionNum; }
	public void setExtensionNum(String extensionNum) { this.extensionNum = extensionNum; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getInitial() { return initial; }
	public void setInitial(String initial) { this.initial = initial; }
	public String getPinyin() { return pinyin; }
	public void setPinyin(String pinyin) { this.pinyin = pinyin; }
	public String getDepartmentNumber() { return departmentNumber; }
	public void setDepartmentNumber(String departmentNumber) { this.departmentNumber = departmentNumber; }
	public String getEmployeeType() { return employeeType; }
	public void setEmployeeType(String employeeType) { this.employeeType = employeeType; }
	public String getBusiness() { return business; }
	public void setBusiness(String business) { this.business = business; }
	public String getSipNum() { return sipNum; }
	public void setSipNum(String sipNum) { this.sipNum = sipNum; }
	public String getShortNum() { return shortNum; }
	public void setShortNum(String shortNum) { this.shortNum = shortNum; }
	public String getSign() { return sign; }
	public void setSign(String sign) { this.sign = sign; }
	public String getSortLevel() { return sortLevel; }
	public void setSortLevel(String sortLevel) { this.sortLevel = sortLevel; }
	public String getCentrexShortNum() { return centrexShortNum; }
	public void setCentrexShortNum(String centrexShortNum) { this.centrexShortNum = centrexShortNum; }
	public int getWxflag() { return wxflag; }
	public void setWxflag(int wxflag) { this.wxflag = wxflag; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public int getInvisible() { return invisible; }
	public void setInvisible(int invisible) { this.invisible = invisible; }
}
