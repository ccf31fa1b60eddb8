package com.obrobex.im.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * 记录被几个控件显示的BitmapDrawable，显示过又不再被任何控件显示时回收位图
 */
public class LZRecyclingBitmapDrawable extends BitmapDrawable {

	private int mDisplayRefCount = 0;
	private boolean mHasBeenDisplayed;

	public LZRecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public synchronized void setIsDisplayed(boolean isDisplayed) {
		if (isDisplayed) {
			mDisplayRefCount++;
			mHasBeenDisplayed = true;
		} else {
			mDisplayRefCount--;
		}
		Bitmap bitmap = getBitmap();
		if (mDisplayRefCount <= 0 && mHasBeenDisplayed && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
