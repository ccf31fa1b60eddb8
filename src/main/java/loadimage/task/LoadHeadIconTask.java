/*
 * Decodes a user's avatar from the path at the target size. It caches the bitmap in memory under
 * the user id, not the path, and posts it to the image view. It releases one semaphore permit
 * whether or not decoding succeeded.
 */
package loadimage.task;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.concurrent.Semaphore;

import loadimage.ImageLoader;

public class LoadHeadIconTask implements Runnable
{
	final ImageLoader imageLoader;

	final String userid;

	final String path;

	final int targetWidth;

	final int targetHeight;

	final ImageView imageView;

	final Object mPauseWorkLock;

	boolean mPauseWork;

	final Semaphore mSemaphoreThreadPool;

	public LoadHeadIconTask(ImageLoader imageLoader, String userid, String path, int targetWidth, int targetHeight,
			ImageView imageView, Object pauseWorkLock, boolean pauseWork, Semaphore semaphoreThreadPool)
	{
		this.imageLoader = imageLoader;
		this.userid = userid;
		this.path = path;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		this.imageView = imageView;
		this.mPauseWorkLock = pauseWorkLock;
		this.mPauseWork = pauseWork;
		this.mSemaphoreThreadPool = semaphoreThreadPool;
	}

	@Override
	public void run()
	{
		Bitmap bitmap = imageLoader.processBitmap(path, targetWidth, targetHeight);
		// A null bitmap skips both caching and posting, so the view keeps whatever it showed
		// before.
		if (bitmap != null)
		{
			imageLoader.addBitmapToMemCache(userid, bitmap);
			imageLoader.postUserHeadIconResult(userid, path, bitmap, imageView);
		}
		mSemaphoreThreadPool.release();
	}
}
