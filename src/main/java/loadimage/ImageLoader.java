/*
 * Loads bitmaps and user signature text into views in the background, with a memory cache and a
 * disk cache behind them. A singleton builds a result Handler and a looper thread. addTasks queues
 * a Runnable and messages that thread, which pops one task (LIFO by default), submits it to the
 * executor and then takes a permit from a semaphore shared with the tasks. Tasks report back
 * through the post methods, which wrap results in holders for the result Handler. That Handler
 * applies a result only if the view's tag still matches. Head icons missing on disk go to
 * DownloadManager, and the watcher reloads them once the download completes.
 */
package loadimage;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import loadimage.cache.DiskLruCache;
import loadimage.config.ImageLoaderExecutorConfig;
import loadimage.entry.DownloadEntry;
import loadimage.executor.ImageLoaderExecutor;
import loadimage.notify.DownloadWatcher;
import loadimage.service.DownloadService;
import loadimage.task.LoadBitmapTask;
import loadimage.task.LoadHeadIconAndPersonalTask;
import loadimage.task.LoadHeadIconTask;
import loadimage.task.LoadUserPersonalMsgTask;
import loadimage.util.BitmapUtil;
import loadimage.util.DiskCacheUtil;

/**
 * 多线程加载本地图片 或者在网络加载图片
 */
public class ImageLoader 
{
	/** log tag */
	private static final String TAG = "ImageLoader";
	/** 加载信息+图片 消息 */
	private static final int LOAD_USERINFO_PERSONALMSG_SUCCESS = 14;
	/** 加载图片 消息 */
	private static final int LOAD_USER_HEADICON_SUCCESS=15;
	/**
	 * The codes 10, 11, 13, 14 and 15 only need to differ from one another within mUIHandler, and
	 * 272 is read only by mPoolThreadHandler.
	 */
	private static final int IMAGE_LOADING = 10;
	/** 图片加载完成 */
	private static final int IMAGE_SUCCESS = 11;
	/** 加载用户信息 包括 头像 个性签名 消息 */
	private static final int LOAD_USERINFO_SUCCESS =13;
	/** 通知轮询线程从队列取出任务交给线程池 */
	private static final int POOL_THREAD_HANDLER_EXECUTE_LOADIMAG = 272;
	/** 多列表 AsncTask Excute 线程池 */
	private ExecutorService imageLoaderThreadPoolExecutor;
	/** 轮询的线程*/
	private Thread mPoolThread;
	
	private Handler mPoolThreadHandler;//运行在mPoolThread这个线程里面的Handler
	/** 运行在UI线程的handler */
	private Handler mUIHandler;
	
	/**
	 * Stays null when the cache directory has too little usable space or opening fails; disk reads
	 * and writes are then skipped.
	 */
	private DiskLruCache mDiskLruCache;
	
	/**
	 * Guards opening, clearing, flushing and closing the disk cache, and the mDiskCacheStarting
	 * flag that readers wait on.
	 */
	private final Object mDiskCacheLock = new Object();
	/**
	 * Serializes disk-cache reads in getBitmapFromDiskCache.
	 */
	private final Object mDiskCacheReadLock = new Object();
	/**
	 * Serializes disk-cache writes in addBitmapToLruCache.
	 */
	private final Object mDiskCacheWriteLock = new Object();
	//线程池的信号量 控制同时执行的任务数
	public Semaphore mSemaphoreThreadPool;
	/**
	 * Guards every access to mTaskQueue, which the caller's thread fills and the looper thread
	 * drains.
	 */
	private final Object mTaskQueueLock = new Object();
	/** 提交给线程池的 Runnable执行队列*/
	private LinkedList<Runnable> mTaskQueue = new LinkedList<Runnable>();
	//后面这三个成员变量为了让生产者消费者立即同步阻塞  1.mTask为空就不执行 2.线程池没有空闲线程不执行mTask任务
	public final Object mPauseWorkLock = new Object();
	/**
	 * Read by the load methods when they decide whether to queue work; each task receives the
	 * value current at its construction, not a live reference.
	 */
	public boolean mPauseWork = false;
	/**
	 * Starts with zero permits and is released once, after mPoolThreadHandler exists, so an early
	 * addTasks blocks until the looper thread is ready.
	 */
	private Semaphore mPoolThreadHandlerSemaphore = new Semaphore(0);
	
