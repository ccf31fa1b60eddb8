/*
 * Runs one download described by a DownloadEntry and reports its overall status to the UI thread.
 * start() either probes the URL on the executor with a ConnectThread, when the total length is not
 * yet known, or goes straight to launching DownloadThread workers. The threads report back through
 * the listener callbacks implemented here. Each callback records a per-thread status and posts the
 * entry's status to the Handler only once every slot has reached a matching final state. pause()
 * and cancel() set flags and stop the running threads, and the thread callbacks then produce the
 * final report. Most methods synchronize on the task, so calls from the caller and from worker
 * threads don't interleave on the shared arrays and entry.
 */
package loadimage.task;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrobex.im.util.L;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

import loadimage.entry.DownloadEntry;
import loadimage.entry.DownloadEntry.DownloadStatus;
import loadimage.thread.ConnectThread;
import loadimage.thread.ConnectThread.ConnectListener;
import loadimage.thread.DownloadThread;
import loadimage.thread.DownloadThread.DownloadListener;

/***
 * 下载任务类
 */
public class DownloadTask implements ConnectListener, DownloadListener
{
    private static final String TAG = "DownloadTask";

    /**
     * Serves both as input (url, save path, total length, range support) and as the mutable
     * progress record (currentLength, per-thread ranges) that callbacks update.
     */
    private DownloadEntry downLoadEntry;

    /**
     * Every status change reaches the UI only as a Message on this handler, with the entry itself
     * as obj.
     */
    private Handler mMainUIHandler;

    private Executor executor;

    /**
     * Assigned only when start() has to probe the length, so it stays null for a task started with
     * a known length; pause() and cancel() check for that.
     */
    private ConnectThread connectThread;

    /**
     * Indexed by thread id, in parallel with downloadStatuses; both arrays are replaced each time
     * downloading starts.
     */
    private DownloadThread[] downloadThreads;

    private DownloadStatus[] downloadStatuses;

    /**
     * Volatile because isCanceled() and isPaused() read these flags without taking the task's
     * lock.
     */
    private volatile boolean isCanceled;

    private volatile boolean isPaused;

    private int tempDevide;

    private volatile long mLastStmp = 0;

    public DownloadTask(DownloadEntry entry, Handler handler, Executor executor)
    {
        downLoadEntry = entry;
        mMainUIHandler = handler;
        this.executor = executor;
    }

    /***
     * 暂停当前任务
     */
    public synchronized void pause()
    {
        // The flag is set before the connect is cancelled, so the failure that cancellation can
        // trigger in onConnectError is reported as PAUSE rather than ERROR.
        isPaused = true;
        Log.d(TAG, "暂停当前下载任务");

        if (connectThread != null)
        {
            connectThread.cancel();
        }

        if (downloadThreads != null && downloadThreads.length > 0)
        {
            for (int i = 0; i < downloadThreads.length; i++)
            {
                if (downloadThreads[i] != null && downloadThreads[i].isRunning())
                {
                    // A thread is paused only when the server supports ranges, because only then
                    // can it resume from its recorded offset; otherwise it is cancelled.
                    if (downLoadEntry.isSupportRange())
                    {
                        downloadThreads[i].pause();
                    }
                    else
                    {
                        downloadThreads[i].cancel();
                    }
                }
            }
        }
    }

    /***
     * 取消当前下载任务
     * 
     */
    public synchronized void cancel()
    {
        isCanceled = true;
        Log.d(TAG, "取消当前下载任务");
        if (connectThread != null)
        {
            connectThread.cancel();
        }
        if (downloadThreads != null && downloadThreads.length > 0)
        {
            for (int i = 0; i < downloadThreads.length; i++)
            {
                if (downloadThreads[i] != null && downloadThreads[i].isRunning())
                {
                    downloadThreads[i].cancel();
                }
            }
        }
    }

    public boolean isCanceled()
    {
        return isCanceled;
    }

    public boolean isPaused()
    {
        return isPaused;
    }

