/*
 * A ToggleButton that, on detach, removes its click listener and background drawable before the
 * normal detach; unlike its siblings it writes no log.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class LZRecyclingToggleButton extends ToggleButton{

	public LZRecyclingToggleButton(Context context) {
		super(context);
	}

	public LZRecyclingToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		setOnClickListener(null);
		setBackgroundDrawable(null);
		super.onDetachedFromWindow();
	}

}
