/*
 * A LinearLayout that, on detach, drops its animation and background drawable and logs the release
 * before the layout's own detach handling runs.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obrobex.im.util.L;

public class LZRecycleLinearLayout extends LinearLayout{

	public LZRecycleLinearLayout(Context context) {
		super(context);
	}

	public LZRecycleLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		setAnimation(null);
		setBackgroundDrawable(null);
		L.d("LZRecycleLinearLayout", "解除RelativeLayout背景图像引用");
		super.onDetachedFromWindow();
	}

}
