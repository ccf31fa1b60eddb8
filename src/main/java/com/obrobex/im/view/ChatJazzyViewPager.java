/*
 * A ViewPager for emoji pages whose only addition is a recycle call that detaches the adapter.
 * Both constructors allow creation from code and from XML.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 聊天表情分页的ViewPager
 */
public class ChatJazzyViewPager extends ViewPager {

	public ChatJazzyViewPager(Context context) {
		super(context);
	}

	public ChatJazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 回收：卸下适配器，同时移除并释放所有表情页
	 */
	public void recycleChatJazzyViewPager() {
		setAdapter(null);
	}
}