	/**
	 * True until initDiskCache finishes, and set true again while clearDiskLruCache rebuilds the
	 * cache; getBitmapFromDiskCache waits while it is true.
	 */
	private boolean mDiskCacheStarting = true;
	
	public final Bitmap.CompressFormat compressFormat=DEFAULT_COMPRESS_FORMAT;
	
	public final int compressQuality=DEFAULT_COMPRESS_QUALITY;;
	
	public final boolean diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;
	
	public final int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
	
	/**
	 * 默认压缩格式
	 */
	private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
	
	/**
	 * 默认压缩质量
	 */
	private static final int DEFAULT_COMPRESS_QUALITY = 45;
	
	/**
	 * 默认磁盘缓存开启
	 */
	
	private static final boolean DEFAULT_DISK_CACHE_ENABLED = true;
	
	/**
	 * 1024 * 1024 * 50 = 52,428,800 bytes; it is both the disk cache's size limit and the free
	 * space required before the cache is opened.
	 */
	private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 50;
	
	/**
	 * Every entry is written and read at this single value index.
	 */
	private static final int DISK_CACHE_INDEX = 0;
	
	/**
	 * Set by initDiskCache, and set to null if opening the cache throws.
	 */
	public File diskCacheDir;
	
	/**
	 * getTask reads this to choose the end of mTaskQueue to take from.
	 */
	private Type mType = Type.LIFO;
	/** 单例 */
	private static volatile ImageLoader mInstance=null;
	/** 图片缓存核心对象 */
	private LruCache<String, Bitmap> mLruCache;
	
	public enum Type
	{
		/** 先进先出 */
		FIFO, 
		/** 后进先出 */
		LIFO;
	}
	
	/**
	 * Registered only while the activity is resumed (see onActivityResume and onActivityPause),
	 * and it reacts to download status changes for head icons.
	 */
	private DownloadWatcher dataWatcher = new DownloadWatcher() {
		
		@Override
		public void notifyUpdate(DownloadEntry entry) {
			if(null == entry)
				return;
			// Touches views only when called on the main thread; calls from other threads are
			// ignored.
			if (Looper.getMainLooper() == Looper.myLooper()) {
				 final String path = entry.getSavePath();
				 final String tag = entry.getUserID();
				 final ImageView imageView = entry.getImageView();
				 switch (entry.getDownloadStatus()) {
				 case IDLE:
					break;
				case ERROR:
					// A failed download shows the fallback drawable.
					imageView.setImageResource(R.drawable.online);
					break;
				case PAUSE:
					break;
				case COMPLETED:
					File file = new File(path);
					// Reloads only when the file on disk has exactly the expected total length, so
					// a partly written file is never decoded; the reload uses a fixed 140 by 140
					// request size.
					if(file != null && file.exists() && file.isFile() && file.length() == entry.getTotalLength())
						loadUserHeadIconAsync(tag, path, entry.getUrl(), imageView, 140, 140, R.drawable.online);
					break;
				case RESUME:
					imageView.setImageResource(R.drawable.online);
					break;
				default:
					break;
				}
			}
		}
	};
	
