package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.obrobex.im.view.refresh.PullToRefreshBase;

/**
 * 支持下拉刷新的ScrollView
 */
public class LZPullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public LZPullToRefreshScrollView(Context context) {
		super(context);
	}

	public LZPullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context) {
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return getRefreshableView().getScrollY() == 0;
	}
}
