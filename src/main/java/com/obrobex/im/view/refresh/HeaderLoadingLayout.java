package com.obrobex.im.view.refresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrobex.im.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新的头部：箭头、进度条、提示文字和上次刷新的时间
 */
public class HeaderLoadingLayout extends LoadingLayout {

	private final View mHeaderContent;
	private final ImageView mArrowImageView;
	private final ProgressBar mProgressBar;
	private final TextView mHintTextView;
	private final TextView mHeaderTimeView;
	/** 刷新中显示的提示文字 */
	private String mRefreshingHint;

	public HeaderLoadingLayout(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, true);
		mHeaderContent = findViewById(R.id.pull_to_refresh_header_content);
		mArrowImageView = (ImageView) findViewById(R.id.pull_to_refresh_header_arrow);
		mProgressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_header_progressbar);
		mHintTextView = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
		mHeaderTimeView = (TextView) findViewById(R.id.pull_to_refresh_header_time);
		mRefreshingHint = context.getString(R.string.pull_to_refresh_refreshing_label);
		mHintTextView.setText(R.string.pull_to_refresh_header_hint_normal);
	}

	/**
	 * 设置刷新中显示的提示文字
	 */
	public void setHintTextValue(String hintText) {
		mRefreshingHint = hintText;
		if (getState() == State.REFRESHING) {
			mHintTextView.setText(hintText);
		}
	}

	@Override
	public int getContentSize() {
		return mHeaderContent.getHeight();
	}

	@Override
	protected void onStateChanged(State curState, State oldState) {
		mArrowImageView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		switch (curState) {
		case RESET:
			if (oldState == State.REFRESHING) {
				// 刷新完成，记下时间
				mHeaderTimeView.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
						.format(new Date()));
			}
			mArrowImageView.setRotation(0);
			mHintTextView.setText(R.string.pull_to_refresh_header_hint_normal);
			break;
		case PULL_TO_REFRESH:
			mArrowImageView.setRotation(0);
			mHintTextView.setText(R.string.pull_to_refresh_header_hint_normal);
			break;
		case RELEASE_TO_REFRESH:
			mArrowImageView.setRotation(180);
			mHintTextView.setText(R.string.pull_to_refresh_header_hint_ready);
			break;
		case REFRESHING:
			mArrowImageView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mHintTextView.setText(mRefreshingHint);
			break;
		default:
			break;
		}
	}
}