    public void start()
    {
        // A positive length is treated as already known, so the probe is skipped. A length of zero
        // or less sends a ConnectThread to learn the length and range support, and work continues
        // in onConnected.
        if (downLoadEntry.getTotalLength() > 0)
        {
            startDownload();
        }
        else
        {
            downLoadEntry.setDownloadStatus(DownloadStatus.CONNECTING);
            postDownloadEntryStatus(downLoadEntry, 5);
            connectThread = new ConnectThread(downLoadEntry.getUrl(), this);
            executor.execute(connectThread);
        }
    }

    private void startDownload()
    {
        if (downLoadEntry.isSupportRange())
        {
            startMultDownload();
        }
        else
        {
            startSingleDownload();
        }
    }

    /**
     * The entry is sent by reference, so the UI reads the same object that later callbacks keep
     * mutating.
     */
    private synchronized void postDownloadEntryStatus(DownloadEntry entry, int message)
    {
        Message msg = mMainUIHandler.obtainMessage();
        msg.what = message;
        msg.obj = entry;
        mMainUIHandler.sendMessage(msg);
    }

    @Override
    public synchronized void onConnected(boolean isSupportRange, int totalLength)
    {
        // Both values are stored before startDownload, which reads range support to pick a mode,
        // and the multi-thread path also reads the length.
        downLoadEntry.setIsSupportRange(isSupportRange);
        downLoadEntry.setTotalLength(totalLength);
        startDownload(); // 开始下载
    }

    @Override
    public synchronized void onConnectError(String errorMsg)
    {
        // A pause or a cancel both post code 3, with the entry's status telling them apart; only
        // an unrequested failure becomes ERROR with code 6.
        if (isPaused || isCanceled)
        {
            downLoadEntry.setDownloadStatus(isPaused ? DownloadStatus.PAUSE : DownloadStatus.CANCEL);
            postDownloadEntryStatus(downLoadEntry, 3);
        }
        else
        {
            downLoadEntry.setDownloadStatus(DownloadStatus.ERROR);
            postDownloadEntryStatus(downLoadEntry, 6);
        }
    }

    private synchronized void startMultDownload()
    {
        downLoadEntry.setDownloadStatus(DownloadStatus.DOWNLOADING);
        postDownloadEntryStatus(downLoadEntry, 1);
        // 计算每条线程下载的数据长度
        int block = downLoadEntry.getTotalLength() / 1;

        // ranges maps each thread id to the bytes that thread has already written. It is created
        // with zeros only when missing, so a resumed entry keeps its offsets.
        if (downLoadEntry.ranges == null)
        {
            downLoadEntry.ranges = new HashMap<Integer, Integer>();
            for (int j = 0; j < 1; j++)
            {
                downLoadEntry.ranges.put(j, 0);
            }
        }
        // There is a single slot, so block equals the total length.
        downloadThreads = new DownloadThread[1];
        downloadStatuses = new DownloadStatus[1];
        for (int i = 0; i < 1; i++)
        {
            // With a total of 1000 and ranges {0:400}, startPos = 0*1000+400 = 400 and endPos =
            // 1000. If ranges already holds 1000, then start equals end and the slot completes at
            // once.
            int startPos = i * block + downLoadEntry.ranges.get(i);
            int endPos;
            if (i == 0)
            {
                endPos = downLoadEntry.getTotalLength();
            }
            else
            {
                endPos = (i + 1) * block;
            }
            // A slot whose range is already fully written counts as completed at once and no
            // thread is started for it.
            if (startPos < endPos)
            {
                downloadThreads[i] = new DownloadThread(downLoadEntry.getUrl(), downLoadEntry.getSavePath(), i, startPos,
                        endPos, this);
                downloadStatuses[i] = DownloadStatus.DOWNLOADING;
                executor.execute(downloadThreads[i]);
            }
            else
            {
                onDownloadCompleted(i);
            }
        }
    }

