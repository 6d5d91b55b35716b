package com.galrazo.library;

/**
 * 库中的全局常量与状态。
 */
public class AppConstant {

	/** 群组列表版本 */
	public static class GroupListVer {
		/** 服务器返回的最新群组列表版本（analysisGetGroupResult 写入） */
		public static int nativeGroupListVer = 0;
	}
}
