/*
 * Abstract base for the IM service: it starts one process-wide background HandlerThread when the
 * class loads and reads the current user ID through the application's shared-preference helper.
 */
package com.obrobex.im.a.service;

import android.app.Service;
import android.os.HandlerThread;

import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.LZSharePreferenceUtil;

/**
 * ImService的基类：提供后台处理线程与当前用户的配置
 */
public abstract class IMBaseService extends Service {

	/**
	 * ImService.getLZIMServiceHandler() 的Looper所在线程，类加载时启动
	 */
	protected static final HandlerThread lzIMHandlerThread = new HandlerThread("LZIMServiceHandler");

	static {
		// Started once, when the class loads; nothing here ever quits it.
		lzIMHandlerThread.start();
	}

	public LZSharePreferenceUtil getSpUtil() {
		return LZImApplication.getInstance().getSpUtil();
	}

	public String getCurrentUserID() {
		return getSpUtil().getCurrentUserID();
	}
}
