/*
 * Schedules downloads with at most three running at once and a FIFO list of waiting entries.
 * Requests arrive as messages on a dedicated looper thread. Its handler swaps in the entry
 * DownloadChanger already holds for that id, then dispatches on the message code to start, pause,
 * resume, cancel, pause all or resume all. Each DownloadTask gets the cached thread pool and
 * reports to mainUIHandler. Paused or cancelled, completed and error reports free a slot and
 * dequeue the next waiting entry, and every report is forwarded to DownloadChanger's observers.
 */
package loadimage.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obrobex.im.common.LZImApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import loadimage.entry.DownloadEntry;
import loadimage.notify.DownloadChanger;
import loadimage.task.DownloadTask;

public class DownloadService {

	/** 单例模式 **/
	private volatile static DownloadService instance;
	/**
	 * Assigned on mPoolThread after Looper.prepare, so it stays null until that thread has run,
	 * even after the constructor returns.
	 */
	private Handler mPoolThreadHandler;

	public final static int NOTIFY_DOWNLOADING = 1;
	public final static int NOTIFY_UPDATING = 2;
	public final static int NOTIFY_PAUSED_OR_CANCELLED = 3;
	public final static int NOTIFY_COMPLETED = 4;
	public final static int NOTIFY_CONNECTING = 5;
	public final static int NOTIFY_ERROR = 6;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that first calls
	 * getInstance, so reports are handled there.
	 */
	private Handler mainUIHandler = new Handler() {
		// 此处将下载任务的状态消息更新到UI线程。监听该handler中的消息，就可以获得state信息
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			DownloadEntry downloadEntry = (DownloadEntry) msg.obj;

			if (downloadEntry != null) {
				switch (msg.what) {
				// Cases 3 and 4 fall through to 6, so paused or cancelled, completed and error
				// reports all run checkNext; other codes are only forwarded.
				case NOTIFY_PAUSED_OR_CANCELLED:
				case NOTIFY_COMPLETED:
					// 检查是否需要出队下一个任务
				case NOTIFY_ERROR:
					checkNext((DownloadEntry) msg.obj);
					break;
				default:
					break;
				}

				// Runs after checkNext, so observers receive the report after the next waiting
				// entry, if any, has been started.
				DownloadChanger.getInstance().postStatus(mContext,
						downloadEntry);
			}
		}
	};

	private Context mContext;
	// 线程池
	private Executor executor;
	// 下载任务的集合
	private ConcurrentHashMap<String, DownloadTask> downloadingTaskQueue;
	/**
	 * FIFO: addDownloadTask offers at the tail and checkNext polls from the head.
	 */
	private LinkedList<DownloadEntry> waitTingDownloadTaskQueue;

	private Thread mPoolThread = new Thread() {

		@Override
		public void run() {
			Looper.prepare();
			// Created after Looper.prepare, so it binds to this thread's looper and every request
			// is handled one at a time on this thread.
			mPoolThreadHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					DownloadEntry downloadEntry = (DownloadEntry) msg.getData()
							.getSerializable("key_download_entry");
					if (downloadEntry != null) {
						// 使用已被操作过的同ID实体
						if (DownloadChanger.getInstance()
								.containsDownloadEntry(downloadEntry.getId())) {
							// Using the stored instance keeps one object per id, so later status
							// changes land on the object DownloadChanger returns for pause and
							// resume-all.
							downloadEntry = DownloadChanger.getInstance()
									.queryDownloadEntryByID(downloadEntry.getId());
						}
						int action = msg.what;
						doAction(action, downloadEntry);
					}
				}
			};
			Looper.loop();
		}
	};

	/** 单例模式 **/
	public static DownloadService getInstance() {
		if (instance == null) {
			synchronized (DownloadService.class) {
				if (instance == null) {
					instance = new DownloadService();
					return instance;
				}
			}
		}
		return instance;
	}

	/**
	 * Drops waiting entries without changing their status or posting, so observers last saw them
	 * as WAITING.
	 */
	public void onActivityPause() {
		if (waitTingDownloadTaskQueue != null
				&& waitTingDownloadTaskQueue.size() > 0) {
			waitTingDownloadTaskQueue.clear();
		}
	}

	private DownloadService() {
		downloadingTaskQueue = new ConcurrentHashMap<String, DownloadTask>();
		waitTingDownloadTaskQueue = new LinkedList<DownloadEntry>();

		// 使用缓存线程池
		executor = Executors.newCachedThreadPool();
		// The cached pool adds threads on demand; the three-slot check, not the pool, limits how
		// many downloads run at once.
		mContext = LZImApplication.getInstance().getApplicationContext();

		mPoolThread.start();
	}

	public Handler getPoolThreadHandler() {
		return mPoolThreadHandler;
	}

	/**
	 * Senders should wait until this returns true, because getPoolThreadHandler returns null
	 * before then.
	 */
	public boolean checkPoolHandlerInitSuccess() {
		if (mPoolThreadHandler != null) {
			return true;
		}
		return false;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * 執行狀態操作
	 * 
	 * @param action
	 * @param downloadEntry
	 */
	private void doAction(int action, DownloadEntry downloadEntry) {
		// These action codes are separate from the NOTIFY_ codes even where values match: 3 means
		// resume here but paused or cancelled on mainUIHandler.
		switch (action) {
		case 1: // 開始
			addDownloadTask(downloadEntry);
			break;
		case 2: // 暫停
			pauseDownloadTask(downloadEntry);
			break;
		case 3: // 繼續
			resumeDownloadTask(downloadEntry);
			break;
		case 4: // 取消
			cancelDownloadTask(downloadEntry);
			break;
		case 5: // 全部暫停
			pauseAllDownloadTask();
			break;
		case 6: // 全部繼續
			resumeAllDownloadTask();
			break;
		default:
			break;
		}
	}

	/**
	 * 正在下載的任務中，有任務完成或者停止，則丟棄正在下載的任務，並且從等待隊列中進行出隊操作，開始重新下載
	 * 
	 * @param downloadEntry
	 */
	private synchronized void checkNext(DownloadEntry downloadEntry) {
		// With a null entry nothing is removed, but a waiting entry can still be dequeued.
		if (downloadEntry != null) {
			// 從正在下載的任務隊列中，丟棄當前正在進行的狀態改變的任務
			downloadingTaskQueue.remove(downloadEntry.getId());
		}

		// 如果有Item正在等待下載，則進行出隊操作，開始下載
		DownloadEntry newEntry = downloadingTaskQueue.size() < 3 ? waitTingDownloadTaskQueue
				.poll() : null;
		if (newEntry != null) {
			startDownloadTask(newEntry);
		}
	}

	/**
	 * 如果已有3个任务正在下载，则将downloadEntry加入等待队列
	 * <p>
	 * Otherwise start the download right now
	 * 
	 * @param downloadEntry
	 */
	private synchronized void addDownloadTask(DownloadEntry downloadEntry) {
		if (downloadEntry != null) {
			// 如果已有3个任务正在下载，则直接添加downloadEntry到等待队列中
			if (downloadingTaskQueue.size() >= 3) {
				downloadEntry.setDownloadStatus(DownloadEntry.DownloadStatus.WAITING);
				waitTingDownloadTaskQueue.offer(downloadEntry);
				DownloadChanger.getInstance().postStatus(mContext,
						downloadEntry);
			} else {
				startDownloadTask(downloadEntry);
			}
		}
	}

	/**
	 * 开始启动DownloadTask
	 * 
	 * @param downloadEntry
	 */
	private synchronized void startDownloadTask(DownloadEntry downloadEntry) {
		if (downloadEntry != null) {
			DownloadTask downloadTask = new DownloadTask(downloadEntry,
					mainUIHandler, executor);
			downloadTask.start();

			// checkNext is synchronized on this object too, so a report from the new task cannot
			// remove its id before this put has run.
			downloadingTaskQueue.put(downloadEntry.getId(), downloadTask);
		}
	}

	/**
	 * Pause the download
	 * 
	 * @param downloadEntry
	 */
	private synchronized void pauseDownloadTask(DownloadEntry downloadEntry) {

		if (downloadEntry != null) {
			// Removing the task frees its slot at once. The task's later paused report reaches
			// checkNext, which finds nothing to remove and dequeues the next entry only if a slot
			// is free.
			DownloadTask downloadTask = downloadingTaskQueue.remove(downloadEntry
					.getId());
			if (downloadTask != null) {
				downloadTask.pause();
			} else {
				// 如果正在等待的任務中，有該ＩＤ的任務，則刪除掉該等待任務
				waitTingDownloadTaskQueue.remove(downloadEntry);
				downloadEntry.setDownloadStatus(DownloadEntry.DownloadStatus.PAUSE);
				DownloadChanger.getInstance().postStatus(mContext,
						downloadEntry);
			}
		}
	}

	private synchronized void resumeDownloadTask(DownloadEntry downloadEntry) {
		if (downloadEntry != null) {
			// Resume is the same as start: the entry runs if a slot is free and waits otherwise.
			// Progress fields are not reset here.
			addDownloadTask(downloadEntry);
		}
	}

	/**
	 * Cancel the download; a task that is still waiting is removed from the
	 * waiting queue and reported as cancelled right away.
	 * 
	 * @param downloadEntry
	 */
	private synchronized void cancelDownloadTask(DownloadEntry downloadEntry) {
		// 取消正在下载中的任务，就会从启动任务的队列中删除该记录。
		if (downloadEntry != null) {
			DownloadTask downloadTask = downloadingTaskQueue.remove(downloadEntry
					.getId());
			if (downloadTask != null) {
				downloadTask.cancel();
			} else {
				// 如果正在等待的任務中，有該ＩＤ的任務，則刪除掉該等待任務
				waitTingDownloadTaskQueue.remove(downloadEntry);
				// Mirrors the pause path but marks the entry CANCEL; it stays in DownloadChanger's
				// map under its id.
				downloadEntry.setDownloadStatus(DownloadEntry.DownloadStatus.CANCEL);
				DownloadChanger.getInstance().postStatus(mContext,
						downloadEntry);
			}
		}
	}

	private synchronized void pauseAllDownloadTask() {

		Iterator<DownloadEntry> iter = waitTingDownloadTaskQueue.iterator();
		while (iter.hasNext()) {
			// The loop tests the iterator but removes with poll, so it ends when the list is
			// empty. Each entry is marked PAUSE so that resume-all finds it later.
			DownloadEntry downloadEntry = waitTingDownloadTaskQueue.poll();
			downloadEntry.setDownloadStatus(DownloadEntry.DownloadStatus.PAUSE);
			DownloadChanger.getInstance().postStatus(mContext, downloadEntry);
		}

		for (Map.Entry<String, DownloadTask> entryMaps : downloadingTaskQueue
				.entrySet()) {

			DownloadTask downloadTask = entryMaps.getValue();
			// Each running task is asked to pause; its own paused report later reaches checkNext,
			// which finds the map already cleared.
			downloadTask.pause();
		}

		// Clearing the map frees all three slots at once, so new starts are not blocked while the
		// paused tasks wind down.
		downloadingTaskQueue.clear();

	}

	private synchronized void resumeAllDownloadTask() {
		ArrayList<DownloadEntry> resumeAllDownloadEntryArrayQueue = DownloadChanger
				.getInstance().getResumeAllDownloadEntrys();
		if (resumeAllDownloadEntryArrayQueue != null) {
			// Each paused entry goes through addDownloadTask, so the first ones start up to the
			// three-slot limit and the rest are queued as WAITING.
			for (DownloadEntry downloadEntry : resumeAllDownloadEntryArrayQueue) {
				addDownloadTask(downloadEntry);
			}
		}
	}
}
