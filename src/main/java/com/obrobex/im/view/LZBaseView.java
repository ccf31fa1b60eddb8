/*
 * A plain View that, on detach from its window, drops its animation and background drawable before
 * View's own detach handling runs.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.obrobex.im.util.L;

public class LZBaseView extends View{

	public LZBaseView(Context context) {
		super(context);
	}
	
	public LZBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		setAnimation(null);
		setBackgroundDrawable(null);
		L.d("LZBaseView", "解除LZLineView上背景图像的引用");
		super.onDetachedFromWindow();
	}
}
