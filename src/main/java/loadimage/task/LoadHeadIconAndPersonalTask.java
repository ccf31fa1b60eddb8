/*
 * Fills a user's avatar and personal message for a list row. It reads the message from the user
 * database, stores it in the application's per-user cache and decodes the avatar at the target
 * size. When decoding succeeds, it caches the bitmap by user id and posts the message and bitmap
 * together to the image and text views. It releases one semaphore permit at the end.
 */
package loadimage.task;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrobex.im.bean.UserInfoModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.UserInfoDB;

import java.util.concurrent.Semaphore;

import loadimage.ImageLoader;

public class LoadHeadIconAndPersonalTask implements Runnable
{
	final ImageLoader imageLoader;

	final String userid;

	final String path;

	final int targetWidth;

	final int targetHeight;

	final ImageView imageView;

	final TextView textView;

	final Object mPauseWorkLock;

	boolean mPauseWork;

	final Semaphore mSemaphoreThreadPool;

	public LoadHeadIconAndPersonalTask(ImageLoader imageLoader, String userid, String path, int targetWidth,
			int targetHeight, ImageView imageView, TextView textView, Object pauseWorkLock, boolean pauseWork,
			Semaphore semaphoreThreadPool)
	{
		this.imageLoader = imageLoader;
		this.userid = userid;
		this.path = path;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		this.imageView = imageView;
		this.textView = textView;
		this.mPauseWorkLock = pauseWorkLock;
		this.mPauseWork = pauseWork;
		this.mSemaphoreThreadPool = semaphoreThreadPool;
	}

	@Override
	public void run()
	{
		String personalMsgContent = null;
		// The database is opened with the image view's context, so the view must already be
		// attached to a context when the task runs.
		UserInfoDB userInfoDB = new UserInfoDB(imageView.getContext());
		UserInfoModel userInfoModel = userInfoDB.getUserInfoModel(userid);
		if (userInfoModel != null && !TextUtils.isEmpty(userInfoModel.getPersonalMsg()))
		{
			personalMsgContent = userInfoModel.getPersonalMsg();
		}

		// A missing user or an empty message both become "", so the cache and the UI never receive
		// null.
		if (personalMsgContent == null)
		{
			personalMsgContent = "";
		}
		LZImApplication.getInstance().addUserPersonalToCaches(userid, personalMsgContent);
		Bitmap bitmap = imageLoader.processBitmap(path, targetWidth, targetHeight);
		// If decoding returns null, nothing is cached or posted, so the text view is not updated
		// through this call either, even though the message was already cached.
		if (bitmap != null)
		{
			imageLoader.addBitmapToMemCache(userid, bitmap);
			imageLoader.postUserInfoResult(userid, path, personalMsgContent, bitmap, imageView, textView);
		}
		mSemaphoreThreadPool.release();
	}
}
