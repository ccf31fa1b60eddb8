/*
 * Gives packet helper subclasses the application context, the shared-preference helper, the
 * current user ID and the foreground activity name, each fetched from the LZImApplication
 * singleton on every call.
 */
package com.obrobex.im.packet.util.base;

import android.content.Context;

import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.LZSharePreferenceUtil;

/**
 * 各种数据包工具父类
 */
public class LZBasePacket {

	public static final String type_get = "get";
	public static final String type_set = "set";

	public Context getApplicationContext() {
		return LZImApplication.getInstance().getApplicationContext();
	}

	public LZSharePreferenceUtil getSpUtil() {
		return LZImApplication.getInstance().getSpUtil();
	}

	/**
	 * 获取当前登录用户ID
	 * 
	 * @return 当前登录用户ID
	 */
	public String getCurrentUserID() {
		// Reads through the same preference helper that getSpUtil returns.
		return LZImApplication.getInstance().getSpUtil().getCurrentUserID();
	}
	
	/**
	 * 获取当前前台活动名称
	 */
	public String getCurrentActivity(){
		return LZImApplication.getInstance().getSpUtil().getCurrentActiviry();
	}
}
