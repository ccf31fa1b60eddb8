/*
 * An ImageView that, on detach, removes its background and image drawables and clears any color
 * filter before the normal detach. A private helper carries a displayed flag down through layered
 * drawables to the recycling bitmap drawables they hold.
 */
package com.obrobex.im.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obrobex.im.util.L;

public class LZRecyclingImageView extends ImageView {

	public LZRecyclingImageView(Context context) {
		super(context);
	}

	public LZRecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		setBackgroundDrawable(null);
		setImageDrawable(null);
		L.d("LZRecyclingImageView", "移除图像引用");
		clearColorFilter();
		super.onDetachedFromWindow();
	}

	/**
	 * Only forwards to ImageView; the drawable is not inspected or notified here.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
	}

	/**
	 * Passes isDisplayed to an LZRecyclingBitmapDrawable directly and recurses into each layer of
	 * a LayerDrawable, so nested layers are reached too; any other drawable, or null, is ignored.
	 */
	private static void notifyDrawable(Drawable drawable, final boolean isDisplayed) {
		if (drawable instanceof LZRecyclingBitmapDrawable) {
			((LZRecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
		} else if (drawable instanceof LayerDrawable) {
			L.d( "LZRecyclingImageView", "LayerDrawable");
			final LayerDrawable layerDrawable = (LayerDrawable) drawable;
			// 逐层通知显示状态
			for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
				notifyDrawable(layerDrawable.getDrawable(i), isDisplayed);
			}
		}
	}

}
