/*
 * Base activity for chat screens that loads a dialog's messages and keeps them in a ListView
 * adapter. onCreate sets up the database helpers, the current user, an adapter over chatLogList,
 * an unstarted load task, the emoticon keys and the attachment-menu adapter. It also sizes a
 * static download thread pool by network type. onResume posts a refresh message on a private
 * EventBus, and GoEvent rebinds the adapter to chatLogList and scrolls to the end.
 * InitMsgDataAsyncTask fetches a page of records for dialogID, swaps in the list and calls back
 * the registered listener. onDestroy cancels the task, clears handlers and caches, drops
 * references and shuts down the pool this instance created.
 */
package com.obrobex.im.activity.contact.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.adapter.ChatFunctionAdapter;
import com.obrobex.im.adapter.ChatListAdapter;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZEventBusMessage;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.ChatLogDB;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.PublicGroupFriendDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.util.L;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import loadimage.ImageLoader;

/**
 * @Description: 聊天基类
 */
public class ChatBaseActivity extends Activity {
	private static final String TAG = "ChatBaseActivity";
	/**
	 * Message code that onResume posts and GoEvent.lzEvent matches to trigger a list refresh.
	 */
	private final int HANDLE_CHATBASE_REFRESH_CHATLOG = 2;
	protected int chatPageCount;// 分页总数
	protected ListView chatListView;// 消息ListView;
	protected ChatListAdapter chatAdapter;// 消息ListView的Adapter

	protected ChatLogDB chatLogDB;
	protected ChatRecentDB chatRecentDB;
	protected PublicGroupDB publicGroupDB;
	protected PublicGroupFriendDB publicGroupFriendDB;

	/**
	 * onPostExecute replaces this reference with the loaded list, and recycleMemory clears it and
	 * sets it to null.
	 */
	protected LinkedList<ChatLogModel> chatLogList = new LinkedList<ChatLogModel>();// 聊天记录列表
	/**
	 * Size of the most recently loaded list; it is only updated when a load returns a non-null
	 * list.
	 */
	protected int chatItems = 0;
	protected String currentUserID = null;
	protected String dialogID;// 对话框ID，这个是动态变化的
	protected ArrayList<String> keys;// 表情图片

	protected ChatFunctionAdapter chatFunctionAdapter;

	/**
	 * A private instance rather than the shared default bus, so only goEvent, registered in
	 * onCreate, receives what this activity posts.
	 */
	private EventBus eventBus = new EventBus();
	private GoEvent goEvent = new GoEvent();
	protected InitMsgDataAsyncTask initMsgDataAsyncTask;
	private InitMsgDataListener initMsgDataListener;
	/**
	 * Static, so every chat screen shares it, and each onCreate replaces it with a new pool;
	 * ownDownloadExecutorService remembers the pool this instance made.
	 */
	protected static ExecutorService downloadExecutorService;
	private ExecutorService ownDownloadExecutorService;
	protected int screenWidth;
	protected int screenHeight;

	protected class GoEvent {
		/**
		 * EventBus delivers onEventMainThread on the main thread; posting from onResume, already
		 * on that thread, delivers it directly.
		 */
		public void onEventMainThread(LZEventBusMessage message) {
			L.log2File("ChatBaseActivity.onEventMainThread.what", String.format("%s", message.what));
			lzEvent(message);
		}

