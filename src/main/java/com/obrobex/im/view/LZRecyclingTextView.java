/*
 * A TextView that, on detach, drops its animation, empties its text and removes its background
 * drawable, then logs and runs the normal detach.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obrobex.im.util.L;

public class LZRecyclingTextView extends TextView{

	public LZRecyclingTextView(Context context) {
		super(context);
	}
	
	public LZRecyclingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		setAnimation(null);
		setText(null);
		setBackgroundDrawable(null);
		L.d("LZRecyclingTextView", "解除TextView上内容、背景以及动画样式引用");
		super.onDetachedFromWindow();
	}
	
	

}
