/*
 * A RelativeLayout that, on detach, drops its animation and background drawable and logs the
 * release before the layout's own detach handling runs.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obrobex.im.util.L;

public class LZRecycleRelativeLayout extends RelativeLayout{

	public LZRecycleRelativeLayout(Context context) {
		super(context);
	}

	public LZRecycleRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		setAnimation(null);
		setBackgroundDrawable(null);
		L.d("LZRecycleRelativeLayout", "解除RelativeLayout背景图像引用");
		super.onDetachedFromWindow();
	}

}