		public void lzEvent(LZEventBusMessage message) {
			switch (message.what) {
			case HANDLE_CHATBASE_REFRESH_CHATLOG:
				// Hands the adapter the current list reference, which onPostExecute may have
				// replaced since the adapter was built in onCreate.
				chatAdapter.setChatLogModels(chatLogList);
				if (chatListView != null) {
					// Moves to the last row, for example position 14 after a full 15-record load.
					chatListView.setSelection(chatLogList.size() - 1);
				}
				chatAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the static BLOCKING_QUEUE of LZAsyncTask before this screen creates its own task.
		LZAsyncTask.BLOCKING_QUEUE.clear();
		eventBus.register(goEvent);
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active; initThreadCount treats null
		// as the not-connected case.
		NetworkInfo info = cm.getActiveNetworkInfo();
		initThreadCount(info);
		// Kept because a later chat screen's onCreate may overwrite the static field;
		// recycleMemory shuts down only this pool.
		ownDownloadExecutorService = downloadExecutorService;
		chatLogDB = new ChatLogDB(getApplicationContext());
		chatRecentDB = new ChatRecentDB(getApplicationContext());
		publicGroupDB = new PublicGroupDB(getApplicationContext());
		publicGroupFriendDB = new PublicGroupFriendDB(getApplicationContext());
		currentUserID = LZImApplication.getInstance().getSpUtil().getCurrentUserID();
		chatAdapter = new ChatListAdapter(chatLogList, LZImApplication.getInstance().getSpUtil());
		// Only constructed here and not executed.
		initMsgDataAsyncTask = new InitMsgDataAsyncTask("defaultload");
		initChatFaceMapKeysData();
		initChatFunctionData();
	}

	public void initChatFunctionData() {
		// Only language codes 1 and 2 are handled; for any other value the configuration is left
		// unchanged and chatFunctionAdapter is not assigned.
		Locale locale = Locale.CHINESE;
		switch (LZImApplication.getInstance().getSpUtil().getLZIMLanguage()) {
		case 2:
			locale = Locale.CHINESE;
			Configuration config1 = getResources().getConfiguration();
			// 强制修改语言全部为中文
			config1.locale = locale;
			// The configuration is updated before the getString calls, so the three menu labels
			// resolve in the forced language.
			getResources().updateConfiguration(config1, getResources().getDisplayMetrics());
			String[] demoData1 = { getString(R.string.public_fileType_photo), getString(R.string.public_camera), getString(R.string.public_file) };
			chatFunctionAdapter = new ChatFunctionAdapter(demoData1);
			break;
		case 1:
			locale = Locale.ENGLISH;
			Configuration config2 = getResources().getConfiguration();
			// 强制修改语言全部为英语
			config2.locale = locale;
			getResources().updateConfiguration(config2, getResources().getDisplayMetrics());
			String[] demoData2 = { getString(R.string.public_fileType_photo), getString(R.string.public_camera), getString(R.string.public_file) };
			chatFunctionAdapter = new ChatFunctionAdapter(demoData2);
			break;
		}

		L.d(TAG, "\u521d\u59cb\u5316ChatFunctionAdapter");
	}

	/**
	 * initThreadCount:根据网络情况变更线程池大小
	 */
	private synchronized void initThreadCount(NetworkInfo info) {
		// Pool sizes: Wi-Fi or WiMAX 2, 3G subtypes 2, GPRS or EDGE 1, and 4 for any other mobile
		// subtype, any other network type, or no connection.
		if (info != null && info.isConnectedOrConnecting()) {
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_WIMAX:
				downloadExecutorService = Executors.newFixedThreadPool(2);
				L.d(TAG, "\u5f53\u524d\u8bbe\u5907\u7f51\u7edc\u7c7b\u578b\u4e3aWIFI");
				break;
			case ConnectivityManager.TYPE_MOBILE:
				// For example, a mobile connection with subtype EDGE matches the 2G case and gets
				// a single-thread pool.
				switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					L.d(TAG, "\u5f53\u524d\u8bbe\u5907\u7f51\u7edc\u7c7b\u578b\u4e3a3G");
					downloadExecutorService = Executors.newFixedThreadPool(2);
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
					L.d(TAG, "\u5f53\u524d\u8bbe\u5907\u7f51\u7edc\u7c7b\u578b\u4e3a2G");
					downloadExecutorService = Executors.newFixedThreadPool(1);
					break;
				default:
					L.d(TAG, "\u5f53\u524d\u8bbe\u5907\u7f51\u7edc\u7c7b\u578b\u672a\u77e5");
					downloadExecutorService = Executors.newFixedThreadPool(4);
					break;
				}
				break;
			default:
				L.d(TAG, "\u5f53\u524d\u8bbe\u5907\u7f51\u7edc\u7c7b\u578b\u672a\u77e5");
				downloadExecutorService = Executors.newFixedThreadPool(4);
				break;
			}
		} else {
			downloadExecutorService = Executors.newFixedThreadPool(4);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onActivityPause in onPause.
		ImageLoader.getInstance().onActivityResume();
		LZEventBusMessage message = new LZEventBusMessage();
		message.what = HANDLE_CHATBASE_REFRESH_CHATLOG;
		// Sent on every resume, so the list is rebound to whatever chatLogList holds when the
		// screen comes back.
		eventBus.post(message);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Both start methods apply the same right-to-left slide transition.
		overridePendingTransition(R.anim.in_right, R.anim.out_left);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.in_right, R.anim.out_left);
	}

	private void initChatFaceMapKeysData() {
		// Copied into a list for index access; the order is whatever the map's key set iterates
		// in.
		Set<String> mFaceMapKeys = LZImApplication.mFaceMap.keySet();
		keys = new ArrayList<String>();
		keys.addAll(mFaceMapKeys);
	}

	/**
	 * Synchronized on the activity, the same monitor recycleMemory holds while it nulls the list
	 * and databases.
	 */
	public synchronized void setChatDialogId(String id) {
		this.dialogID = id;
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().onActivityPause();
	}

	@Override
	protected void onDestroy() {
		// Cleanup runs before super.onDestroy.
		recycleMemory();
		super.onDestroy();
	}

