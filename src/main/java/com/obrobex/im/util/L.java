/*
 * Wraps android.util.Log behind a switch. Debug, info and log2File output depend on isDebug, which
 * starts from the build type and can be changed at runtime; error output is not switched.
 */
package com.obrobex.im.util;

import android.util.Log;

import com.obrobex.im.BuildConfig;

/**
 * 日志工具类：调试日志只在 isDebug 时输出，错误日志总是输出
 */
public class L {

	public static boolean isDebug = BuildConfig.DEBUG;

	private static final String TAG = "LZIM";

	public static void d(String tag, String msg) {
		if (isDebug) {
			// String.valueOf turns a null msg into the text null, so callers may pass null.
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (isDebug) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * 事件跟踪日志，与 d 相同只在调试时输出
	 */
	public static void log2File(String tag, String msg) {
		d(tag, msg);
	}
}
