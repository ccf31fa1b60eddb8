package com.obrobex.im.activity.contact.chat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZRecycleBitmapImageView;
import com.obrobex.im.view.photo.PhotoViewAttacher;
import com.obrobex.im.util.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * 聊天图片浏览Fragment
 */

public class ChatImageBrowerFragment extends Fragment {
	/**
	 * 图片控件
	 */
	private LZRecycleBitmapImageView mImageView;
	/**
	 * PhotoViewAttacher
	 */
	private PhotoViewAttacher mAttacher;
	/**
	 * 图片Url
	 */
	private String mImageUrl;

	/**
	 * 图片下载进度条
	 */
	private ProgressBar progressBar;

	/**
	 * 创建ChatImageBrowerFragment
	 */
	public static ChatImageBrowerFragment newInstance(String imageUrl) {
		final ChatImageBrowerFragment f = new ChatImageBrowerFragment();
		final Bundle args = new Bundle();
		// Read back under the same key in onCreate.
		args.putString("url", imageUrl);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With arguments but no "url" entry, String.valueOf yields the text "null"; with no
		// arguments at all the field is null.
		mImageUrl = getArguments() != null ? new StringBuilder(String.valueOf(getArguments().getString("url"))).toString() : null;
		mImageUrl = "file://" + mImageUrl;
		L.d("ChatImageBrowerFragment", "\u521b\u5efaChatImageBrowerFragment" + mImageUrl);
		// On SDK_VERSION 10 or below, the memory cache is cleared each time a page is created.
		if (LZImApplication.SDK_VERSION <= 10) {
			ImageLoader.getChatImageBrowerInstance().clearMemoryCache();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.chatimage_brower_fragment, container, false);
		mImageView = (LZRecycleBitmapImageView) v.findViewById(R.id.image);
		// mAttacher.update is called after the bitmap arrives so the attacher works from the
		// loaded image.
		mAttacher = new PhotoViewAttacher(mImageView);
		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) {
				// A single tap on the photo closes the whole browser activity.
				getActivity().finish();
			}
		});
		progressBar = (ProgressBar) v.findViewById(R.id.loading);
		if (!TextUtils.isEmpty(ChatImageBrowerPagerActivity.fromActivity) && ChatImageBrowerPagerActivity.fromActivity.equals("setactivity")) {
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					getActivity().finish();
					// Returns false, so the touch is not consumed after finishing.
					return false;
				}
			});
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The size changes only when the browser was opened from "setactivity".
		if (!TextUtils.isEmpty(ChatImageBrowerPagerActivity.fromActivity) && ChatImageBrowerPagerActivity.fromActivity.equals("setactivity") && mImageView != null) {
			ViewGroup.LayoutParams params = mImageView.getLayoutParams();
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mImageView.setLayoutParams(params);
		}
		ImageLoader.getChatImageBrowerInstance().displayImage(mImageUrl, mImageView, LZImApplication.optionChatBrowerImage, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// The listener null-checks each field because recycleMemory may have set it to
				// null before a late callback.
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				if (mAttacher != null) {
					mAttacher.update();
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				String message = null;
				// Maps the failure type to a log message; any type not listed leaves message null.
				switch (failReason.getType()) {
				case IO_ERROR:
					message = "\u4e0b\u8f7d\u9519\u8bef";
					break;
				case DECODING_ERROR:
					message = "\u56fe\u7247\u65e0\u6cd5\u663e\u793a";
					break;
				case NETWORK_DENIED:
					message = "\u7f51\u7edc\u6709\u95ee\u9898\uff0c\u65e0\u6cd5\u4e0b\u8f7d";
					break;
				case OUT_OF_MEMORY:
					message = "\u56fe\u7247\u592a\u5927\u65e0\u6cd5\u663e\u793a";
					break;
				case UNKNOWN:
					message = "\u672a\u77e5\u7684\u9519\u8bef";
					break;
				}
				L.d("ChatImageBrowerFragment", message);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * clear Cache
	 */
	@Override
	public void onPause() {
		// Clears the memory cache on every pause, not only when the fragment is destroyed.
		ImageLoader.getChatImageBrowerInstance().clearMemoryCache();
		super.onPause();
	}

	/**
	 * 回收内存
	 */
	@Override
	public void onDestroy() {
		// Fields are released before super.onDestroy.
		recycleMemory();
		if (LZDataManager.isRecycleGC) {
			ImService.getLZIMServiceHandler().execute(new Runnable() {
				@Override
				public void run() {
					System.gc();
				}
			});
		}
		super.onDestroy();
	}

	/**
	 * 回收内存
	 */
	private void recycleMemory() {
		if (mImageView != null) {
			mImageView = null;
		}

		if (progressBar != null) {
			progressBar.cancelLongPress();
			progressBar.clearAnimation();
			progressBar.clearFocus();
			progressBar.setEnabled(false);
			progressBar = null;
		}

		if (mAttacher != null) {
			// The attacher is cleaned up and released only when photoViewAttacherMotionEvent is
			// non-null; otherwise mAttacher keeps its value.
			if (mAttacher.photoViewAttacherMotionEvent != null) {
				mAttacher.photoViewAttacherMotionEvent.recycle();
				mAttacher.photoViewAttacherMotionEvent = null;
				// The tap listener is removed before cleanup.
				mAttacher.setOnPhotoTapListener(null);
				mAttacher.cleanup();
				mAttacher = null;
			}
		}

		if (!TextUtils.isEmpty(mImageUrl)) {
			mImageUrl = null;
		}
		L.d("ChatImageBrowerFragment", "\u6267\u884cViewPager\u56fe\u50cf\u6d4f\u89c8\u4e2dItem\u7684\u56de\u6536");
	}
}
