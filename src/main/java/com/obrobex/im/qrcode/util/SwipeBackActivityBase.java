/*
 * Contract for an activity that exposes its SwipeBackLayout, can be scrolled away to finish, and
 * can turn swipe-back on or off.
 */
package com.obrobex.im.qrcode.util;

public interface SwipeBackActivityBase {
	
	/** 返回此Activity的SwipeBackLayout */
	SwipeBackLayout getSwipeBackLayout();
	
	void scrollToFinishActivity();
	
	/** 设置是否开启滑动返回 */
	void setSwipeBackEnable(boolean enable);
	
}
