/*
 * A Button that, on detach, empties its text and drops its animation and background drawable, then
 * logs and hands over to Button's detach handling.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.obrobex.im.util.L;

public class LZRecyclingButton extends Button{

	public LZRecyclingButton(Context context) {
		super(context);
	}

	public LZRecyclingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		setText(null);
		setAnimation(null);
		setBackgroundDrawable(null);
		L.d("LZRecyclingButton", "解除LZRecyclingButton上图像的引用");
		super.onDetachedFromWindow();
	}

}
