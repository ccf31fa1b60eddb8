/*
 * Shows a full-screen, swipeable pager of images whose URL list and starting index come from the
 * launching Intent. onCreate reads the extras, builds a ChatImagePagerAdapter over the URLs and
 * registers a page listener that keeps a position indicator current, hiding it when the caller
 * name equals "setactivity". fromActivity is static, so every instance of this activity shares it.
 * onPause recycles the pager's held motion event, and onDestroy runs recycleMemory to drop the
 * adapter, views, list and image caches.
 */
package com.obrobex.im.activity.contact.chat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.adapter.ChatImagePagerAdapter;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.view.photo.HackyViewPager;
import com.obrobex.im.util.ImageLoader;

import java.util.ArrayList;

/**
 * 在聊天窗口点击图片进行图片的浏览
 *
 */
public class ChatImageBrowerPagerActivity extends FragmentActivity {

	private TextView chatImageBrowerIndicator;
	private HackyViewPager chatImageViewPager;
	private ChatImagePagerAdapter imagePagerAdapter;

	/**
	 * Holds the "image_index" extra, which defaults to 0 when the Intent lacks it; it is applied
	 * only at the end of onCreate.
	 */
	private int pagerPosition = 0;// 当前图像路径的下标
	private ArrayList<String> chatImageUrlsArray;// 当前进入的图像路径数组
	public static String fromActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.chatimage_brower_pager);
		ExitAppliation.getInstance().addActivity(this);

		L.d("ChatImageBrowerPagerActivity", "创建聊天窗口图像浏览界面");

		// The chat browser loader is configured only while its shared instance field is still
		// null, so later openings reuse the existing loader.
		if (ImageLoader.chatImageBrowerInstance == null) {
			ImageLoader
					.getChatImageBrowerInstance()
					.init(LZImApplication.getInstance()
							.getChatImageBrowerImageLoaderConfiguration());
		}

		pagerPosition = getIntent().getIntExtra("image_index", 0);
		chatImageUrlsArray = (ArrayList<String>) getIntent()
				.getSerializableExtra("image_urls");
		fromActivity = (String) getIntent().getSerializableExtra(
				"from_activityname");

		chatImageViewPager = (HackyViewPager) findViewById(R.id.chatimage_viewpager);
		imagePagerAdapter = new ChatImagePagerAdapter(getSupportFragmentManager(),
				chatImageUrlsArray);
		chatImageViewPager.setAdapter(imagePagerAdapter);

		chatImageBrowerIndicator = (TextView) findViewById(R.id.chatimage_brower_indicator);
		// The indicator starts at page 1 whatever the starting index is; the setCurrentItem call
		// at the end of onCreate then corrects it.
		CharSequence text = getString(R.string.viewpager_indicator, 1,
				chatImageViewPager.getAdapter().getCount());
		// The check is repeated in onPageSelected, so the indicator stays hidden for "setactivity"
		// callers on every swipe.
		if (!TextUtils.isEmpty(fromActivity)
				&& fromActivity.equals("setactivity"))
			chatImageBrowerIndicator.setVisibility(View.GONE);
		else
			chatImageBrowerIndicator.setText(text);

		chatImageViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						if (!TextUtils.isEmpty(fromActivity)
								&& fromActivity.equals("setactivity"))
							chatImageBrowerIndicator.setVisibility(View.GONE);
						else {
							CharSequence text = getString(
									R.string.viewpager_indicator,
									position + 1,
									chatImageViewPager.getAdapter().getCount());
							chatImageBrowerIndicator.setText(text);
						}
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageScrollStateChanged(int arg0) {

					}
				});
		// The listener is already registered at this point, so jumping to the start page fires
		// onPageSelected. For example, an index of 3 over 5 URLs gives the indicator arguments 4
		// and 5.
		chatImageViewPager.setCurrentItem(pagerPosition);

	}

	@Override
	public void onPause() {
		super.onPause();
		// The motion event is recycled once and the field is set to null, so a later pause does
		// not recycle it again.
		if (chatImageViewPager.hackyViewPagerMotionEvent != null) {
			chatImageViewPager.hackyViewPagerMotionEvent.recycle();
			chatImageViewPager.hackyViewPagerMotionEvent = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Resources are released before super.onDestroy while the views and Intent are still
		// reachable.
		recycleMemory();
		super.onDestroy();
	}

	/**
	 * 回收此Activity的内存
	 */
	private void recycleMemory() {
		// Passing null removes every pending callback and message on that display option's
		// handler.
		if (LZImApplication.optionChatBrowerImage != null)
			LZImApplication.optionChatBrowerImage.getHandler()
					.removeCallbacksAndMessages(null);// 取消此显示器绑定的视图的内存清理

		// The adapter releases its own memory before the pager's reference to it is dropped below.
		imagePagerAdapter.recycleMemory();
		imagePagerAdapter = null;
		if (null != chatImageUrlsArray) {
			chatImageUrlsArray.clear();
			chatImageUrlsArray = null;
		}
		pagerPosition = 0;
		chatImageBrowerIndicator.clearAnimation();
		chatImageBrowerIndicator.clearComposingText();
		chatImageBrowerIndicator.clearFocus();
		chatImageViewPager.setAdapter(null);
		// The listener is removed before the view fields are nulled, so no page callback can reach
		// the cleared indicator.
		chatImageViewPager.setOnPageChangeListener(null);
		chatImageViewPager.cancelLongPress();
		chatImageViewPager.clearAnimation();
		chatImageViewPager.clearFocus();
		chatImageViewPager.clearDisappearingChildren();
		chatImageViewPager.setOnPageChangeListener(null);
		chatImageViewPager.setEnabled(false);
		chatImageViewPager = null;
		chatImageBrowerIndicator.setEnabled(false);
		chatImageBrowerIndicator = null;

		if (null != fromActivity)
			fromActivity = null;

		// Removes the "commitfilemodels" extra and category from this activity's own Intent.
		getIntent().removeCategory("commitfilemodels");
		getIntent().removeExtra("commitfilemodels");
		ExitAppliation.getInstance().removeActivity(this);

		// Both the memory and disc caches are cleared, so the next browser opening loads its
		// images again.
		ImageLoader.getChatImageBrowerInstance().clearMemoryCache();
		ImageLoader.getChatImageBrowerInstance().clearDiscCache();

		// A garbage collection is requested on the service's executor only when the isRecycleGC
		// flag is set.
		if (LZDataManager.isRecycleGC) {
			ImService.getLZIMServiceHandler().execute(new Runnable() {
				@Override
				public void run() {
					System.gc();
				}
			});
		}
	}

}