	private void recycleMemory() {
		// Drops pending callbacks on the handlers of both display options so none run after this
		// screen is gone.
		if (LZImApplication.getInstance().getOptionsLocal() != null) {
			LZImApplication.getInstance().getOptionsLocal().getHandler().removeCallbacksAndMessages(null);
		}
		if (LZImApplication.getInstance().getOptionChatImage() != null) {
			LZImApplication.getInstance().getOptionChatImage().getHandler().removeCallbacksAndMessages(null);
		}

		if (initMsgDataAsyncTask != null) {
			// Cancels the load with interrupt allowed and drops the reference, so it is not
			// cancelled twice.
			initMsgDataAsyncTask.cancel(true);
			initMsgDataAsyncTask = null;
		}
		// The cached text for this dialog is keyed by dialogID.
		LZImApplication.chatTextCharSequenceCache.remove(dialogID);

		if (LZAsyncTask.sHandler != null) {
			LZAsyncTask.sHandler.removeCallbacksAndMessages(null);
		}

		LZImApplication.chatFaceCache.evictAll();
		synchronized (this) {
			if (initMsgDataListener != null) {
				initMsgDataListener = null;
			}
			chatLogList.clear();
			chatLogList = null;
			chatLogDB = null;
			chatRecentDB = null;
			publicGroupDB = null;
			publicGroupFriendDB = null;
		}
		chatAdapter = null;
		// Unregistered before the bus and subscriber are set to null.
		eventBus.unregister(goEvent);
		eventBus = null;
		goEvent = null;
		if (ownDownloadExecutorService != null) {
			// shutdown lets tasks already submitted finish but accepts no new ones. Only the pool
			// this screen created is shut down.
			ownDownloadExecutorService.shutdown();
			// The static field is cleared only while it still points at this pool; a pool made by
			// a newer chat screen is left in place.
			if (downloadExecutorService == ownDownloadExecutorService) {
				downloadExecutorService = null;
			}
			ownDownloadExecutorService = null;
		}
		// Resets the static receive state kept in LZDataManager.
		LZDataManager.receiveMsgDialogID = "";
		LZDataManager.receiveMsgCount = 0;
		if (LZDataManager.isRecycleGC) {
			// When isRecycleGC is set, a garbage collection request is queued on the service's
			// handler.
			ImService.getLZIMServiceHandler().execute(new Runnable() {
				@Override
				public void run() {
					System.gc();
				}
			});
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	public void setInitMsgDataListener(InitMsgDataListener initMsgDataListener) {
		this.initMsgDataListener = initMsgDataListener;
	}

	/**
	 * Loads the first page of the dialog's records off the main thread; mLoadType chooses which
	 * listener callback runs afterward.
	 */
	public class InitMsgDataAsyncTask extends LZAsyncTask<Void, Void, Void> {
		private String mLoadType;
		private LinkedList<ChatLogModel> loadedChatLogList;

		public InitMsgDataAsyncTask(String loadType) {
			super();
			this.mLoadType = loadType;
		}

		public void setLoadType(String loadType) {
			this.mLoadType = loadType;
		}

		public String getLoadType() {
			return mLoadType;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Uses its own database instance, separate from the chatLogDB field that recycleMemory
			// sets to null.
			ChatLogDB dialogMessageDB = new ChatLogDB(getApplicationContext());
			// Loads at most 15 records from offset 0 for the current dialogID. onPostExecute
			// replaces the list reference on the main thread, and chatItems keeps its size.
			loadedChatLogList = dialogMessageDB.getChatLogsList(dialogID, 0, 15);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (loadedChatLogList != null) {
					chatLogList = loadedChatLogList;
					// A null result leaves both chatLogList and chatItems unchanged.
					chatItems = chatLogList.size();
				}
				if (initMsgDataListener != null) {
					// Any load type other than these two strings calls neither callback.
					if ("defaultload".equals(mLoadType)) {
						initMsgDataListener.resultInitMsgBoolean(true);
					} else if ("downloadchatlogbytime".equals(mLoadType)) {
						initMsgDataListener.resultDownloadChatLogByTimeSuccess(true);
					}
				}
			} catch (Exception e) {
				// An exception thrown by a listener callback is caught and logged here.
				L.d(TAG, "\u5411\u804a\u5929\u7a97\u53e3\u56de\u8c03\u53d1\u751f\u5f02\u5e38: " + e.getMessage());
			} finally {
				// Runs whether or not a callback threw.
				cancel(true);
			}
		}
	}

	public interface InitMsgDataListener {
		void resultInitMsgBoolean(boolean result);

		void resultDownloadChatLogByTimeSuccess(boolean result);
	}
}
