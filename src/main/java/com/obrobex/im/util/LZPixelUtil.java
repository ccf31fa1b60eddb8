/*
 * Converts between dp, sp and pixels using display density. Most methods read the system display
 * metrics, while sp2px reads the given context's resources.
 */
package com.obrobex.im.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * dp、sp 与 px 之间的换算（四舍五入到整数像素）
 */
public class LZPixelUtil {

	public static int dp2px(float dpValue) {
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 10.5 dp at
		// density 3 gives 31.5 + 0.5 = 32.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dp(float pxValue) {
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static int sp2px(float spValue, Context context) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	public static float px2sp(float pxValue) {
		final float fontScale = Resources.getSystem().getDisplayMetrics().scaledDensity;
		// The value is rounded to a whole number before being returned as a float.
		return (int) (pxValue / fontScale + 0.5f);
	}
}
