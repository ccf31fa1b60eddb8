/*
 * An Activity base that wraps its content in a SwipeBackLayout, so a rightward drag from the left
 * edge closes it. The layout is created in onCreate and attached in onPostCreate, after the
 * subclass has called setContentView. The interface methods forward to the layout.
 */
package com.obrobex.im.qrcode.util;

import android.app.Activity;
import android.os.Bundle;

/**
 * 可以从左边缘向右滑动关闭的Activity
 */
public class SwipeBackActivity extends Activity implements SwipeBackActivityBase {

	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before a subclass's onCreate body runs, so getSwipeBackLayout is already usable
		// there.
		mSwipeBackLayout = new SwipeBackLayout(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// 此时setContentView已完成，内容视图可以移入滑动返回布局
		mSwipeBackLayout.attachToActivity(this);
	}

	@Override
	public SwipeBackLayout getSwipeBackLayout() {
		return mSwipeBackLayout;
	}

	@Override
	public void scrollToFinishActivity() {
		mSwipeBackLayout.scrollToFinishActivity();
	}

	@Override
	public void setSwipeBackEnable(boolean enable) {
		// Only stops new drags from being caught; a drag already in progress goes on.
		mSwipeBackLayout.setEnableGesture(enable);
	}
}
