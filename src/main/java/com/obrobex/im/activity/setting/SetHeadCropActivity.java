/*
 * Crops the image given by the "path" extra to its centred square, scales it to 200x200 and shows
 * it. Save writes it as a PNG and returns the new path. Cancel, a failed save or an unreadable
 * image all finish without RESULT_OK.
 */
package com.obrobex.im.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.obrobex.im.R;
import com.obrobex.im.util.FilePathUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZBitmapUtil;

/**
 * 头像裁切界面：把"path"所指的图片裁成正方形头像，保存到头像文件夹，并把保存后的路径以"path"返回给SetActivity
 */
public class SetHeadCropActivity extends Activity implements OnClickListener {
	private static final String TAG = "SetHeadCropActivity";
	// 头像的边长，与SetActivity显示头像的大小一致
	private static final int HEAD_ICON_SIZE = 200;

	private Bitmap mHeadBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gl_modify_avatar);
		String path = getIntent().getStringExtra("path");
		// A null path skips loading and is handled the same way as an image that could not be
		// read.
		Bitmap source = path == null ? null : LZBitmapUtil.getImageWithSizeLimit(path, -1, -1, false);
		if (source == null) {
			L.d(TAG, "头像图片读取失败: " + path);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// 取图片中间的正方形，并缩放为头像大小
		int side = Math.min(source.getWidth(), source.getHeight());
		// Example: an 800x600 image gives side 600, cropped from x 100, y 0, and is then scaled to
		// 200x200 with filtering.
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
				(source.getHeight() - side) / 2, side, side);
		mHeadBitmap = Bitmap.createScaledBitmap(square, HEAD_ICON_SIZE, HEAD_ICON_SIZE, true);
		((ImageView) findViewById(R.id.gl_modify_avatar_image)).setImageBitmap(mHeadBitmap);
		findViewById(R.id.gl_modify_avatar_cancel).setOnClickListener(this);
		findViewById(R.id.gl_modify_avatar_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.gl_modify_avatar_save) {
			// The file name is the current time in milliseconds, so each save creates a new file.
			String savePath = LZBitmapUtil.saveBitmapWithTargetPath(this, mHeadBitmap,
					FilePathUtil.getFileHeadIconDir(this) + System.currentTimeMillis() + ".png", null);
			// If saving returns null, no result is set, so the caller sees the default
			// RESULT_CANCELED.
			if (savePath != null) {
				setResult(RESULT_OK, new Intent().putExtra("path", savePath));
			}
		}
		// Both Cancel and Save close the screen.
		finish();
	}
}
