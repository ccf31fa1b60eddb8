/*
 * An ImageView that, on detach, removes its background, image drawable and image bitmap, logs
 * under TAG, then lets ImageView finish detaching.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obrobex.im.util.L;

public class LZRecycleBitmapImageView extends ImageView {
	private static final String TAG = "LZRecycleBitmapImageView";

	public LZRecycleBitmapImageView(Context context) {
		super(context);
	}

	public LZRecycleBitmapImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		this.setBackgroundDrawable(null);
		this.setImageDrawable(null);
		// Clears any bitmap set directly, after the drawable and background are already gone.
		this.setImageBitmap(null);
		L.d(TAG, "移除绑定图像");
		super.onDetachedFromWindow();
	}

}
