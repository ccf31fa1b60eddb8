/*
 * Makes grid images square by measuring with the width spec in both directions. With an exact
 * width of 120 px, the view measures 120 by 120.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 选择图片网格中的正方形图片：高度跟随宽度
 */
public class LZChoosePhotoImageView extends ImageView {

	public LZChoosePhotoImageView(Context context) {
		super(context);
	}

	public LZChoosePhotoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
