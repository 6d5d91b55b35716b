/*
 * Defines the numeric match codes, and getMatchType folds any code into a category by range.
 */
package com.gartevo.fcc.model;

/**
 * 搜索匹配类型及其分类。
 * 匹配类型：0 未知号码，2 群组，3 部门，4-9 本地手机联系人，10-16 幼儿园通讯录联系人。
 * 分类：0 幼儿园通讯录，1 手机通讯录，2 未知联系人，3 群组，4 部门。
 */
public class SearchType {
	public static final int UNKNOWN_NUM = 0;
	public static final int GROUP_NAME = 2;
	public static final int ORG_NAME = 3;
	/** 本地联系人：姓名、号码、规整后的号码（5-7 为本地联系人的其他匹配） */
	public static final int LOCAL_NAME = 4;
	public static final int LOCAL_NUM = 8;
	public static final int LOCAL_REGULAR_NUM = 9;
	/** 通讯录联系人：分机、手机、短号、姓名、拼音首字母、全拼 */
	public static final int CONTACT_CENTREX = 10;
	public static final int CONTACT_MOBILE = 11;
	public static final int CONTACT_SHORT = 12;
	public static final int CONTACT_NAME = 13;
	public static final int CONTACT_INITIAL = 15;
	public static final int CONTACT_PINYIN = 16;

	/**
	 * Ranges decide the category, so codes without a constant still map. For example, 16 → 0, 14 →
	 * 0, 8 → 1, 5 → 1, 2 → 3, and 1 or 17 → -1.
	 */
	public static int getMatchType(int matchType) {
		if (matchType >= 10 && matchType <= 16) {
			return 0;
		} else if (matchType >= 4 && matchType <= 9) {
			return 1;
		} else if (matchType == UNKNOWN_NUM) {
			return 2;
		} else if (matchType == GROUP_NAME) {
			return 3;
		} else if (matchType == ORG_NAME) {
			return 4;
		}
		return -1;
	}
}
