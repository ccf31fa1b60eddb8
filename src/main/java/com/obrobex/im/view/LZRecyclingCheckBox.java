/*
 * A CheckBox that, on detach, removes its check-mark button drawable and background drawable,
 * logs, then hands over to CheckBox's detach handling.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.obrobex.im.util.L;

public class LZRecyclingCheckBox extends CheckBox{

	public LZRecyclingCheckBox(Context context) {
		super(context);
	}

	public LZRecyclingCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		setButtonDrawable(null);
		setBackgroundDrawable(null);
		L.d("LZRecyclingCheckBox", "解除LZRecyclingCheckBox上图像的引用");
		super.onDetachedFromWindow();
	}

}
