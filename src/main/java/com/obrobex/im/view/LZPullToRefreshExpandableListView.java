package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.obrobex.im.view.refresh.PullToRefreshBase;

/**
 * 支持下拉刷新的ExpandableListView
 */
public class LZPullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

	public LZPullToRefreshExpandableListView(Context context) {
		super(context);
	}

	public LZPullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context) {
		return new ExpandableListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return isAbsListViewAtTop(getRefreshableView());
	}
}