    private synchronized void startSingleDownload()
    {
        downLoadEntry.setDownloadStatus(DownloadStatus.DOWNLOADING);
        postDownloadEntryStatus(downLoadEntry, 1);
        downloadThreads = new DownloadThread[1];
        downloadStatuses = new DownloadStatus[1];
        // Start and end are both 0, and since range support is false, progress updates for this
        // thread skip the ranges map.
        downloadThreads[0] = new DownloadThread(downLoadEntry.getUrl(), downLoadEntry.getSavePath(), 0, 0, 0, this);
        downloadStatuses[0] = DownloadStatus.DOWNLOADING;
        executor.execute(downloadThreads[0]);
    }

    @Override
    public synchronized void onDownloadCompleted(int threadid)
    {
        // downloadStatuses is created before any thread runs, so the skip-ahead call from
        // startMultDownload also finds it non-null.
        if (downloadStatuses != null)
        {
            downloadStatuses[threadid] = DownloadStatus.COMPLETED;
            int length = downloadStatuses.length;
            for (int i = 0; i < length; i++)
            {
                // Any slot that has not completed stops the check, so only the completion that
                // finishes the last slot posts code 4.
                if (downloadStatuses[i] != DownloadStatus.COMPLETED)
                {
                    return;
                }
            }
            downLoadEntry.setDownloadStatus(DownloadStatus.COMPLETED);
            postDownloadEntryStatus(downLoadEntry, 4);
        }
    }

    @Override
    public synchronized void onDownloadPaused(int threadid)
    {
        if (downloadThreads != null)
        {
            downloadStatuses[threadid] = DownloadStatus.PAUSE;
            for (int i = 0; i < downloadStatuses.length; i++)
            {
                // Completed slots count alongside paused ones, so a task whose threads partly
                // finished and partly paused still reports PAUSE.
                if (downloadStatuses[i] != DownloadStatus.PAUSE && downloadStatuses[i] != DownloadStatus.COMPLETED)
                {
                    return;
                }
            }
            downLoadEntry.setDownloadStatus(DownloadStatus.PAUSE);
            postDownloadEntryStatus(downLoadEntry, 3);
        }
    }

    @Override
    public synchronized void onDownloadCancelled(int threadid)
    {
        if (downloadThreads != null)
        {
            downloadStatuses[threadid] = DownloadStatus.CANCEL;
            for (int i = 0; i < downloadStatuses.length; i++)
            {
                if (downloadStatuses[i] != DownloadStatus.CANCEL && downloadStatuses[i] != DownloadStatus.CANCEL)
                {
                    return;
                }
            }
            downLoadEntry.setDownloadStatus(DownloadStatus.CANCEL);
            // The entry is reset and the partial file is deleted before posting, so a later start
            // does not resume from stale bytes.
            downLoadEntry.reset();
            File file = new File(downLoadEntry.getSavePath());
            if (file.exists())
            {
                file.delete();
            }
            postDownloadEntryStatus(downLoadEntry, 3);
        }
    }

    @Override
    public synchronized void onDownloadProgressChanged(int threadid, int processed)
    {
        // processed is a delta: a thread at range 400 reporting 100 moves to 500, and
        // currentLength grows by the same 100.
        downLoadEntry.currentLength += processed;
        if (downLoadEntry.isSupportRange())
        {
            int range = downLoadEntry.ranges.get(threadid) + processed;
            downLoadEntry.ranges.put(threadid, range);
        }
    }

    @Override
    public synchronized void onDownloadError(int threadid, String errorMsg)
    {
        if (downloadThreads != null)
        {
            // Each call asks the first slot that is still active to stop via cancelByError and
            // returns. ERROR is posted only when every slot is completed or errored.
            downloadStatuses[threadid] = DownloadStatus.ERROR;
            for (int i = 0; i < downloadStatuses.length; i++)
            {
                if (downloadStatuses[i] != DownloadStatus.COMPLETED && downloadStatuses[i] != DownloadStatus.ERROR)
                {
                    downloadThreads[i].cancelByError();
                    return;
                }
            }
            L.d(TAG, "文件下载失败，返回Error");
            downLoadEntry.setDownloadStatus(DownloadStatus.ERROR);
            postDownloadEntryStatus(downLoadEntry, 6);
        }
    }
}
