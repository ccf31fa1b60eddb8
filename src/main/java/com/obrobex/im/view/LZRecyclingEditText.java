/*
 * An EditText that, on detach, empties its text and drops its animation and background drawable,
 * then logs and runs the normal detach.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obrobex.im.util.L;

public class LZRecyclingEditText extends EditText{

	public LZRecyclingEditText(Context context) {
		super(context);
	}

	public LZRecyclingEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		setText(null);
		setAnimation(null);
		setBackgroundDrawable(null);
		L.d("LZRecyclingEditText", "解除LZRecyclingButton上图像的引用");
		super.onDetachedFromWindow();
	}

}
