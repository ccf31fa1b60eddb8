package com.obrobex.im.view.refresh;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 刷新头部和加载底部的基类：记录当前状态，状态改变时通知子类更新界面
 */
public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {

	private State mState = State.NONE;

	public LoadingLayout(Context context) {
		super(context);
	}

	@Override
	public void onPull(float pullValue) {
	}

	@Override
	public State getState() {
		return mState;
	}

	@Override
	public void setState(State state) {
		if (mState != state) {
			State oldState = mState;
			mState = state;
			onStateChanged(state, oldState);
		}
	}

	/**
	 * 状态改变后更新界面
	 */
	protected abstract void onStateChanged(State curState, State oldState);
}
