package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import com.obrobex.im.view.refresh.FooterLoadingLayout;
import com.obrobex.im.view.refresh.ILoadingLayout.State;
import com.obrobex.im.view.refresh.LoadingLayout;
import com.obrobex.im.view.refresh.PullToRefreshBase;

/**
 * 支持下拉刷新的ListView；打开滑动加载后，滑到列表底部时自动加载更多（回调 onPullUpToRefresh）
 */
public class LZPullToRefreshListView extends PullToRefreshBase<ListView> implements
		AbsListView.OnScrollListener {

	private final FooterLoadingLayout mFooterLayout;
	private boolean mScrollLoadEnabled = false;
	private boolean mHasMoreData = true;

	public LZPullToRefreshListView(Context context) {
		this(context, null);
	}

	public LZPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooterLayout = new FooterLoadingLayout(context);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return isAbsListViewAtTop(getRefreshableView());
	}

	/**
	 * 打开或关闭滑到底部自动加载更多
	 */
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		if (mScrollLoadEnabled == scrollLoadEnabled) {
			return;
		}
		mScrollLoadEnabled = scrollLoadEnabled;
		ListView listView = getRefreshableView();
		if (scrollLoadEnabled) {
			listView.addFooterView(mFooterLayout, null, false);
			listView.setOnScrollListener(this);
		} else {
			listView.removeFooterView(mFooterLayout);
			listView.setOnScrollListener(null);
		}
	}

	public LoadingLayout getFooterLoadingLayout() {
		return mFooterLayout;
	}

	/**
	 * 是否还有更多数据：没有时底部显示"没有更多数据"，不再加载
	 */
	public void setHasMoreData(boolean hasMoreData) {
		mHasMoreData = hasMoreData;
		mFooterLayout.setState(hasMoreData ? State.RESET : State.NO_MORE_DATA);
	}

	/**
	 * 加载更多完成
	 */
	public void onPullUpRefreshComplete() {
		if (mFooterLayout.getState() == State.REFRESHING) {
			mFooterLayout.setState(State.RESET);
		}
	}

	/**
	 * 界面销毁时解除对回调的引用
	 */
	public void recycle() {
		setOnRefreshListener(null);
		if (mScrollLoadEnabled) {
			getRefreshableView().setOnScrollListener(null);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING) {
			Adapter adapter = view.getAdapter();
			boolean atBottom = adapter != null
					&& view.getLastVisiblePosition() >= adapter.getCount() - 1;
			if (atBottom && mHasMoreData && mFooterLayout.getState() != State.REFRESHING) {
				mFooterLayout.setState(State.REFRESHING);
				OnRefreshListener<ListView> listener = getOnRefreshListener();
				if (listener != null) {
					listener.onPullUpToRefresh(this);
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
