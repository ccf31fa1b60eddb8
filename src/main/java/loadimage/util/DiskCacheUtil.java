/*
 * Picks the cache directory, reports free space, and turns cache keys into hex names.
 */
package loadimage.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 磁盘缓存的目录、可用空间与缓存key
 */
public class DiskCacheUtil {

	/**
	 * 有外部存储时用外部缓存目录，否则用应用内部缓存目录
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		// getExternalCacheDir can be null even when storage is mounted, so the null check below
		// falls back to internal storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			cacheDir = context.getExternalCacheDir();
		if (cacheDir == null)
			cacheDir = context.getCacheDir();
		return new File(cacheDir, uniqueName);
	}

	public static long getUsableSpace(File path) {
		return path.getUsableSpace();
	}

	/**
	 * 缓存key只能是小写字母和数字，所以取其MD5
	 */
	public static String hashKeyForDisk(String key) {
		try {
			// MD5 gives 16 bytes, so the name has 32 hex characters; getBytes uses the platform
			// charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
