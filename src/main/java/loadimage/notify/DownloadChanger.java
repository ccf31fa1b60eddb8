/*
 * Broadcasts each DownloadEntry status change to the registered Observers and keeps the latest
 * entry per id, in the order each id was first stored. DownloadService posts here from its
 * handlers and its direct paths. It reads stored entries back so that one object is used per id,
 * and it asks for the paused entries when resuming all. Every method that touches the map is
 * synchronized on the singleton.
 */
package loadimage.notify;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

import loadimage.entry.DownloadEntry;

public class DownloadChanger extends Observable {

	/** 单例模式 **/
	private volatile static DownloadChanger instance;

	public static DownloadChanger getInstance() {
		// Double-checked locking: the volatile field makes a fully built instance visible to other
		// threads, and the local copy means the fast path reads the volatile field once.
		DownloadChanger inst = instance;
		if (inst == null) {
			synchronized (DownloadChanger.class) {
				inst = instance;
				if (inst == null) {
					inst = new DownloadChanger();
					instance = inst;
				}
			}
		}
		return inst;
	}

	// 存储DownloadEntry状态被操作过的集合
	private LinkedHashMap<String, DownloadEntry> operaedEntryQueue;

	private DownloadChanger() {
		operaedEntryQueue = new LinkedHashMap<String, DownloadEntry>();
	}

	public synchronized void postStatus(Context context,
			DownloadEntry downloadEntry) {
		// 将被操作过的Entry放入集合

		if (downloadEntry != null) {
			// Putting an id that is already present replaces the value but keeps that id's
			// original position in the LinkedHashMap.
			operaedEntryQueue.put(downloadEntry.getId(), downloadEntry);
			// Observable skips notifyObservers unless setChanged was called first, so this order
			// is required.
			setChanged();
			notifyObservers(downloadEntry);
		}
	}

	/**
	 * 獲取狀態是DownloadEntry.DownloadStatus.PAUSE的DownloadEntry，沒有則返回null
	 */
	public synchronized ArrayList<DownloadEntry> getResumeAllDownloadEntrys() {
		ArrayList<DownloadEntry> resumeAllDownloadEntryArrayQueue = null;
		// Returns entries in map insertion order, so resume-all restarts paused downloads in the
		// order their ids were first stored.
		for (Map.Entry<String, DownloadEntry> entry : operaedEntryQueue
				.entrySet()) {
			if (entry.getValue().getDownloadStatus() == DownloadEntry.DownloadStatus.PAUSE) {
				if (resumeAllDownloadEntryArrayQueue == null) {
					resumeAllDownloadEntryArrayQueue = new ArrayList<DownloadEntry>();
				}
				resumeAllDownloadEntryArrayQueue.add(entry.getValue());
			}
		}

		return resumeAllDownloadEntryArrayQueue;
	}

	public synchronized DownloadEntry queryDownloadEntryByID(String id) {
		return operaedEntryQueue.get(id);
	}

	public synchronized void addOperatedDownloadEntryMap(String id,
			DownloadEntry downloadEntry) {
		operaedEntryQueue.put(id, downloadEntry);
	}

	public synchronized boolean containsDownloadEntry(String id) {
		return operaedEntryQueue.containsKey(id);
	}
}
