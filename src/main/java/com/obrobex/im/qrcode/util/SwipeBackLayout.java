/*
 * A FrameLayout that takes over the window's content and makes it follow a horizontal drag.
 * onInterceptTouchEvent takes a gesture only if the down event lands within edgeSize of the left
 * edge and a later move goes right by more than the touch slop. onTouchEvent then moves the
 * content with the finger. On release it either slides the content off and finishes the activity,
 * or animates it back to 0. Nothing happens until attachToActivity has run, because contentView is
 * null before that.
 */
package com.obrobex.im.qrcode.util;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 滑动返回布局：包住Activity的内容，从左边缘向右滑过三分之一宽度时关闭Activity，否则弹回
 */
public class SwipeBackLayout extends FrameLayout {

	private Activity activity;
	private View contentView;
	private boolean enable = true;
	private final int edgeSize;
	private final int touchSlop;
	private boolean tracking;
	private float downX;

	public SwipeBackLayout(Context context) {
		super(context);
		// The edge strip is 20 dp in pixels, for example 40 px at density 2.
		edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * 把Activity的内容视图移入本布局，再把本布局放进窗口的DecorView
	 */
	public void attachToActivity(Activity activity) {
		this.activity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// The decor view's first child is taken as the content and moved into this layout.
		contentView = decor.getChildAt(0);
		decor.removeView(contentView);
		addView(contentView);
		decor.addView(this);
	}

	public void setEnableGesture(boolean enable) {
		this.enable = enable;
	}

	/**
	 * 内容滑出屏幕右侧后关闭Activity
	 */
	public void scrollToFinishActivity() {
		// Slides the content right by the layout's full width, and finish runs only when the
		// animation ends.
		contentView.animate().translationX(getWidth()).withEndAction(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!enable || contentView == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			// Only a down event inside the left strip starts tracking, and each new down resets
			// it.
			tracking = downX < edgeSize;
			break;
		case MotionEvent.ACTION_MOVE:
			// Takes the gesture only for a rightward move beyond the slop, so taps, leftward moves
			// and moves near the start still reach the children.
			return tracking && ev.getX() - downX > touchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Events that arrive while no edge drag is being tracked are refused.
		if (!tracking) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Clamped at 0, so dragging back past the start point never moves the content left.
			contentView.setTranslationX(Math.max(0, ev.getX() - downX));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			// Integer division: at a width of 1080 the threshold is 360, so a release at 400 px
			// closes the activity and one at 300 px springs back.
			if (contentView.getTranslationX() > getWidth() / 3) {
				scrollToFinishActivity();
			} else {
				contentView.animate().translationX(0);
			}
			break;
		}
		return true;
	}
}
