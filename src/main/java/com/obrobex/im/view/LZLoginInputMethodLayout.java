package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 登录界面的根布局：软键盘弹出或收起使布局高度改变时通知界面调整
 */
public class LZLoginInputMethodLayout extends LinearLayout {

	/**
	 * 布局大小改变时回调
	 */
	public interface OnSizeChangedListener {
		/**
		 * @param isInputMethodShow 高度变小（软键盘弹出）为true，高度变大（软键盘收起）为false
		 */
		void onSizeChange(boolean isInputMethodShow, int w, int h);
	}

	private OnSizeChangedListener mOnSizeChangedListener;

	public LZLoginInputMethodLayout(Context context) {
		super(context);
	}

	public LZLoginInputMethodLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mOnSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnSizeChangedListener != null) {
			mOnSizeChangedListener.onSizeChange(h < oldh, w, h);
		}
	}
}
