package com.galrazo.library.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具。
 */
public class DateTimeUtils {
	public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** 当前时间戳（毫秒），用作消息的客户端时间戳 tsc */
	public static long getCurrentTimeU() {
		return System.currentTimeMillis();
	}

	/** 当前时间，格式 yyyy-MM-dd HH:mm:ss */
	public static String now() {
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
	}

	/** 解析 yyyy-MM-dd HH:mm:ss，失败返回 null */
	public static Date parseDate(String str) {
		if (str == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}
}
