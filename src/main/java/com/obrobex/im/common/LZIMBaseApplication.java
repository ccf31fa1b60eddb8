/*
 * Holds process-wide shared state for the chat client as static fields and configures image
 * loading once per process. onCreate sets a VM heap hint, captures the LayoutInflater, decodes a
 * fixed set of drawables into static fields, then builds two image-loader configurations and the
 * display-option sets that the getters hand out. Caches for user file paths, personal messages and
 * per-organization member lists fill through add methods that keep the first value stored for a
 * key. A nested Handler passes download-finished messages on to ImageOperateBll.
 */
package com.obrobex.im.common;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;

import com.obrobex.im.R;
import com.obrobex.im.bean.AllPublicGroupModel;
import com.obrobex.im.bean.OrgModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.util.L;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrobex.im.util.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import dalvik.system.VMRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class LZIMBaseApplication extends Application {
	private static final String TAG = "LZIMBaseApplication";

	public static final int SDK_VERSION = Build.VERSION.SDK_INT;

	/**
	 * Null until onCreate runs, so getLayoutInflater returns null if called before the Application
	 * is created.
	 */
	private static LayoutInflater layoutInflater = null;

	// ############################# 组织人员 #############################
	public static volatile ArrayList<UserModel> orgAllUserList = new ArrayList<UserModel>();
	/** Guards orgAllUserList; the list itself is replaced, so it cannot be the lock. */
	public static final Object orgAllUserListLock = new Object();
	/**
	 * 当前登录用户所属组织人员信息
	 */
	public static volatile LinkedList<OrgModel> orgGroupUserList = new LinkedList<OrgModel>();

	/**
	 * Maps an organization id to its member list; addOrgGroupChildToCaches never overwrites an
	 * existing key, so only clearing the map lets a newer list in.
	 */
	private static volatile ConcurrentHashMap<String, ArrayList<UserModel>> orgGroupChildCaches = new ConcurrentHashMap<String, ArrayList<UserModel>>();

	/**
	 * 所有群组信息
	 */
	public static LinkedList<AllPublicGroupModel> allPublicGroupList = new LinkedList<AllPublicGroupModel>();
	public static SparseArray<String> mSelectedPhotoSparseArray = new SparseArray<String>();

	/**
	 * Shared 32 KiB scratch buffer: every caller of getLZbitmapUtilBytes gets the same array until
	 * recycleLZbitmapUtilBytes drops it.
	 */
	private static byte[] LZBITMAP_UTIL_BYTES = null;

	/**
	 * 聊天界面最大内存的缓存 key ：图片名称，value：图片bitmap
	 */
	public static LruCache<String, Bitmap> chatFaceCache = new LruCache<String, Bitmap>(
			2 * 512 * 1024) {
		// Weighs entries in bytes so the 1,048,576-byte budget is a memory limit, e.g. a 100x100
		// ARGB_8888 bitmap has 400 row bytes times 100 rows, 40,000 bytes.
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	public static final LruCache<String, CharSequence> chatTextCharSequenceCache = new LruCache<String, CharSequence>(
			50) {
		// The default LruCache.sizeOf returns 1, so the limit of 50 counts entries rather than
		// characters.
		protected int sizeOf(String key, CharSequence value) {
			return super.sizeOf(key, value);
		}

	};
	public static final ConcurrentHashMap<String, String> userFreshFilePathCache = new ConcurrentHashMap<String, String>();
	public static HashMap<String, String> userPersonalMsgCache = new HashMap<String, String>();
	/**
	 * Matches emotion tokens such as "[/smile]" with group 1 "smile"; the lazy \S+? stops at the
	 * first ']', so "[/a][/b]" gives two matches, and whitespace inside the brackets prevents a
	 * match.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[/(\\S+?)\\]");

	public static Drawable userHeadIconOnLine;
	public static Drawable chatPictureDefault;
	public static Drawable morefunctionImage;
	public static Drawable file_jpg;
	public static Drawable itemBlueSelected;
	public static Drawable itemNotSelected;
	public static Drawable itemHasSelected;
	public static Drawable[] chatFunctionDrawableArray;
	public static Drawable chatPopBtnMoreSelector;
	public static Drawable chatPopBtnKeyboardSelector;
	public static Drawable chatPopBtnFaceSelector;
	public static Drawable taskIcon;
	public static Drawable remindIcon;
	// ################列表展开和收起#################
	public static Drawable expandableListViewDown; // 二级展开

	public static Drawable expandableListViewRight; // 二级收起

	// ###############发送消息显示的图片#################//
	public static Drawable chatMsgSenddingDrawable;
	/**
	 * 聊天界面右边详细的四方格的图标
	 */
	public static Drawable chatTitleViewRightBtIcon;
	private DisplayImageOptions optionsLocal;
	private DisplayImageOptions optionsUrl;
	private DisplayImageOptions optionsOAUrl;
	private DisplayImageOptions optionChatImage;
	private DisplayImageOptions optionChatFileImage;
	private DisplayImageOptions optionPublicGroupFile;

	public static DisplayImageOptions optionChatBrowerImage;

	private ImageLoaderConfiguration config;
	private ImageLoaderConfiguration chatImageBrowerConfiguration;

	/**
	 * Synchronized so two threads making the first call share one allocation instead of each
	 * creating an array.
	 */
	public static synchronized byte[] getLZbitmapUtilBytes() {

		if (LZBITMAP_UTIL_BYTES == null) {
			LZBITMAP_UTIL_BYTES = new byte[32 * 1024];
		}

		return LZBITMAP_UTIL_BYTES;
	}

	public static synchronized void recycleLZbitmapUtilBytes() {

		// Only the static reference is dropped; callers still holding the old array keep using it,
		// and the next get allocates a fresh zero-filled array.
		if (LZBITMAP_UTIL_BYTES != null) {
			LZBITMAP_UTIL_BYTES = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Hint to the Dalvik VM to grow the heap so live data fills about 75% of it.
		VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Drawables are decoded before the loaders are built; both calls must finish before other
		// code reads these static fields or uses the loaders.
		initApplicationPublicImage();
		initImageLoaderConfiguration();

	}

	public static LayoutInflater getLayoutInflater() {
		return layoutInflater;
	}

	/**
	 * 主要是初始化部分常用的图片资源
	 */
	private synchronized void initApplicationPublicImage() {
		// Each drawable is decoded once and shared through a static field, so a change made to one
		// instance (bounds, alpha, state) is seen everywhere that instance is drawn.
		userHeadIconOnLine = this.getResources().getDrawable(R.drawable.online);
		taskIcon = this.getResources().getDrawable(R.drawable.list_wait_normalx);
		remindIcon = this.getResources().getDrawable(R.drawable.list_info_normalx);
		expandableListViewDown = this.getResources().getDrawable(R.drawable.qb_down);
		expandableListViewRight = this.getResources().getDrawable(R.drawable.qb_right);
		chatPictureDefault = this.getResources().getDrawable(R.drawable.chat_images_default);
		morefunctionImage = this.getResources().getDrawable(R.drawable.morefunction_image);
		file_jpg = this.getResources().getDrawable(R.drawable.file_jpg);
		itemBlueSelected = this.getResources().getDrawable(R.drawable.cellblueselected);
		itemNotSelected = this.getResources().getDrawable(R.drawable.cellnotselected);
		itemHasSelected = this.getResources().getDrawable(R.drawable.cellhasselected);
		chatTitleViewRightBtIcon = this.getResources().getDrawable(R.drawable.btn_group);
		// Element 0 comes from its own getDrawable call, so it is a separate instance from
		// morefunctionImage even though both use the same resource.
		chatFunctionDrawableArray = new Drawable[] {
				this.getResources().getDrawable(R.drawable.morefunction_image),
				this.getResources().getDrawable(R.drawable.morefunction_takephoto),
				this.getResources().getDrawable(R.drawable.morefunction_file) };
		chatMsgSenddingDrawable = this.getResources().getDrawable(R.drawable.common_loading3);
		chatPopBtnMoreSelector = this.getResources().getDrawable(R.drawable.pop_btn_more_selector);
		chatPopBtnKeyboardSelector = this.getResources().getDrawable(
				R.drawable.pop_btn_keyboard_selector);
		chatPopBtnFaceSelector = this.getResources()
				.getDrawable(R.drawable.pop_btn_face_selector);
	}

	private synchronized void initImageLoaderConfiguration() {
		// Main loader: one worker thread per CPU core, LIFO so the newest request runs first, 2 MB
		// frequency-limited memory cache, 50 MB or 100-file disc cache named by MD5, 5 s connect
		// and 30 s read timeouts.
		config = new ImageLoaderConfiguration.Builder(this)
				.memoryCacheExtraOptions(128, 128)
				.threadPoolSize(Runtime.getRuntime().availableProcessors())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.discCacheSize(50 * 1024 * 1024)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).discCacheFileCount(100)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000)) // connectTimeout
				.build();

		// RGB_565 stores 2 bytes per pixel instead of 4; these options cache in memory only and
		// show no stub while loading.
		optionsLocal = new DisplayImageOptions.Builder().cacheInMemory()
				.displayer(new SimpleBitmapDisplayer()).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// imageloader 缓存显示类型
		optionsUrl = new DisplayImageOptions.Builder().showStubImage(R.drawable.online)
				.cacheInMemory().displayer(new SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// Same settings as optionChatImage (stub, memory and disc caching) but built as a separate
		// object.
		optionsOAUrl = new DisplayImageOptions.Builder().showStubImage(R.drawable.chat_images_default)
				.cacheInMemory().cacheOnDisc().displayer(new SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		optionChatImage = new DisplayImageOptions.Builder().showStubImage(R.drawable.chat_images_default)
				.cacheInMemory().cacheOnDisc().displayer(new SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Full-screen browsing options cache on disc but not in memory and decode with
		// power-of-two subsampling, e.g. halving or quartering each side to fit the view.
		optionChatBrowerImage = new DisplayImageOptions.Builder().cacheOnDisc()
				.showStubImage(R.drawable.chat_images_default).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		optionChatFileImage = new DisplayImageOptions.Builder().showStubImage(R.drawable.morefunction_image)
				.cacheInMemory().cacheOnDisc().displayer(new SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		optionPublicGroupFile = new DisplayImageOptions.Builder().showStubImage(R.drawable.file_jpg)
				.cacheInMemory().cacheOnDisc().displayer(new SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// The main loader must be initialized before any display call that uses it.
		ImageLoader.getInstance().init(config);

		// Browser loader: two high-priority threads in FIFO order and a 40 MB disc cache, kept
		// apart from the main loader's queue.
		chatImageBrowerConfiguration = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.MAX_PRIORITY - 1)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory().threadPoolSize(2)
				.discCacheSize(40 * 1024 * 1024).build();

		ImageLoader.getChatImageBrowerInstance().init(chatImageBrowerConfiguration);

	}

	public ImageLoaderConfiguration getChatImageBrowerImageLoaderConfiguration() {
		return chatImageBrowerConfiguration;
	}

	public ImageLoaderConfiguration getImageLoaderConfiguration() {
		return this.config;
	}

	public DisplayImageOptions getOptionsUrl() {
		return this.optionsUrl;
	}

	public DisplayImageOptions getOptionsLocal() {
		return this.optionsLocal;
	}

	public DisplayImageOptions getOptionChatImage() {
		return this.optionChatImage;
	}

	public DisplayImageOptions getOptionOAImage() {
		return this.optionsOAUrl;
	}

	public DisplayImageOptions getOptionChatFileImage() {
		return this.optionChatFileImage;
	}

	public DisplayImageOptions getOptionPublicGroupFile() {
		return this.optionPublicGroupFile;
	}

	public DisplayImageOptions getChatImageBrowerOptions() {
		return optionChatBrowerImage;
	}

	/**
	 * Empty ids or paths are ignored, and the first path stored for a user is kept until
	 * removeUserFreshFilePathByUserID clears it.
	 */
	public void addUserFreshFilePathToCaches(String userid, String freshFilePath) {
		if (TextUtils.isEmpty(userid) || TextUtils.isEmpty(freshFilePath)) {
			return;
		}

		if (!userFreshFilePathCache.containsKey(userid)) {
			userFreshFilePathCache.put(userid, freshFilePath);
		}

	}

	/**
	 * An empty id or an absent key leaves the map unchanged.
	 */
	public void removeUserFreshFilePathByUserID(String userid) {
		if (TextUtils.isEmpty(userid)) {
			return;
		}

		if (userFreshFilePathCache.containsKey(userid)) {
			userFreshFilePathCache.remove(userid);
		}
	}

	/**
	 * 获取缓存中userid对应的freshFilePath
	 */
	public String getUserFreshFilePathForCache(String userid) {
		// Returns null when nothing is cached; a null userid throws NullPointerException because
		// ConcurrentHashMap rejects null keys.
		return userFreshFilePathCache.get(userid);
	}

	/**
	 * Like the path cache, the first non-empty message stored for a user wins, but this map is a
	 * plain HashMap and never has entries removed.
	 */
	public void addUserPersonalToCaches(String userid, String personalMsg) {
		if (TextUtils.isEmpty(userid) || TextUtils.isEmpty(personalMsg)) {
			return;
		}

		if (!userPersonalMsgCache.containsKey(userid)) {
			userPersonalMsgCache.put(userid, personalMsg);
		}

	}

	public String getUserPersonalForCache(String userid) {
		return userPersonalMsgCache.get(userid);
	}

	/**
	 * 添加组织的子节点列表到缓存中
	 */
	public void addOrgGroupChildToCaches(String orgid, ArrayList<UserModel> orgUserList) {
		// Skips empty ids, keys that already exist and null lists; a list that is stored is kept
		// by reference, so later changes to it show in the cache.
		if (TextUtils.isEmpty(orgid)) {
			return;
		}

		if (orgGroupChildCaches == null) {
			return;
		}

		if (orgGroupChildCaches.containsKey(orgid)) {
			return;
		}

		if (orgUserList == null) {
			return;
		}

		orgGroupChildCaches.put(orgid, orgUserList);
	}

	public ArrayList<UserModel> getOrgGroupChildForCache(String orgid) {

		// Returns null for an unknown organization; a null orgid throws NullPointerException
		// because ConcurrentHashMap rejects null keys.
		return orgGroupChildCaches.get(orgid);
	}

	/**
	 * Synchronized on this Application instance; after clearing, the next add for each
	 * organization stores a new list.
	 */
	public synchronized void cleanOrgGroupChildCaches() {
		if (orgGroupChildCaches != null && orgGroupChildCaches.size() > 0) {
			orgGroupChildCaches.clear();
		}
	}

	/**
	 * Only what == 99 is handled. Any other message is dropped.
	 */
	public static class UserHeadIconDownLoadHandler extends Handler {
		/**
		 * The no-argument Handler constructor binds to the calling thread's Looper, so the handler
		 * must be created on a thread that has one, such as the main thread.
		 */
		public UserHeadIconDownLoadHandler() {
			L.d(TAG, "UserHeadIconHandler被创建");
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case 99: {

					// The whole Message is handed over, so its obj and arg fields must be filled
					// as ImageOperateBll expects.
					ImageOperateBll.getInstance().loadImageAfterDownFinish(msg);

				}

					break;

			}
		}
	};
}
