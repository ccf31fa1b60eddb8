/*
 * Decodes an image from a file descriptor in two passes: bounds only, then at a power-of-two
 * sample size.
 */
package loadimage.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

/**
 * 按请求的宽高采样解码图片
 */
public class BitmapUtil {

	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fd, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds this pass returns no bitmap and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFileDescriptor(fd, null, options);
		// 采样率取2的幂，采样后的宽高仍不小于请求的大小
		int inSampleSize = 1;
		// For 4000x3000 and a 1000x700 request: halves give 2000x1500, then 1000x750, which still
		// fit; 500 is below 1000, so inSampleSize is 4.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
			inSampleSize *= 2;
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fd, null, options);
	}
}
