package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * 设置界面的开关按钮
 */
public class LZSwitchButton extends Switch {

	public LZSwitchButton(Context context) {
		super(context);
	}

	public LZSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
