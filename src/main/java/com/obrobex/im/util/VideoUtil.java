/*
 * Produces thumbnails of local video files away from the calling thread and hands them back
 * through a listener. Each request starts a new thread, which queues the work on a single-thread
 * executor. The work first checks a static map of soft references keyed by path. On a miss, it
 * grabs a micro thumbnail from the file and scales it to the requested width and height. The
 * result returns through a Handler made on the calling thread, so the listener runs on that
 * thread's looper, and a null bitmap means failure.
 */
package com.obrobex.im.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 视频工具类<br>
 * 描述:<br>
 * 功能:用于从视频中截取缩略图<br>
 */
public class VideoUtil {

	private static final String TAG = "VideoUtil";

	private static VideoUtil instance = new VideoUtil();
	/**
	 * One worker thread, so thumbnail loads run one at a time in the order they were queued.
	 */
	private static ExecutorService executorThreadPool = Executors
			.newFixedThreadPool(1);
	/**
	 * Keyed by path alone, without width or height. Soft references let the garbage collector
	 * reclaim bitmaps under memory pressure, after which get() yields null and the bitmap is
	 * reloaded from the file.
	 */
	private static HashMap<String, SoftReference<Bitmap>> imgCaches = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * 获取工具类实例<br>
	 * 描述:<br>
	 * 
	 * @return
	 */
	public static VideoUtil getInstance() {
		return instance;
	}

	/**
	 * 
	 * 加载视频缩略图 描述:加载本地视频的缩略图
	 * 
	 * @param path
	 *            视频文件路径
	 * @param height
	 *            缩略图高度
	 * @param width
	 *            缩略图宽度
	 * @param listener
	 *            回调接口
	 */
	public void loadVideoBitmap(final String path, final int height, final int width,
			OnLoadVideoBitmapListener listener) {
		privateLoadVideoBitmap(path,height,width,listener);
	}

	/**
	 * 从视频指定路径中加载视频的缩略图，并回执<br>
	 * 描述: path ：视频路径 listener:监听器
	 * 
	 * @param path
	 * @param listener
	 */
	private void privateLoadVideoBitmap(final String path, final int height, final int width,
			final OnLoadVideoBitmapListener listener) {
		// A Handler built without a Looper binds to the current thread's looper, so this method
		// must be called from a thread that has one, such as the main thread. what 1 carries the
		// bitmap in obj, and what 2 means failure.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					Bitmap bitmap = (Bitmap) msg.obj;
					listener.loadImage(bitmap, path);
					break;
				case 2:
					listener.loadImage(null, path);
					break;
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				executorThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						Bitmap bitmap = null;
						// Any exception during loading leaves bitmap null, which is reported as
						// failure (what 2).
						try {
							bitmap = loadBitmapFromCache(path,height,width);
						} catch (Exception e) {
							L.d(TAG, "图片加载失败----" + path);
						}
						if (bitmap != null) {
							Message msg = handler.obtainMessage();
							msg.what = 1;
							msg.obj = bitmap;
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 2;
							handler.sendMessage(msg);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 从缓存或本地中加载文件<br>
	 * 描述:<br>
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private Bitmap loadBitmapFromCache(String path,int height, int width) throws Exception {
		if (imgCaches == null) {
			imgCaches = new HashMap<String, SoftReference<Bitmap>>();
		}
		Bitmap bitmap = null;
		// An entry can exist while its referent has been cleared, so get() may return null and
		// fall through to the file load below.
		if (imgCaches.containsKey(path)) {
			bitmap = imgCaches.get(path).get();
		}
		if (bitmap == null) {
			bitmap = loadBitmapFromLocal(path,height,width);
		}
		return bitmap;
	}

	/**
	 * 从本地中加载文件图片<br>
	 * 描述:<br>
	 * 
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private Bitmap loadBitmapFromLocal(String path, int height, int width) throws Exception {
		Bitmap bitmap = null;
		// A null path or a missing file returns null.
		if (path != null && new File(path).exists()) {  
			bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);

			// 将缩略图缩放到指定宽高，并回收原图
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			// 添加入图片缓存
			if (!imgCaches.containsKey(path)) {
				// Only the first load for a path is stored. After its soft reference is cleared,
				// the key stays in the map, so reloads are not cached again until reomoveCache
				// drops the entry.
				addCache(path, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * 加入缓存图片<br>
	 * 描述:<br>
	 * 
	 * @param path
	 * @param bitmap
	 */
	public void addCache(String path, Bitmap bitmap) {
		imgCaches.put(path, new SoftReference<Bitmap>(bitmap));
	}

	/**
	 * 从缓存列表中移除<br>
	 * 描述:<br>
	 * 
	 * @param path
	 */
	public void reomoveCache(String path) {
		imgCaches.remove(path);
	}

	/**
	 * 监听回调接口<br>
	 * 描述:<br>
	 * 
	 */
	public interface OnLoadVideoBitmapListener {
		/**
		 * 回执 bitmap为缩略图(加载失败时为null), path为视频文件路径
		 * 
		 * @param bitmap
		 * @param path
		 */
		public void loadImage(Bitmap bitmap, String path);
	}
}
