/*
 * Mutable holder that groups a context, bitmap, target URI, completion callback, icon size and
 * result code for one image save.
 */
package com.obrobex.im.qrcode.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * 我的二维码保存图片封装类
 */
public class SaveImageInBackgroundData {
	public Context context;
	public Bitmap image;
	public Uri imageUri;
	public Runnable finisher;
	public int iconSize;
	public int result;
}
