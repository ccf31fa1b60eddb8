/*
 * Abstract BaseAdapter base that creates one static head-icon download handler, shared by all
 * adapters, and provides empty click and delete hooks for subclasses to override.
 */
package com.obrobex.im.adapter;

import android.view.View;
import android.widget.BaseAdapter;

import com.obrobex.im.common.LZIMBaseApplication;

/**
 * 列表Adapter的基类：持有各Adapter共用的头像下载完成Handler（在主线程创建的第一个Adapter中创建）
 */
public abstract class LZBaseAdapter extends BaseAdapter {

	/** 头像下载完成后通知界面加载头像，所有Adapter共用 */
	public static LZIMBaseApplication.UserHeadIconDownLoadHandler UserHeadIconDownLoadHandler;

	public LZBaseAdapter() {
		// Later adapters find the handler already set and reuse it.
		if (UserHeadIconDownLoadHandler == null) {
			UserHeadIconDownLoadHandler = new LZIMBaseApplication.UserHeadIconDownLoadHandler();
		}
	}

	/**
	 * 单击Item，由子类处理
	 */
	protected void customItemClick(View view, Object object, int position) {
	}

	/**
	 * 删除Item，由子类处理
	 */
	protected void customItemDelete(View view, Object object, int position) {
	}
}
