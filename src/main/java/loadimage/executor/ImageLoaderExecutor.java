/*
 * Thread pool for image loading, with core size, maximum size and keep-alive seconds taken from
 * ImageLoaderExecutorConfig.
 */
package loadimage.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import loadimage.config.ImageLoaderExecutorConfig;

/**
 * 图片加载线程池，大小取自ImageLoaderExecutorConfig
 */
public class ImageLoaderExecutor extends ThreadPoolExecutor {

	public ImageLoaderExecutor() {
		// The queue is unbounded, so tasks beyond the core threads wait in it instead of starting
		// threads up to MAXIMUM_POOL_SIZE.
		super(ImageLoaderExecutorConfig.CORE_POOL_SIZE, ImageLoaderExecutorConfig.MAXIMUM_POOL_SIZE,
				ImageLoaderExecutorConfig.KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}
}
