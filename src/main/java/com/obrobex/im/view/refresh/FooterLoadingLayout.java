package com.obrobex.im.view.refresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrobex.im.R;

/**
 * 滑到底部自动加载更多时列表底部显示的布局
 */
public class FooterLoadingLayout extends LoadingLayout {

	private final View mFooterContent;
	private final ProgressBar mProgressBar;
	private final TextView mHintTextView;

	public FooterLoadingLayout(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.pull_to_load_footer, this, true);
		mFooterContent = findViewById(R.id.pull_to_load_footer_content);
		mProgressBar = (ProgressBar) findViewById(R.id.pull_to_load_footer_progressbar);
		mHintTextView = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
		setState(State.RESET);
	}

	@Override
	public int getContentSize() {
		return mFooterContent.getHeight();
	}

	@Override
	protected void onStateChanged(State curState, State oldState) {
		switch (curState) {
		case REFRESHING:
			mProgressBar.setVisibility(View.VISIBLE);
			mHintTextView.setText(R.string.pull_to_refresh_header_hint_loading);
			break;
		case NO_MORE_DATA:
			mProgressBar.setVisibility(View.GONE);
			mHintTextView.setText(R.string.pull_to_refresh_no_more_data);
			break;
		default:
			mProgressBar.setVisibility(View.GONE);
			mHintTextView.setText(R.string.pull_to_refresh_header_hint_normal2);
			break;
		}
	}
}
