/*
 * Runs doInBackground on an executor and delivers the outcome on the main thread.
 * executeOnExecutor wraps the work in a FutureTask, and its done hook collects the result and
 * posts a runnable through the shared main-looper handler. That runnable calls onCancelled or
 * onPostExecute. The choice rests on the cancelled flag as it stands when the runnable runs, not
 * on the future's state. So a cancel that comes after the work finishes but before the posted
 * runnable runs still gives onCancelled.
 */
package com.obrobex.im.displayingbitmaps.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步任务：doInBackground 在线程池中执行，onPostExecute / onCancelled 通过 sHandler 回到主线程。
 * 线程池、等待队列和 sHandler 都是静态的，所有任务共用。
 */
public abstract class LZAsyncTask<Params, Progress, Result> {

	/**
	 * One counter serves both executors, so thread names are numbered from 1 with no repeats
	 * across the two pools.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "LZAsyncTask #" + mCount.getAndIncrement());
		}
	};

	/** THREAD_POOL_EXECUTOR 中等待执行的任务队列 */
	public static final BlockingQueue<Runnable> BLOCKING_QUEUE = new LinkedBlockingQueue<Runnable>(10);

	/** 多线程并行执行，队列满时丢弃最早等待的任务 */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1,
			TimeUnit.SECONDS, BLOCKING_QUEUE, sThreadFactory,
			new ThreadPoolExecutor.DiscardOldestPolicy());

	/** 两个线程并行执行 */
	public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, sThreadFactory);

	/** 把执行结果送回主线程 */
	public static final Handler sHandler = new Handler(Looper.getMainLooper());

	/**
	 * Volatile, so cancel on another thread sees the future set by the latest execute.
	 */
	private volatile FutureTask<Result> mFuture;
	private final AtomicBoolean mCancelled = new AtomicBoolean();

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	/**
	 * The flag is set before the future is cancelled. If execute has not run yet, this returns
	 * false, and the flag is cleared again when execute runs.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled.set(true);
		FutureTask<Result> future = mFuture;
		return future != null && future.cancel(mayInterruptIfRunning);
	}

	public final LZAsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}

	public final LZAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
			final Params... params) {
		// Clears an earlier cancellation, so a reused instance reports its next result through
		// onPostExecute.
		mCancelled.set(false);
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				// Lowers the priority of the pool thread that runs the work, not of the caller.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				return doInBackground(params);
			}
		}) {
			@Override
			protected void done() {
				// Stays null when the task is cancelled or the wait is interrupted, so onCancelled
				// or onPostExecute gets no result.
				Result result = null;
				try {
					result = get();
				} catch (CancellationException e) {
					// 被取消：结果为空，回到主线程调用 onCancelled
				} catch (InterruptedException e) {
					// 等待结果时被中断：同样作为没有结果处理
				} catch (ExecutionException e) {
					// A failure in doInBackground is rethrown on the worker thread. postResult is
					// then never reached, so neither callback runs.
					throw new RuntimeException("An error occurred while executing doInBackground()",
							e.getCause());
				}
				// Posted even after cancellation; the main-thread runnable decides which callback
				// to call.
				postResult(result);
			}
		};
		exec.execute(mFuture);
		return this;
	}

	private void postResult(final Result result) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the main thread when the runnable runs, so a cancel made after the
				// post still counts.
				if (isCancelled()) {
					onCancelled();
				} else {
					onPostExecute(result);
				}
			}
		});
	}
}
