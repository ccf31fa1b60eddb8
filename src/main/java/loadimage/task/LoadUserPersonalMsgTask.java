/*
 * Looks up a user's personal message in the user database using the text view's context. It stores
 * the message in the application's per-user cache and posts it to the text view. It then releases
 * one semaphore permit.
 */
package loadimage.task;

import android.text.TextUtils;
import android.widget.TextView;

import com.obrobex.im.bean.UserInfoModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.UserInfoDB;

import java.util.concurrent.Semaphore;

import loadimage.ImageLoader;

public class LoadUserPersonalMsgTask implements Runnable
{
	final ImageLoader imageLoader;

	final String userid;

	final TextView textView;

	final Object mPauseWorkLock;

	boolean mPauseWork;

	final Semaphore mSemaphoreThreadPool;

	public LoadUserPersonalMsgTask(ImageLoader imageLoader, String userid, TextView textView, Object pauseWorkLock,
			boolean pauseWork, Semaphore semaphoreThreadPool)
	{
		this.imageLoader = imageLoader;
		this.userid = userid;
		this.textView = textView;
		this.mPauseWorkLock = pauseWorkLock;
		this.mPauseWork = pauseWork;
		this.mSemaphoreThreadPool = semaphoreThreadPool;
	}

	@Override
	public void run()
	{
		String personalMsgContent = null;
		UserInfoDB userInfoDB = new UserInfoDB(textView.getContext());
		UserInfoModel userInfoModel = userInfoDB.getUserInfoModel(userid);
		if (userInfoModel != null && !TextUtils.isEmpty(userInfoModel.getPersonalMsg()))
		{
			personalMsgContent = userInfoModel.getPersonalMsg();
		}

		// A missing user or an empty message both resolve to "", so the cache and the posted text
		// are never null.
		if (personalMsgContent == null)
		{
			personalMsgContent = "";
		}
		LZImApplication.getInstance().addUserPersonalToCaches(userid, personalMsgContent);
		imageLoader.postUserPersonalMsgResult(personalMsgContent, personalMsgContent, textView);
		mSemaphoreThreadPool.release();
	}
}
