/*
 * Lazily created singleton in front of image downloading. Add, pause, resume and cancel each pack
 * the DownloadEntry into a Message under one bundle key with a numeric what code. That message
 * goes to the pool-thread Handler from DownloadService's singleton, and nothing is sent while that
 * handler is null. Separately, it keeps a lock-guarded in-memory queue of network image entries,
 * taken from the front or back according to mLoadNetWorkImageType. Observer registration and
 * lookup by id are handed to the DownloadChanger singleton.
 */
package loadimage;

import android.content.Context;
import android.os.Message;

import java.util.LinkedList;

import loadimage.entry.DownloadEntry;
import loadimage.notify.DownloadChanger;
import loadimage.notify.DownloadWatcher;
import loadimage.service.DownloadService;

/**
 * volly模式下载管理器
 * 
 */

public class DownloadManager {

    /**
     * Volatile so the double-checked locking in getInstance gives other threads a fully
     * constructed object.
     */
    private static volatile DownloadManager instance = null;

    /**
     * Selects which end of the network image queue getLoadNetWorkImageEntry removes from; DEFAULT
     * behaves the same as FIFO.
     */
    public enum LoadNetWorkImageType{
        FIFO,LIFO,DEFAULT
    }

    /** 用自带的默认策略 **/
    private LoadNetWorkImageType mLoadNetWorkImageType = LoadNetWorkImageType.LIFO;

    private DownloadManager() {
        super();

    }

    /**
     * The first null check skips the lock once an instance exists. The second check, inside the
     * class lock, stops two threads that both saw null from each building one.
     */
    public static DownloadManager getInstance() {
        if (null == instance) {
            synchronized (DownloadManager.class) {
                if (null == instance) {
                    instance = new DownloadManager();
                }
            }
        }
        return (instance);
    }

    /**
     * Reads through DownloadService's singleton, so the result is whatever context that service
     * currently holds.
     */
    public Context getContext(){
        return DownloadService.getInstance().getContext();
    }

    ///////////////////下载任务观察者的相关操作////////////////
    public void addObserver(DownloadWatcher download){
        // Observers are stored by DownloadChanger, not here, so removeObserver must be given the
        // same object that was added.
        DownloadChanger.getInstance().addObserver(download);
    }

    public void removeObserver(DownloadWatcher download){
        DownloadChanger.getInstance().deleteObserver(download);
    }

    ///////////////////加载网络图片加载线程任务列表更新///////////////////////
    private final Object mLoadNetWorkImageTaskQueueLock = new Object();
    /** 加载网络图片加载任务队列 **/
    private LinkedList<DownloadEntry> mLoadNetWorkImageTaskQueue = new LinkedList<DownloadEntry>();

    /**
     * 添加加载网络图片加载的任务
     * @param downloadEntry
     */
    public void addLoadNetWorkImageEntry(DownloadEntry downloadEntry){
        // Null is rejected before taking the lock, so the queue only ever receives real entries.
        if (downloadEntry == null) {
            throw new NullPointerException("download is not null");
        }
        synchronized (mLoadNetWorkImageTaskQueueLock){
            mLoadNetWorkImageTaskQueue.add(downloadEntry);
        }
    }

    /**
     * 根据设置的布局或是先进，先出的顺序来，来更新位图的加载；
     */
    public DownloadEntry getLoadNetWorkImageEntry(){
        // Every access to the queue uses this same lock object. removeFirst and removeLast throw
        // NoSuchElementException on an empty LinkedList, so callers get an exception rather than
        // null there. With LIFO, after adding A, B, C, successive calls return C, then B, then A.
        synchronized (mLoadNetWorkImageTaskQueueLock){
            DownloadEntry result = null;
            switch (mLoadNetWorkImageType){
                case FIFO://先进，先出
                    result = mLoadNetWorkImageTaskQueue.removeFirst();
                    break;
                case LIFO://后进，先出
                    result = mLoadNetWorkImageTaskQueue.removeLast();
                    break;
                case DEFAULT:
                    result = mLoadNetWorkImageTaskQueue.removeFirst();
                    break;
            }
            return  result;
        }
    }

    /**
     * 应用程序添加下载队列的方法；
     */
    public void addToDownloadQueue(DownloadEntry downloadEntry){
        if (downloadEntry == null) {
            throw new NullPointerException("download is not null");
        }
        // If DownloadService has no pool-thread handler yet, no message is sent and the entry is
        // not kept anywhere.
        if(DownloadService.getInstance().getPoolThreadHandler()!=null){
            // The what codes are 1 for add, 2 for pause, 3 for resume and 4 for cancel. The
            // receiving handler can tell these requests apart only by that number.
            Message message = DownloadService.getInstance().getPoolThreadHandler().obtainMessage();
            // The entry travels in the message bundle, so DownloadEntry must be Serializable, and
            // the receiver reads it back under this same key.
            message.getData().putSerializable("key_download_entry",downloadEntry);
            //info为添加下载；
            message.what = 1;
            DownloadService.getInstance().getPoolThreadHandler().sendMessage(message);
        }
    }

    /**
     * 暂停下载
     */
    public void pause(DownloadEntry downloadEntry){
        if(DownloadService.getInstance().getPoolThreadHandler()!=null){
            Message message = DownloadService.getInstance().getPoolThreadHandler().obtainMessage();
            message.getData().putSerializable("key_download_entry",downloadEntry);
            message.what = 2;
            DownloadService.getInstance().getPoolThreadHandler().sendMessage(message);
        }
    }

    /**
     * 继续下载
     */
    public void resume(DownloadEntry downloadEntry){
        if(DownloadService.getInstance().getPoolThreadHandler()!=null){
            Message message = DownloadService.getInstance().getPoolThreadHandler().obtainMessage();
            message.getData().putSerializable("key_download_entry",downloadEntry);
            message.what = 3;
            DownloadService.getInstance().getPoolThreadHandler().sendMessage(message);
        }
    }

    /**
     * 取消下载
     */
    public void cancel(DownloadEntry downloadEntry){
        if(DownloadService.getInstance().getPoolThreadHandler()!=null){
            Message message = DownloadService.getInstance().getPoolThreadHandler().obtainMessage();
            message.getData().putSerializable("key_download_entry",downloadEntry);
            message.what = 4;
            DownloadService.getInstance().getPoolThreadHandler().sendMessage(message);
        }
    }

    /**
     * 暂停全部任务下载
     * @param context
     */
    public void pauseAll(Context context){

    }
    /**
     * 继续全部任务下载
     * @param context
     */
    public void resumeAll(Context context){

    }


    /**
     * 根据下载的id,获取下载的任务；
     * @param downloadId
     * @return
     */
    public DownloadEntry queryDownloadEntryByID(String downloadId){
        // The lookup is handed to DownloadChanger; the local image queue is not searched.
        return DownloadChanger.getInstance().queryDownloadEntryByID(downloadId);
    }
}
