package com.galrazo.library.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志工具。w/e 为调试日志（isDebug 控制），iRecord 记录关键事件，总是输出。
 */
public class LogUtils {
	private static final String TAG = "galrazo";
	public static boolean isDebug = true;

	public static void w(String tag, String msg) {
		if (isDebug) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		if (isDebug) {
			Log.e(TAG, String.valueOf(msg));
		}
	}

	public static void iRecord(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static String getMessage(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
