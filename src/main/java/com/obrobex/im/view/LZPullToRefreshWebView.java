package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.obrobex.im.view.refresh.PullToRefreshBase;

/**
 * 支持下拉刷新的WebView
 */
public class LZPullToRefreshWebView extends PullToRefreshBase<WebView> {

	public LZPullToRefreshWebView(Context context) {
		super(context);
	}

	public LZPullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected WebView createRefreshableView(Context context) {
		return new WebView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return getRefreshableView().getScrollY() == 0;
	}
}
