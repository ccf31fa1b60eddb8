/*
 * Saves editor changes with apply, which returns at once and reports no write failure.
 */
package com.obrobex.im.util;

import android.content.SharedPreferences;

/**
 * SharedPreferences.Editor 的提交：apply() 在后台写入磁盘，不阻塞调用线程
 */
public class LZSharePreferenceCompat {

	public static void apply(SharedPreferences.Editor editor) {
		editor.apply();
	}
}
