/*
 * Loads one bitmap for an ImageView through ImageLoader. It tries the disk cache first and, on a
 * miss, calls processBitmap at the target size. In both cases it stores the bitmap in the LRU
 * memory cache under the path and target size, then posts it for display. As its last step it
 * releases one permit on the semaphore it was given.
 */
package loadimage.task;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.concurrent.Semaphore;

import loadimage.ImageLoader;

public class LoadBitmapTask implements Runnable {
    final ImageLoader imageLoader;
    final String path;
    final int targetWidth;
    final int targetHeight;
    final ImageView imageView; 
    final Object  mPauseWorkLock;
    boolean mPauseWork;
    final Semaphore mSemaphoreThreadPool;
    public LoadBitmapTask(ImageLoader imageLoader,String path,int targetWidth,int targetHeight,ImageView imageView,
    		Object pauseWorkLock,boolean pauseWork,Semaphore semaphoreThreadPool){
    	this.imageLoader = imageLoader;
    	this.path = path;
    	this.targetWidth = targetWidth;
    	this.targetHeight =targetHeight;
    	this.imageView = imageView; 
    	this.mPauseWorkLock = pauseWorkLock;
    	this.mPauseWork = pauseWork;
    	this.mSemaphoreThreadPool = semaphoreThreadPool;
    }
	@Override
	public void run() {
		Bitmap mBitmap = imageLoader.getBitmapFromDiskCache(path);
		if(mBitmap!=null){
			imageLoader.addBitmapToLruCache(path, mBitmap, targetWidth, targetHeight);
    		imageLoader.postResult(path, mBitmap, imageView);
    	}else{
    		mBitmap = imageLoader.processBitmap(path, targetWidth, targetHeight);
    		imageLoader.addBitmapToLruCache(path, mBitmap, targetWidth, targetHeight);
    		imageLoader.postResult(path, mBitmap, imageView);
    	}
		 // Reached on both branches, after the result is posted, so each run gives back exactly
		 // one permit.
		 mSemaphoreThreadPool.release();
	}
}
