/*
 * String helpers: parsing with fallbacks, format checks with precompiled regular expressions,
 * removal of XML-invalid characters and HTML tags, and percent-escaping in the JavaScript escape
 * style.
 */
package com.obrobex.im.util;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class LZStringUtil {

	private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");
	/**
	 * Matches control characters other than tab, line feed and carriage return, plus U+FFFE and
	 * U+FFFF.
	 */
	private static final Pattern XML_INVALID_CHAR = Pattern.compile("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\ufffe\\uffff]");
	/**
	 * Eleven digits starting with 1, with no separators or country prefix.
	 */
	private static final Pattern MOBILE_PHONE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/**
	 * Optional sign, then digits with no length limit, so values beyond int range still match.
	 */
	private static final Pattern INTEGER = Pattern.compile("^[-+]?\\d+$");

	/**
	 * null 转为空串
	 */
	public static String safe2String(String str) {
		return str == null ? "" : str;
	}

	/**
	 * 转换失败返回0
	 */
	public static int safe2Int(String str) {
		try {
			// Surrounding spaces are trimmed first. Null, blank, non-numeric or out-of-range input
			// all fall into the catch and give 0.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 版本号去掉"."后转为数字，例如 1.0.3 为 103；不是数字时抛出 NumberFormatException
	 */
	public static long getLongValue(String version) {
		// Segments are joined without padding, so 1.10.0 gives 1100 and 2.0 gives 20.
		return Long.parseLong(version.replace(".", "").trim());
	}

	public static boolean isInteger(String str) {
		return str != null && INTEGER.matcher(str).matches();
	}

	public static boolean isMobilePhoneFormat(String mobile) {
		return mobile != null && MOBILE_PHONE.matcher(mobile).matches();
	}

	public static boolean isEmailFormat(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * 去掉 XML 中不允许出现的控制字符
	 */
	public static String filterSpecialCharOfXml(String str) {
		if (str == null) {
			return null;
		}
		return XML_INVALID_CHAR.matcher(str).replaceAll("");
	}

	/**
	 * 去掉 HTML 标签，只留下文本
	 */
	public static String flattenHTML(String html) {
		if (html == null) {
			return null;
		}
		// Tags are removed first, then entities. &amp; is decoded last, so &amp;lt; becomes &lt;
		// and not <.
		return HTML_TAG.matcher(html).replaceAll("")
				.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&amp;", "&");
	}

	/**
	 * 与 JavaScript 的 escape 相同的编码：%XX 与 %uXXXX
	 */
	public static String escape(String src) {
		if (src == null) {
			return null;
		}
		// Six chars per input char is the longest output, as in %uXXXX.
		StringBuilder sb = new StringBuilder(src.length() * 6);
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			// && binds tighter than ||, so ASCII letters and digits and the seven listed symbols
			// pass through. Example: a space gives %20, é gives %E9 and 中 gives %u4E2D.
			if (Character.isLetterOrDigit(c) && c < 128 || "*@-_+./".indexOf(c) >= 0) {
				sb.append(c);
			} else if (c < 256) {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(String.format("%%u%04X", (int) c));
			}
		}
		return sb.toString();
	}
}
