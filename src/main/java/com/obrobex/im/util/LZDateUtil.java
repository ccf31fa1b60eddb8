/*
 * Formats and parses the protocol's date strings and computes signed differences between two
 * dates. Every difference is date1 minus date2 in milliseconds, then scaled.
 */
package com.obrobex.im.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类，协议与数据库中的时间格式为 yyyy-MM-dd HH:mm:ss
 */
public class LZDateUtil {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String date2Str(Date date) {
		return date2Str(date, DATE_FORMAT);
	}

	public static String date2Str(Date date, String format) {
		if (date == null) {
			return null;
		}
		// A new SimpleDateFormat is built per call rather than shared, since that class is not
		// thread-safe.
		return new SimpleDateFormat(format, Locale.getDefault()).format(date);
	}

	/**
	 * 解析失败返回 null
	 */
	public static Date str2Date(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}
		try {
			// Trailing text after a valid date is ignored; any other mismatch lands in the catch
			// and gives null.
			return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 去掉时分秒
	 */
	public static Date removeDateHms(Date date) {
		// Works in the default time zone, so the result is local midnight of that day.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * @return 1: date1 晚于 date2; 0: 相同; -1: date1 早于 date2
	 */
	public static int compareWithDate(Date date1, Date date2) {
		// Example: a date1 that is 1,500 ms later gives 1, and equal times give 0.
		return Long.signum(date1.getTime() - date2.getTime());
	}

	/** date1 - date2 的毫秒数 */
	public static long getDiffMillsecond(Date date1, Date date2) {
		return date1.getTime() - date2.getTime();
	}

	/** date1 - date2 的秒数 */
	public static long getDiffSeconds(Date date1, Date date2) {
		// Integer division truncates toward zero: -1,500 ms gives -1.
		return getDiffMillsecond(date1, date2) / 1000;
	}

	/** date1 - date2 的分钟数 */
	public static double getDiffMinute(Date date1, Date date2) {
		return getDiffMillsecond(date1, date2) / (60 * 1000.0);
	}

	/** date1 - date2 的天数 */
	public static double getDiffDates(Date date1, Date date2) {
		// Rounds to whole hours before dividing by 24: 36 h 20 min rounds to 36 h, giving 1.5.
		return Math.round(getDiffMillsecond(date1, date2) / (60 * 60 * 1000.0)) / 24.0;
	}
}