	private ImageLoader(Type type)
	{
		// A Handler built with no Looper argument binds to the Looper of the thread running this
		// constructor, so results are applied on whichever thread first calls getInstance.
		mUIHandler = new Handler() 
		{
			/** 在UI线程显示加载结果 */
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
					// Handled the same way as IMAGE_SUCCESS below.
					case IMAGE_LOADING:
					{
						ImageBeanHolder holder= (ImageBeanHolder) msg.obj;
						Bitmap bitmap= holder.bitmap;
						ImageView imageView= holder.imageView;
						String path= holder.path;
						if (bitmap != null && !bitmap.isRecycled())
						{
							// Views in a list are reused, so the tag set in loadImage is compared
							// with the path before showing the bitmap; a late result for an older
							// path is dropped.
							if (imageView.getTag().toString().equals(path)
									&& imageView.getVisibility() == View.VISIBLE)
							{
								imageView.setImageBitmap(bitmap);
							}
						}
					}
					break;
					case IMAGE_SUCCESS:
					{
						ImageBeanHolder holder= (ImageBeanHolder) msg.obj;
						Bitmap bitmap= holder.bitmap;
						ImageView imageView= holder.imageView;
						String path= holder.path;
						if (null != bitmap && !bitmap.isRecycled())
						{
							if (imageView.getTag().toString().equals(path) 
									&& imageView.getVisibility() == View.VISIBLE )
							{
								imageView.setImageBitmap(bitmap);
							}
						}
					}
					break;
					case LOAD_USERINFO_SUCCESS:
					{
						UserInfoHolder userInfoHolder= (UserInfoHolder) msg.obj;
						Bitmap bitmap = userInfoHolder.bitmap;
						String personalMsg= userInfoHolder.personalMsgContent;
						String userid= userInfoHolder.userid;
						String path = userInfoHolder.path;
						ImageView imageview = userInfoHolder.imageView;
						TextView tv = userInfoHolder.personalMsgWidget;
						File file = new File(userInfoHolder.path);
						// The bitmap is shown only if it is usable, the tag still equals the
						// userid, the view is visible and the file still exists; if any check
						// fails, the fallback drawable is set.
						if (null != bitmap && !bitmap.isRecycled()
								&& imageview.getTag().equals(userid) && imageview.getVisibility() == View.VISIBLE && file != null && file.exists() && file.isFile())
						{
							imageview.setImageBitmap(bitmap);
						}
						else
							imageview.setImageResource(R.drawable.online);
						// The signature text is checked against its own view's tag, independently
						// of the image result.
						if (tv.getTag().equals(userid)&&tv.getVisibility()==View.VISIBLE)
						{
							tv.setText(personalMsg);
						}
					}
					break;
					case LOAD_USERINFO_PERSONALMSG_SUCCESS:
					{
						UserInfoHolder userInfoPMSGHolder = (UserInfoHolder) msg.obj;
						TextView textview = userInfoPMSGHolder.personalMsgWidget;
						String personalMsggContent = userInfoPMSGHolder.personalMsgContent;
						String userID = userInfoPMSGHolder.userid;
						if (textview.getTag().equals(userID)
								&& textview.getVisibility() == View.VISIBLE) {
							textview.setText(personalMsggContent);
						}
					}
					break;
					case LOAD_USER_HEADICON_SUCCESS:
					{
						UserInfoHolder headIconBean = (UserInfoHolder) msg.obj;
						Bitmap bitmap = headIconBean.bitmap;
						String headIconUserId = headIconBean.userid;
						ImageView headIcon_View = headIconBean.imageView;
						File file = new File(headIconBean.path);
						// The same checks as LOAD_USERINFO_SUCCESS, but only for the image; if one
						// fails, the fallback drawable is set.
						if (headIcon_View.getTag().equals(headIconUserId)
								&& headIcon_View.getVisibility() == View.VISIBLE
								&& bitmap != null && !bitmap.isRecycled()
								&& file != null && file.exists() && file.isFile()) {
							headIcon_View.setImageBitmap(bitmap);
						} else {
							headIcon_View.setImageResource(R.drawable.online);
						}
					}
					break;
					default:
					break;
				}
			}
		};
		init(type);
	}
	
	
	/**
	 * Pair with onActivityPause, which removes the same observer and pauses DownloadService.
	 */
	public void onActivityResume() {
		if(null != dataWatcher)
			DownloadManager.getInstance().addObserver(dataWatcher);
	}
	
	public void onActivityPause() {
		if(null != dataWatcher)
			DownloadManager.getInstance().removeObserver(dataWatcher);
		DownloadService.getInstance().onActivityPause();
	}
	
	/**
	 * 初始化时候
	 */
	private void init(Type type)
	{
		imageLoaderThreadPoolExecutor = new ImageLoaderExecutor();
		/**
		 * 图片核心LruCache 初始化
		 */
		int maxMemory = (int)Runtime.getRuntime().maxMemory();
		// Sets the memory budget to one ninth of the heap limit; with a 256 MiB limit, 268,435,456
		// / 9 = 29,826,161 bytes. The budget is in bytes because sizeOf returns bytes.
		int cacheSize = maxMemory / 9;
		mLruCache = new LruCache<String, Bitmap>(cacheSize) 
		{
			public int sizeOf(String key, Bitmap value) 
			{
				//不能只单单乘以value的行数 因为有的图片需要多个字节表示一行
				return value.getRowBytes()*value.getHeight();
			}
		};
		mType = type;
		// The looper thread takes one permit after each hand-off, so once CPU_COUNT permits are
		// used it blocks until a holder of this semaphore releases one.
		mSemaphoreThreadPool=new Semaphore(ImageLoaderExecutorConfig.CPU_COUNT);//创建一个信号量,许可数为CPU_COUNT
		mPoolThread = new Thread()
		{
			public void run() 
			{
				// Looper.prepare must run before the Handler is created, so that the Handler binds
				// to this thread.
				Looper.prepare();
				// The disk cache is opened on this thread before the handler exists, so it opens
				// before any task is dispatched; disk readers wait on mDiskCacheStarting
				// meanwhile.
				initDiskCache();
				mPoolThreadHandler = new Handler() 
				{
					public void handleMessage(android.os.Message msg) 
					{
						switch (msg.what)
						{
							case POOL_THREAD_HANDLER_EXECUTE_LOADIMAG:	
								// Each message dispatches exactly one queued task, and addTasks
								// sends one message per added task.
								Runnable task = getTask();
								try 
								{
									if (null != task)
									{
										imageLoaderThreadPoolExecutor.execute(task);
									}
									// Blocking here also holds up later messages on this thread,
									// which throttles how many tasks reach the executor.
									mSemaphoreThreadPool.acquire();
								} 
								catch (InterruptedException e) 
								{
								}
								break;
							default:
							break;
						}
					}
				};
				// Unblocks an addTasks call that arrived before mPoolThreadHandler was assigned.
				mPoolThreadHandlerSemaphore.release();
				Looper.loop();
			}
		};
		mPoolThread.start();
	}
	
	/**
	 * 单例经过初始化
	 */
	public static ImageLoader getInstance()
	{
		// Double-checked locking: the volatile field lets callers skip the lock once the instance
		// is published, and the second read inside the lock stops two threads from each building
		// one.
		ImageLoader inst= mInstance;
		if (inst == null)
		{
			synchronized (ImageLoader.class)
			{
				inst = mInstance;
				if (inst == null)
				{
					inst = new ImageLoader(Type.LIFO); 
					mInstance = inst;
				}
			}
		}
		return inst;
	}
	
	/**
	 * Resuming wakes every thread waiting on mPauseWorkLock; pausing only sets the flag, and the
	 * waiting is done by the code that receives the lock.
	 */
	public void setPauseWork(boolean pauseWork)
	{
		synchronized (mPauseWorkLock) 
		{
			mPauseWork = pauseWork;
			if(!mPauseWork)
			{
				mPauseWorkLock.notifyAll();
			}
		}
	}
	
	/**
	 * Drops all memory-cached bitmaps and any pending messages on both handlers. Tasks already in
	 * mTaskQueue stay there, and each later addTasks message dispatches one of them.
	 */
	public void cleanMemCache()
	{
		if (null != mLruCache)
		{
			mLruCache.evictAll();
		}
		if(null != mUIHandler)
			mUIHandler.removeCallbacksAndMessages(null);
		if(null != mPoolThreadHandler)
			mPoolThreadHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * 加载图片，先从内存中读取，如果没有则从本地读取
	 * @param path
	 * @param imageView
	 */
	public void loadImage(String path, ImageView imageView,int requestWith,int requestHeight,int defaultImageResource)
	{
		if (null == imageView)
			throw new NullPointerException("展示图像的ImageView为空");
		// An empty path shows the default drawable and queues nothing.
		if (TextUtils.isEmpty(path)) 
		{
			imageView.setImageResource(defaultImageResource);
			return;
		}
		// set tag
		imageView.setTag(path);
		Bitmap bitmap = getBitmapFromMemLruCache(path);
		if (null == bitmap)
		{
			/**
			 * 内存缓存中没有 先设置imageView的显示为默认图片
			 */
			imageView.setImageResource(defaultImageResource);
			File file = new File(path);
			// A task is queued only for an existing regular file and only while work is not
			// paused; otherwise the default drawable stays.
			if(file != null && file.exists() && file.isFile() && !mPauseWork)
				addTasks(new LoadBitmapTask(this, path, requestWith, requestHeight, imageView, mPauseWorkLock, mPauseWork, mSemaphoreThreadPool));
			return;
		}
		imageView.setImageBitmap(bitmap);
	}
	
	public void removeMemCacheByKey(String key)
	{
		if (!TextUtils.isEmpty(key) && null != mLruCache && mLruCache.get(key) != null) 
		{
			mLruCache.remove(key);
		}
	}
	
	/**
	 * 上面的lodeImage是加载本地图片 那么这里需要加载暂时要调用imageLoader的这个方法
	 */
	public void loadUserHeadIconAsync(final String userid, final String path, final String url,
			final ImageView imageView, final int requestWidth, final int requestHeight, final int defaultImageResource) {
		if (null == imageView)
			throw new NullPointerException("展示图像的ImageView为空");
		// The userid, not the path, is both the tag and the memory-cache key, so the result
		// handler compares against it.
		imageView.setTag(userid);//这样，当存在内存缓存，而异步加载就可以立即得到结果，那这个标志位就永远都是userid
		File file = new File(path);
		boolean exist = false;
		if(file != null && file.exists() && file.isFile())
			exist = true;
		if(exist) {
			Bitmap bitmap = getBitmapFromMemLruCache(userid);
			if (null == bitmap)
			{
				/**
				 * 内存缓存中没有 先设置imageView的显示为默认图片
				 */
				imageView.setImageResource(defaultImageResource);
				if(!mPauseWork && exist)
					addTasks(new LoadHeadIconTask(this, userid, path, requestWidth, requestHeight, imageView, mPauseWorkLock, mPauseWork, mSemaphoreThreadPool));
			}
			else {
					imageView.setImageBitmap(bitmap);
			}
		} else {
			// A missing file becomes a download request with a fresh random id; when it completes,
			// the watcher calls this method again, and the file then exists.
			imageView.setImageResource(defaultImageResource);
			if(!mPauseWork) {
				DownloadEntry entry = new DownloadEntry();
				entry.setId(UUID.randomUUID().toString());
				entry.setUserID(userid);
				entry.setImageView(imageView);
				entry.setSavePath(path);
				entry.setUrl(url);
				entry.setDownloadStatus(DownloadEntry.DownloadStatus.IDLE);
				DownloadManager.getInstance().addToDownloadQueue(entry);
			}
		}
	}
	
	/**
	 * 上面的lodeImage是加载本地图片 那么这里需要加载暂时要调用imageLoader的这个方法
	 */
	public void loadUserHeadIconAndPersonalMsgAsync(final String userid, final String path, final String url,
			final ImageView imageView, TextView textView, final int requestWidth, final int requestHeight, final int defaultImageResource)
	{
		if (null == imageView)
			throw new NullPointerException("展示图像的ImageView为空");
		if (null == textView)
			throw new NullPointerException("展示图像的ImageView为空");
		
		imageView.setTag(userid);//这样，当存在内存缓存，而异步加载就可以立即得到结果，那这个标志位就永远都是userid
		textView.setTag(userid);
		final File file = new File(path);
		// Cached signature text is shown at once, whether or not the image is loaded.
		String message=LZImApplication.getInstance().getUserPersonalForCache(userid);//如果存在缓存直接赋值
		if (!TextUtils.isEmpty(message))
		textView.setText(message);
		boolean exist = false;
		if(file != null && file.exists() && file.isFile())
			exist = true;
		if(exist) {
			Bitmap bitmap = getBitmapFromMemLruCache(userid);
			if (null == bitmap)
			{
				/**
				 * 内存缓存中没有 先设置imageView的显示为默认图片
				 */
				imageView.setImageResource(defaultImageResource);
				if(!mPauseWork && exist)
					addTasks(new LoadHeadIconAndPersonalTask(this, userid, path, requestWidth, requestHeight, imageView, textView, mPauseWorkLock, mPauseWork, mSemaphoreThreadPool));
			}
			else {
				imageView.setImageBitmap(bitmap);
			}
		} else {
			imageView.setImageResource(defaultImageResource);
			if(!mPauseWork) {
				DownloadEntry entry = new DownloadEntry();
				entry.setId(UUID.randomUUID().toString());
				entry.setUserID(userid);
				entry.setImageView(imageView);
				entry.setSavePath(path);
				entry.setUrl(url);
				entry.setDownloadStatus(DownloadEntry.DownloadStatus.IDLE);
				DownloadManager.getInstance().addToDownloadQueue(entry);
			}
		}
	}
	
	/**
	 * 先读取缓存的个性签名，没有则异步加载
	 */
	public void loadUserPersonalMsgAsync(final String userid,TextView textView)
	{
		if (null == textView)
			throw new NullPointerException("展示图像的ImageView为空");
		textView.setTag(userid);
		// If no signature is cached, a task is queued without checking mPauseWork, unlike the
		// other load methods.
		String message=LZImApplication.getInstance().getUserPersonalForCache(userid);
		if (!TextUtils.isEmpty(message))
		{
			textView.setText(message);
		}
		else {
			addTasks(new LoadUserPersonalMsgTask(this,userid,textView, mPauseWorkLock, mPauseWork, mSemaphoreThreadPool));
		}
	}
	
	public void postResult(String path,Bitmap bitmap,ImageView imageView) 
	{
		// Sends only when called off the main thread; a call on the main thread does nothing.
		if (Looper.getMainLooper()!=Looper.myLooper()) 
		{
			Message message = mUIHandler.obtainMessage();
			ImageBeanHolder imageBeanHolder = new ImageBeanHolder();
			imageBeanHolder.path = path;
			imageBeanHolder.bitmap = bitmap;
			imageBeanHolder.imageView = imageView;
			message.what = IMAGE_SUCCESS;
			message.obj =imageBeanHolder;
			message.sendToTarget();
		}
	}
	
	public void postUserHeadIconResult(String userid,String path,Bitmap bitmap,ImageView imageView) 
	{
		if (Looper.getMainLooper()!=Looper.myLooper()) 
		{
			Message message = mUIHandler.obtainMessage();
			UserInfoHolder userInfoHolder = new UserInfoHolder();
			userInfoHolder.path = path;
			userInfoHolder.userid = userid;
			userInfoHolder.bitmap = bitmap;
			userInfoHolder.imageView = imageView;
			message.what = LOAD_USER_HEADICON_SUCCESS;
			message.obj =userInfoHolder;
			message.sendToTarget();
		}
	}
	
	public void postUserInfoResult(String userid,String path,String personalMsgContent ,Bitmap bitmap,ImageView imageView, TextView textView) 
	{
		if (Looper.getMainLooper()!=Looper.myLooper()) 
		{
			Message message = mUIHandler.obtainMessage();
			UserInfoHolder userInfoHolder = new UserInfoHolder();
			userInfoHolder.path = path;
			userInfoHolder.userid=userid;
			userInfoHolder.personalMsgContent=personalMsgContent;
			userInfoHolder.bitmap = bitmap;
			userInfoHolder.imageView = imageView;
			userInfoHolder.personalMsgWidget =textView;
			message.what = LOAD_USERINFO_SUCCESS;
			message.obj =userInfoHolder;
			message.sendToTarget();
		}
	}
	
	public void postUserPersonalMsgResult(String userid,String personalMsgContent,TextView personalWidget) 
	{
		if (Looper.getMainLooper()!=Looper.myLooper()) 
		{
			Message message = mUIHandler.obtainMessage();
			UserInfoHolder userInfoHolder = new UserInfoHolder();
			userInfoHolder.userid=userid;
			userInfoHolder.personalMsgContent=personalMsgContent;
			userInfoHolder.personalMsgWidget = personalWidget;
			message.what = LOAD_USERINFO_PERSONALMSG_SUCCESS;
			message.obj =userInfoHolder;
			message.sendToTarget();
		}
	}

	/**
	 * Carries one result from a worker thread to mUIHandler in Message.obj.
	 */
	private class ImageBeanHolder {
		Bitmap bitmap;
		ImageView imageView;
		String path;
	}

	/**
	 * 用户头像与个性签名的加载结果
	 */
	private class UserInfoHolder extends ImageBeanHolder
	{
		/** 用户个性签名 */
		private String personalMsgContent;
		private String userid;
		/** 用户个性签名控件 */
		private TextView personalMsgWidget;
	}
	
	/**
	 * Decodes the file through its descriptor with BitmapUtil at the requested size. Any exception
	 * is logged and yields null, and the stream is always closed.
	 */
	public Bitmap processBitmap(String pathName, int requestWidth,int requestHeight)
	{
		Bitmap bitmap = null;
		FileInputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(new File(pathName));
			
			final FileDescriptor fd = inputStream.getFD();
			
			if (fd != null)
			{
				bitmap =BitmapUtil.decodeSampledBitmapFromDescriptor (fd, requestWidth, requestHeight);
			}
		}
		catch (Exception e)
		{
			L.d("ImageLoader", "解码图像发生异常: " + e.getMessage());
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
					inputStream = null;
				}
				catch (IOException e)
				{
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Runs inside mDiskCacheLock, which is reentrant, so clearDiskLruCache can call it while
	 * already holding the lock.
	 */
	public void initDiskCache()
	{
		synchronized (mDiskCacheLock)
		{
			diskCacheDir = DiskCacheUtil.getDiskCacheDir(LZImApplication.getInstance().getApplicationContext(), "thumbs");
			if ((mDiskLruCache == null || mDiskLruCache.isClosed())
					&& null != diskCacheDir)
			{
				if (!diskCacheDir.exists())
				{
					diskCacheDir.mkdirs();
				}
				// The cache is opened only when the directory has more than diskCacheSize bytes of
				// usable space; otherwise mDiskLruCache stays null.
				if (DiskCacheUtil.getUsableSpace(diskCacheDir) > diskCacheSize)
				{
					try
					{
						mDiskLruCache = DiskLruCache.open(diskCacheDir, 1 , 1, diskCacheSize);
					} catch (IOException e)
					{
						diskCacheDir = null;
					}
				}
			}
			// Cleared even if the cache did not open, so waiting readers always wake and then find
			// mDiskLruCache null.
			mDiskCacheStarting = false;
			mDiskCacheLock.notifyAll();
		}
	}
	
	public void addTasks(Runnable run)
	{
		synchronized (mTaskQueueLock)
		{
			mTaskQueue.add(run);
		}
		try 
		{
			// Only the first call can see a null handler; it waits for the permit released once
			// the looper thread has built the handler.
			if ( null ==mPoolThreadHandler) 
				mPoolThreadHandlerSemaphore.acquire();
		} catch (InterruptedException e) 
		{
		}
		mPoolThreadHandler.sendEmptyMessage(POOL_THREAD_HANDLER_EXECUTE_LOADIMAG);
	}
	
	/**
	 * 按mType取出一个任务
	 */
	private Runnable getTask()
	{
		Runnable run = null;	
		synchronized (mTaskQueueLock) 
		{
			if (Type.FIFO.equals(mType))
			{
				run = mTaskQueue.removeFirst();
			}
			else if (Type.LIFO.equals(mType))
			{
				run = mTaskQueue.removeLast();
			}
		}
		return run;
	}
	
	
	public Bitmap getBitmapFromMemLruCache(String key)
	{
		return mLruCache.get(key);
	}
	
	public void addBitmapToMemCache(String key, Bitmap bitmap)
	{
		if (mLruCache != null)
		{
			mLruCache.put(key, bitmap);
		}
	}

	/**
	 * Puts the bitmap in memory only if the key is absent, then writes it to disk only if no entry
	 * exists for the hashed key.
	 */
	public void addBitmapToLruCache(String key,Bitmap bitmap,int requestWidth,int requestHeight) 
	{
		//这里是有生命周期的 ，比如我退出了 整个生命周期为onDestroy，如果我没有cleanMemCache且我在下个生命周期，那么去getBitmapFromMemCache就没有为空
		if (null != bitmap && getBitmapFromMemLruCache(key) == null)
		{
			mLruCache.put(key, bitmap);
		}
		if (bitmap != null) 
		{
			synchronized (mDiskCacheWriteLock)
			{
				if (mDiskLruCache != null)
				{
					// Disk keys are hashed by DiskCacheUtil, so reads must hash the same original
					// key.
					final String diskCacheKey = DiskCacheUtil.hashKeyForDisk(key);
					OutputStream out = null;
					InputStream inputStream = null;
					DiskLruCache.Editor editor = null;
					try 
					{
						DiskLruCache.Snapshot snapShot = mDiskLruCache.get(diskCacheKey);
						if (snapShot==null) 
						{
							editor= mDiskLruCache.edit(diskCacheKey);
									if (editor != null)
									{
										out = editor.newOutputStream(DISK_CACHE_INDEX);
										// Writes with the instance's JPEG format and quality 45,
										// then commits; editor is nulled after commit so the catch
										// block does not abort an entry that was already
										// committed.
										bitmap.compress(compressFormat, compressQuality, out);
										editor.commit();
										editor = null;
										out.close();
									}
						}
						else
						{
							inputStream = snapShot.getInputStream(DISK_CACHE_INDEX);
							inputStream.close();
						}
						
					} 
					catch (Exception e)
					{
						L.d(TAG, "写入磁盘缓存发生异常: " + e);
						// Aborting the failed edit discards the partial entry.
						abortEditQuietly(editor);
					}
					finally {
						try 
						{
							if (out != null)
							{
								out.close();
							}
						} catch (IOException e)
						{
						}
					}
				}
			}
		}
	}

	/**
	 * Ignores a null editor and swallows any exception from abort, so a failure in cleanup cannot
	 * replace the original error.
	 */
	private static void abortEditQuietly(DiskLruCache.Editor editor)
	{
		if (editor == null)
			return;
		try
		{
			editor.abort();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Blocks until initDiskCache has finished, then decodes the stored entry. It returns null if
	 * there is no cache or entry, or if an IOException occurs.
	 */
	public Bitmap getBitmapFromDiskCache(String key)
	{
		final String cacheKey = DiskCacheUtil.hashKeyForDisk(key);
		Bitmap bitmap = null;

		synchronized (mDiskCacheLock)
		{
			// Wait for disk cache to initialize
			while (mDiskCacheStarting)
			{
				try
				{
					mDiskCacheLock.wait();
				}
				catch (InterruptedException e)
				{}
			}
		}
		synchronized (mDiskCacheReadLock)
		{
			if (mDiskLruCache != null)
			{
				InputStream inputStream = null;
				try
				{
					final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(cacheKey);
					if (snapshot != null)
					{
						inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
						if (inputStream != null)
						{
							// Casts the snapshot stream to FileInputStream to get a descriptor for
							// decoding.
							final FileDescriptor fd = ((FileInputStream) inputStream).getFD();

							// Passes Integer.MAX_VALUE for both requested dimensions.
							bitmap = BitmapUtil.decodeSampledBitmapFromDescriptor(fd,
									Integer.MAX_VALUE, Integer.MAX_VALUE);
						}
					}
				}
				catch (IOException e)
				{
				}
				finally
				{
					try
					{
						if (inputStream != null)
						{
							inputStream.close();
						}
					}
					catch (IOException e)
					{}
				}
			}
		}
		return bitmap;

	}
	
	/**
	 * Marks the cache as starting so that readers wait, deletes the cache, and reopens it at once
	 * through initDiskCache on the calling thread.
	 */
	public void clearDiskLruCache()
	{
		synchronized (mDiskCacheLock)
		{
			if (mDiskLruCache != null && !mDiskLruCache.isClosed())
			{
				mDiskCacheStarting = true;
				try
				{
					mDiskLruCache.delete();
				}
				catch (IOException e)
				{}
				mDiskLruCache = null;
				initDiskCache();
			}
		}
	}

	/**
	 * Does nothing when the cache never opened; IOExceptions are ignored.
	 */
	public void flush()
	{
		synchronized (mDiskCacheLock)
		{
			if (mDiskLruCache != null)
			{
				try
				{
					mDiskLruCache.flush();
				}
				catch (IOException e)
				{}
			}
		}
	}

	/**
	 * After closing, mDiskLruCache is null, so reads and writes skip the disk until initDiskCache
	 * or clearDiskLruCache opens it again.
	 */
	public void close()
	{
		synchronized (mDiskCacheLock)
		{
			if (mDiskLruCache != null)
			{
				try
				{
					if (!mDiskLruCache.isClosed())
					{
						mDiskLruCache.close();
						mDiskLruCache=null;
					}
				}
				catch (IOException e)
				{}
			}
		}
	}

	
}
