/*
 * Shows the signed-in user's recent conversations and task reminders as a pull-to-refresh list,
 * with a connection status strip in the title bar. Connection callbacks from ImService, a
 * network-status broadcast, IQ callbacks installed on ImService.imSmack and ping results are
 * turned into LZEventBusMessage codes posted on the default EventBus. lzEvent receives those codes
 * on the main thread and updates the strip and MessageListAdapter. Recent rows are reloaded from
 * ChatRecentDB on worker threads. Each reload replaces chatRecentModelsList under
 * chatRecentModelsLock before the main thread hands the list to the adapter. The activity
 * registers with EventBus in onCreate, before anything posts, and unregisters in onDestroy.
 */
package com.obrobex.im.activity.message;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.MainActivity;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.activity.contact.ContactActivity;
import com.obrobex.im.activity.contact.ContactZGroupFragment;
import com.obrobex.im.activity.contact.chat.ChatActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleActivity;
import com.obrobex.im.activity.message.qrcode.ResultActivity;
import com.obrobex.im.activity.oa.OAWebViewActivity;
import com.obrobex.im.adapter.MessageListAdapter;
import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.bean.OrgModel;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.TaskModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.LZIMQRCodeBll;
import com.obrobex.im.bll.PublicGroupBll;
import com.obrobex.im.bll.SoftWareUpdateBll;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZEventBusMessage;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.AppInfoDB;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.db.OrgDB;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IIQForLatelyuserAbatract;
import com.obrobex.im.interfaces.IIQForMixGroupAbatract;
import com.obrobex.im.interfaces.IMessageAbstract;
import com.obrobex.im.interfaces.IPresenceForOnLineUserAbstract;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZStringUtil;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import loadimage.ImageLoader;

/**
 * Row clicks open ChatActivity or MessageTaskRemindListActivity. The title button opens a QR-scan
 * popup or the people picker, and onActivityResult turns their results into chats, web pages or a
 * plain-text result screen.
 */
public class MessageActivity extends ActivitySupport implements View.OnClickListener {

	private static final String TAG = "MessageActivity";
	private static final String TAG_PULLREFRESH = TAG + "_PullRefresh";
	private static final String TAG_QRCODE = TAG + "_QRCODE";
	
	/**
	 * Event codes carried in LZEventBusMessage.what. Every post in this class goes through the
	 * default EventBus and is handled in lzEvent, which switches on these values.
	 */
	private final int HANDLE_RECEIVE_INFO = 1;
	//正在进行异步登录时，或是自动登录时，执行获取数据
	private final int HANDLE_FOR_LOGIN_SUCCESS_ASYN = 3;
	//第一次登录时，回应服务器返回的登录状态
	private final int HANDLE_FOR_LOGIN_SUCCESS_SYNC = 4;
	
	/**
	 * Status codes for a lost connection and for reconnecting; in lzEvent both swap the spinner's
	 * drawable, to the fail icon or back to a loading animation.
	 */
	private final int HANDLE_FOR_XMPP_DISCONNECTED = 5;
	private final int HANDLE_FOR_XMPP_DISCONNEING = 6;
	private final int HANDLE_LOAD_TO_SEARCH = 7;
	private final int HANDLE_REGISTER_LISTENER = 8;
	private final int HANDLE_LOAD_DATA_SUCCESS_ASYN = 9;
	
	/**
	 * Codes for the lately-user upload, for login data that is not finished yet, and for the end
	 * of a pull or login reload.
	 */
	private final int HANDLE_UPLOAD_LATELYUSER_START = 15;
	private final int HANDLE_GET_LATELYUSER_TASK_SUCCESS = 17;
	private final int HANDLE_LOGIN_DATA_FAILED = 18;
	private final int HANDLE_PULL_REFRESH_SUCCESS = 19;

	private ListView msgListView;
	private LZPullToRefreshListView pullToRefreshListView;
	private LinearLayout searchMessageViewForHeader;

	private TextView search_view_text;

	private MessageListAdapter messageListAdapter;
	/**
	 * Current recent-conversation rows. Every reload in this class replaces this reference instead
	 * of mutating the list, and does so inside chatRecentModelsLock. The adapter is always handed
	 * the list while that lock is held.
	 */
	private ArrayList<ChatRecentModel> chatRecentModelsList = new ArrayList<ChatRecentModel>();
	private final Object chatRecentModelsLock = new Object();

	/**
	 * Reused for every chat launch from a row click or a single picked person. Each use overwrites
	 * the same three extras (Chat_Key, dialogID, chatTitleContent), so no value from an earlier
	 * launch is carried over.
	 */
	private Intent loadToChatIntent;
	/**
	 * Borrowed from MainActivity in initChatDataDB and used only by the delete dialog. Background
	 * loads create their own ChatRecentDB instead.
	 */
	private ChatRecentDB chatRecentDB;

	private NetWorkStatusChangeReceiver netWorkStatusChangeReceiver = null;

	public static final int CHOOSE_PEOPLE_RESULT = 1;
	public static final int SCAN_QRCODE_RESULT = 20;

	/**
	 * Kept so that onResume can dismiss a popup that is still showing when the user comes back.
	 */
	private MsgPopupWindow msgPopupWindow = null;

	/**
	 * EventBus calls this on the main thread for each posted LZEventBusMessage, so lzEvent may
	 * touch views. A failed log write is caught so that the event is still handled.
	 */
	public void onEventMainThread(LZEventBusMessage msg) {
		try {
			L.log2File(TAG + ".onEventMainThread.what", String.format("%s", msg.what));
		} catch (Exception e) {
			L.d(TAG, "日志写入失败 " + e.getMessage());
		}
		
		lzEvent(msg);
	}
	
	/**
	 * Switches on msg.what and updates the status strip, the adapter or navigation. Codes with no
	 * case fall to default and are ignored.
	 */
	public void lzEvent(LZEventBusMessage msg){
		switch (msg.what) {
		// Literal 1 is the code that receiveIQForAdd posts, with the newly added mixed group in
		// msg.obj.
		case 1:
			PublicGroupModel mixGroupModel = (PublicGroupModel) msg.obj;
			startChatActivity(mixGroupModel);
			break;
		// Async login finished with login data complete. Shows the "getting" strip, runs the
		// pending version check and reloads rows through beginRefreshListView, which ends in
		// HANDLE_PULL_REFRESH_SUCCESS.
		case HANDLE_FOR_LOGIN_SUCCESS_ASYN:
			nav_progress.setVisibility(View.VISIBLE);
			nav_progresstext.setVisibility(View.VISIBLE);
			SetLanguage();
			if(LZDataManager.isNeedCheckVersion){
				SoftWareUpdateBll softWareUpdateBll = new SoftWareUpdateBll(this, ImService.imSmack);
				softWareUpdateBll.checkLZIMIsNeedUpdateSendIQ();
			}
			nav_progresstext.setText(R.string.message_login_getting);
			beginRefreshListView();
			break;
		// Sync login finished. Hides the strip and rereads the recent rows from the database on
		// the dual-thread executor.
		case HANDLE_FOR_LOGIN_SUCCESS_SYNC:
			nav_progress.setVisibility(View.GONE);
			nav_progresstext.setVisibility(View.GONE);
			SetLanguage();
			nav_progresstext.setText(R.string.message_login_recvdone);
			new GetLatelyuserAsyncTask().executeOnExecutor(LZAsyncTask.DUAL_THREAD_EXECUTOR);
			break;
		case HANDLE_FOR_XMPP_DISCONNECTED:
			nav_progress.setVisibility(View.VISIBLE);
			nav_progresstext.setVisibility(View.VISIBLE);
			// The fail icon takes the current spinner drawable's bounds, so it draws at the same
			// size in place of the animation.
			Drawable d = getResources().getDrawable(R.drawable.message_header_connectfail);
			d.setBounds(nav_progress.getIndeterminateDrawable().getBounds());
			nav_progress.setIndeterminateDrawable(d);
			SetLanguage();
			nav_progresstext.setText(R.string.message_login_connectfail);
			break;
		case HANDLE_FOR_XMPP_DISCONNEING:
			nav_progress.setVisibility(View.VISIBLE);
			nav_progresstext.setVisibility(View.VISIBLE);
			// A loading drawable is set back explicitly because an earlier disconnect may have
			// replaced the spinner with the fail icon.
			Drawable dConnecting = getResources().getDrawable(R.drawable.common_loading3);
			dConnecting.setBounds(nav_progress.getIndeterminateDrawable().getBounds());
			nav_progress.setIndeterminateDrawable(dConnecting);
			SetLanguage();
			nav_progresstext.setText(R.string.message_login_loading);
			break;
		case HANDLE_LOAD_TO_SEARCH:
			// The title bar is hidden before SearchActivity opens with request code 100; onResume
			// makes it visible again.
			nav_TitleView.setVisibility(View.GONE);
			if (nav_TitleView.getVisibility() == View.GONE) {
				Intent intent = new Intent(MessageActivity.this, SearchActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("Key", "messageactivity");
				intent.putExtras(bundle);
				MessageActivity.this.startActivityForResult(intent, 100);
			}
			break;
		case HANDLE_REGISTER_LISTENER:
			registerIQListener();
			break;
		// Posted by refreshListViewWithReceiveMessage after it swapped in pushed rows. The adapter
		// gets the new list and the tab badge is recounted.
		case HANDLE_LOAD_DATA_SUCCESS_ASYN:
			nav_progresstext.setText(R.string.message_login_recvdone);
			nav_progress.setVisibility(View.GONE);
			nav_progresstext.setVisibility(View.GONE);
			SetLanguage();
			// setChatRecentModels, the badge count and notifyDataSetChanged run under the lock, so
			// no worker can swap the list between them.
			synchronized (chatRecentModelsLock) {
				messageListAdapter.setChatRecentModels(chatRecentModelsList);
				MainActivity.mainInstance.setMessageTabBadgeCount();
				messageListAdapter.notifyDataSetChanged();
			}
			break;
		case HANDLE_UPLOAD_LATELYUSER_START:
			uploadLatelyuserStart();
			break;
		case HANDLE_GET_LATELYUSER_TASK_SUCCESS:
			synchronized (chatRecentModelsLock) {
				messageListAdapter.setChatRecentModels(chatRecentModelsList);
				MainActivity.mainInstance.setMessageTabBadgeCount();
				messageListAdapter.notifyDataSetChanged();
			}
			break;
		// Login succeeded but the login data is not finished. The strip stays visible with the
		// "getting" text.
		case HANDLE_LOGIN_DATA_FAILED:
			nav_progress.setVisibility(View.VISIBLE);
			nav_progresstext.setVisibility(View.VISIBLE);
			SetLanguage();
			nav_progresstext.setText(R.string.message_login_getting);
			break;
		case HANDLE_PULL_REFRESH_SUCCESS:
			SetLanguage();
			// Network state 0 means no network, the same test CheckIsConnectedWithServer uses
			// before retrying a login. In that case the strip stays with the fail icon; otherwise
			// it is hidden.
			if(NetUtil.getNetWorkState(this) == 0){
				Drawable dConnectFail = getResources().getDrawable(R.drawable.message_header_connectfail);
				dConnectFail.setBounds(nav_progress.getIndeterminateDrawable().getBounds());
				nav_progress.setIndeterminateDrawable(dConnectFail);
				nav_progresstext.setText(R.string.message_login_connectfail);
			}
			else{
				nav_progresstext.setText(R.string.message_login_recvdone);
				nav_progress.setVisibility(View.GONE);
				nav_progresstext.setVisibility(View.GONE);
			}
			// onPullDownRefreshComplete is reached in both branches, so the pull header collapses
			// whether or not the network is up.
			synchronized (chatRecentModelsLock) {
				messageListAdapter.setChatRecentModels(chatRecentModelsList);
				MainActivity.mainInstance.setMessageTabBadgeCount();
				pullToRefreshListView.onPullDownRefreshComplete();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 上传最近联系人开始
	 */
	private void uploadLatelyuserStart(){
		// Does nothing until the service is bound. The AppInfoDB flag is written before the IQ is
		// sent, so a later upload reply with result true no longer posts
		// HANDLE_UPLOAD_LATELYUSER_START.
		if(imService!=null)
		{
			synchronized (chatRecentModelsLock) {
				//统计信息保存为已经上传
				AppInfoDB appInfoDB = new AppInfoDB(this);
				appInfoDB.addAppInfo(getString(R.string.appinfo_isuploadlatelyuser), "1");
				
				HashMap<String, Object> otherPara = new HashMap<String, Object>();
				otherPara.put("chatRecentModelList", chatRecentModelsList);
				imService.sendLZIQToXmppServer(R.string.iq_lztype_latelyuser, 
						R.string.iq_lztype_latelyuser_proce_savelatelyuser, otherPara);
			}
		}
	}
	
	/**
	 * Reads the current user's recent rows on a worker thread and installs them on the main
	 * thread. Started from onCreate, after a sync login, and when the server reports that the
	 * lately-user list has arrived.
	 */
	private class GetLatelyuserAsyncTask extends LZAsyncTask<Void, Void, ArrayList<ChatRecentModel>>{

		@Override
		protected ArrayList<ChatRecentModel> doInBackground(Void... params) {
			return new ChatRecentDB(getApplicationContext())
			.getChatRecentListWithUserID(getCurrentUserID(), null);
		}

		@Override
		protected void onPostExecute(ArrayList<ChatRecentModel> result) {
			try {
				if(result!=null){
					synchronized (chatRecentModelsLock) {
						chatRecentModelsList = result;
						messageListAdapter.setChatRecentModels(chatRecentModelsList);
						MainActivity.mainInstance.setMessageTabBadgeCount();
						messageListAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				L.d(TAG, "获取最近联系人后刷新消息标签出现异常: " + e.getMessage());
			} finally{
				cancel(true);
			}
		}
		
	}
	
	/**
	 * Applies the stored language choice: 1 selects English and 2 Chinese. Any other value keeps
	 * Chinese and leaves the title and search texts as they are. Updating the Resources
	 * configuration makes later getString and setText(resId) calls resolve in that locale, which
	 * is why lzEvent calls this before each setText.
	 */
	private void SetLanguage(){
 		Locale locale = Locale.CHINESE;
 		switch (getSpUtil().getLZIMLanguage()) {
 		case 1: 
 			locale=Locale.ENGLISH;
 			nav_titleText.setText(getString(R.string.main_message));
 			search_view_text.setText(getString(R.string.public_search));
 			break;
 		case 2: 
 			locale=Locale.CHINESE;
 			nav_titleText.setText(getString(R.string.main_message));
 			search_view_text.setText(getString(R.string.public_search));
 			break;
 		}

 		Configuration config = getResources().getConfiguration();
 		config.locale = locale;
 		getResources().updateConfiguration(config,
 				getResources().getDisplayMetrics());
 	}
	
	/**
	 * Pings the server and maps the answer to status events. With isShowChecking true, the
	 * connecting strip is shown first. With false, which is the onResume check, the connecting
	 * strip is posted only when the server ping fails.
	 */
	private void CheckIsConnectedWithServer(final boolean isShowChecking) {
		if (isShowChecking) {
			LZEventBusMessage message = new LZEventBusMessage();
			message.what = HANDLE_FOR_XMPP_DISCONNEING;
			EventBus.getDefault().post(message);
		}

		isConnectedWithServer(new ConnectWithServerListener() {
			@Override
			public void onAfterReceivePingIQ(String state) {
				L.d(TAG_PULLREFRESH, "下拉刷新返回连接状态");
				// Only these three exact strings are acted on; any other state posts nothing. A
				// network failure posts the disconnected state. A server failure retries the login
				// when a network exists. Success posts HANDLE_FOR_LOGIN_SUCCESS_SYNC only once
				// login data is finished.
				if (state.equals("ping connect net faile")) {
					// 连接网络失败
					LZEventBusMessage msgSync = new LZEventBusMessage();
					msgSync.what = HANDLE_FOR_XMPP_DISCONNECTED;
					EventBus.getDefault().post(msgSync);
					
					L.d(TAG_PULLREFRESH, "网络连接失败");
				} else if (state.equals("ping connect server faile")) {
					// 连接服务器失败
					if(!isShowChecking){
						LZEventBusMessage message = new LZEventBusMessage();
						message.what = HANDLE_FOR_XMPP_DISCONNEING;
						EventBus.getDefault().post(message);
					}else{
						// 清除当前的登录标识
						getSpUtil().setLoginId("");
					}
					// 如果有网络就执行重连
					if (NetUtil.getNetWorkState(MessageActivity.this) != 0) {
						// Retries with the stored login name and password, and forwards
						// isShowChecking as loginAsyncTask's third argument.
						imService.loginAsyncTask(getSpUtil().getUserLoginName(),
								getSpUtil().getUserPassWord(), isShowChecking);
						L.d(TAG_PULLREFRESH, "连接服务器失败，执行异步登录");
					}
				} else if (state.equals("ping success")) {
					// 连接成功，并且数据加载完成
					if(getSpUtil().getGetLoginDataIsFinish()){
						LZEventBusMessage message = new LZEventBusMessage();
						message.what = HANDLE_FOR_LOGIN_SUCCESS_SYNC;
						EventBus.getDefault().post(message);
						L.d(TAG_PULLREFRESH, "连接服务器成功");
					}
				}
			}
		}, false, 5);
	}
	
	/**
	 * Counts refreshes caused by pushed messages; it is used only in the log line of
	 * refreshListViewWithReceiveMessage.
	 */
	int refreshCount = 0;

	@Override
	protected void bindImService() {
		// Bound through the application context with BIND_AUTO_CREATE, so the service is created
		// if it is not running. serviceConnection then receives the binder.
		Intent imServiceIntent = new Intent(this, ImService.class);
		getApplicationContext().bindService(imServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
	}

	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The status callback is unregistered before imService is cleared.
			// uploadLatelyuserStart checks imService for null.
			imService.unRegisterConnectionStatusCallback();
			imService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once bound, this activity receives connection changes through
			// connectionStatusChanged. An unauthenticated service starts an async login with the
			// stored credentials and isShowChecking true.
			imService = ((ImService.ImBinder) service).getService();
			imService.registerConnectionStatusCallback(MessageActivity.this);
			imService.isAuthenticated();
			if(!imService.isAuthenticated()){
				imService.loginAsyncTask(getSpUtil().getUserLoginName(), getSpUtil().getUserPassWord(), true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// EventBus registration comes first, so events posted by the callbacks set up below reach
		// lzEvent. The version check runs only when the XMPP wrapper already exists.
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		setContentView(R.layout.message_main);
		ExitAppliation.getInstance().addActivity(this);
		if(LZDataManager.isNeedCheckVersion && ImService.imSmack != null){
			SoftWareUpdateBll softWareUpdateBll = new SoftWareUpdateBll(this, ImService.imSmack);
			softWareUpdateBll.checkLZIMIsNeedUpdateSendIQ();
		}
		// Fills the org-to-users cache off the main thread; see LoadOrgGroupChildToCaches.
		LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(new LoadOrgGroupChildToCaches());
		// Order matters here. initMessageTitleView runs getNavAreaControl before any nav_* view is
		// used, and initMessageView creates msgListView before initMessageAdapter attaches to it.
		initMessageTitleView();
		initMessageView();
		initChatDataDB();
		initMessageAdapter();

		netWorkStatusChangeReceiver = new NetWorkStatusChangeReceiver();
		// Listens for the app's own network-status action at high priority. The receiver is
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(getString(R.string.action_network_statuschange));
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		registerReceiver(netWorkStatusChangeReceiver, filter);
		
		// First load of recent rows from the database; the adapter starts with the empty list
		// created at the field.
		new GetLatelyuserAsyncTask().executeOnExecutor(LZAsyncTask.DUAL_THREAD_EXECUTOR);
		
		LZImApplication.getInstance().getSpUtil().setIsThisOneHadLoginIn(true);
	}
	
	private void initChatDataDB(){
		chatRecentDB = MainActivity.mainInstance.getMainChatRecentDB();
	}

	@Override
	protected void onResume() {
		// Clears the cross-screen flags and records this tab as the current one before
		// super.onResume().
		LZDataManager.isLoginning = false;
		ContactActivity.isNeedUpdateUserGroup = false;
		ContactZGroupFragment.isModifiedLanguage = false;
		nav_TitleView.setVisibility(View.VISIBLE);
		getSpUtil().setCurrentActiviry(getCurrentActivityName());
		LZImApplication.getInstance().setNowTabString(getCurrentActivityName());
		super.onResume();
		ImageLoader.getInstance().onActivityResume();
		// When isNeedRefreshMsgListView is set, the rows are reread from the database.
		// RefreshMsgAsync and refreshListViewWithReceiveMessage both clear the flag.
		if(LZDataManager.isNeedRefreshMsgListView){
			new RefreshMsgAsync().executeOnExecutor(LZAsyncTask.DUAL_THREAD_EXECUTOR);
		}
		
		// The shared chat text cache is emptied on each return. It is locked on the cache object
		// itself, as refreshListViewWithReceiveMessage also does.
		synchronized (LZImApplication.chatTextCharSequenceCache) {
			LZImApplication.chatTextCharSequenceCache.evictAll();	
		}
		
		SetLanguage();
		
		try {
			// The ping check runs only when no status strip is showing. Any exception from it is
			// swallowed so that onResume continues.
			if(nav_progress.getVisibility()!=View.VISIBLE){
				CheckIsConnectedWithServer(false);
			}
		} catch (Exception e) {
		}

		// Reinstalls the IQ callbacks on each resume, so imSmack's three callback fields point
		// back at this activity.
		registerIQListener();
		
		//第一次登录或是退出后重新登录。
		if(!getSpUtil().getGetLoginDataIsFinish()){
			LZEventBusMessage message = new LZEventBusMessage();
			message.what = HANDLE_LOGIN_DATA_FAILED;
			EventBus.getDefault().post(message);
		}
		
		if (msgPopupWindow != null && msgPopupWindow.isShowing()) {
			msgPopupWindow.dismiss();
		}
		
		// Copies the last known presence of the chat partner, held in
		// LZDataManager.chatUserContactInfoUser*, onto the matching one-to-one row. It iterates a
		// toArray snapshot and updates only rows with msgType "chat" whose dialog maps to that
		// user ID. The adapter is notified once at the end if any row changed.
		boolean isNeedRefreshAdapter = false;
		if(chatRecentModelsList!=null){
			synchronized (chatRecentModelsLock) {
				Object[] messageArray = chatRecentModelsList.toArray();
				ChatRecentModel chatRecentModel;
				for (int i = 0; i < messageArray.length; i++) {
					if(messageArray[i] != null 
							&& messageArray[i] instanceof ChatRecentModel 
							&& "chat".equals(((ChatRecentModel)messageArray[i]).getMsgType())){
						chatRecentModel = (ChatRecentModel) messageArray[i];
						String receiveUseID = LZDataManager.GetReceiveUserIDByDialogID(chatRecentModel.dialogid, getCurrentUserID());
						
						if(!TextUtils.isEmpty(LZDataManager.chatUserContactInfoUserID)
								&& LZDataManager.chatUserContactInfoUserID.equals(receiveUseID)){
							if(!TextUtils.isEmpty(LZDataManager.chatUserContactInfoUserStatus)){
								chatRecentModel.setUserModelOnLineMode(LZDataManager.chatUserContactInfoUserStatus);
								chatRecentModel.setUserModelIsOnLine(LZDataManager.chatUserContactInfoUserIsOnLineBoolean);
								isNeedRefreshAdapter = true;
							}
						}
					}
				}
			}
		}
		
		if(isNeedRefreshAdapter && messageListAdapter!=null){
			messageListAdapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * The search header has null item data, so getItemAtPosition returns null for it and the null
	 * check skips it. Header taps go through onClick instead.
	 */
	private AdapterView.OnItemClickListener msgListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ChatRecentModel chatRecentModel = (ChatRecentModel) msgListView.getItemAtPosition(position);

			if (chatRecentModel != null) {
				// Type 99 marks a conversation row; any other type is a task or reminder entry. A
				// msgType other than chat, lzpublicgroup or groupchat opens nothing.
				if (chatRecentModel.getType() == 99) {
					String msgType = chatRecentModel.getMsgType();
					// 一对一 个人
					if (msgType.equals("chat")) {
						loadToChatIntent.putExtra("Chat_Key", "chat");
						loadToChatIntent.putExtra("dialogID", chatRecentModel.getDialogID());
						loadToChatIntent.putExtra("chatTitleContent",
								chatRecentModel.getTitle());
						startActivity(loadToChatIntent);
					} else if (msgType.equals("lzpublicgroup")) {
						loadToChatIntent.putExtra("Chat_Key", "lzpublicgroup");
						loadToChatIntent.putExtra("dialogID", chatRecentModel.getDialogID());
						loadToChatIntent.putExtra("chatTitleContent",
								chatRecentModel.getTitle());
						startActivity(loadToChatIntent);
					} else if (msgType.equals("groupchat")) {
						loadToChatIntent.putExtra("Chat_Key", "groupchat");
						loadToChatIntent.putExtra("dialogID", chatRecentModel.getDialogID());
						loadToChatIntent.putExtra("chatTitleContent",
								chatRecentModel.getTitle());
						startActivity(loadToChatIntent);
					}
				} else {
					// 待办或提醒事项
					TaskModel taskModel = chatRecentModel.getTaskModel();
					Intent intentForTaskRemind = new Intent(MessageActivity.this, MessageTaskRemindListActivity.class);
					// The task type is passed as a decimal string; for example, type 2 becomes
					// "2".
					intentForTaskRemind.putExtra("Task_Type", new StringBuilder(
							String.valueOf(taskModel.getType())).toString());

					MessageActivity.this.startActivity(intentForTaskRemind);
				}
			}
		}
	};

	/**
	 * If an async login was flagged, shows the strip with "getting" when that login already
	 * finished and "loading" otherwise. It then routes imSmack's status callback here and clears
	 * both flags, so this runs once per flagged login.
	 */
	private void initMessageTitleView() {
		super.getNavAreaControl();
		nav_rightBt.setVisibility(View.VISIBLE);
		nav_titleText.setVisibility(View.VISIBLE);
		nav_titleText.setText(getResources().getString(R.string.main_message));
		if(getSpUtil().getLoginIsAsny()){
			//有异步登录
			nav_progress.setVisibility(View.VISIBLE);
			nav_progresstext.setVisibility(View.VISIBLE);
			if(getSpUtil().getLoginAsnyFinish()){
				//异步登录成功
				nav_progresstext.setText(R.string.message_login_getting);
			}else{
				nav_progresstext.setText(R.string.message_login_loading);
			}
			ImService.imSmack.imConnectionStatusCallback = this;
			getSpUtil().setLoginAsnyFinish(false);
			getSpUtil().setLoginIsAsny(false);
		}
	}

	private void initMessageView() {
		pullToRefreshListView= (LZPullToRefreshListView) findViewById(R.id.message_main_listview);
		msgListView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.setPullRefreshEnabled(true);
		// The search box is added as a list header, so it scrolls with the rows and takes the
		// first list position.
		searchMessageViewForHeader = (LinearLayout) View.inflate(this,
				R.layout.search_view_layout, null);
		search_view_text = (TextView) searchMessageViewForHeader.findViewById(R.id.search_view_text);
		msgListView.addHeaderView(searchMessageViewForHeader);
		searchMessageViewForHeader.scrollTo(0, 0);
		// 初始化事件监听
		nav_rightBt.setOnClickListener(this);
		searchMessageViewForHeader.setOnClickListener(this);
		
		initPullRefreshView();
		
		// Image loading pauses only while flinging. On idle it resumes and the adapter is
		// notified, so the visible rows bind again.
		msgListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// 正常
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					ImageLoader.getInstance().setPauseWork(false);
					if(messageListAdapter!=null){
						messageListAdapter.notifyDataSetChanged();
					}
					break;
				// 移动
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					ImageLoader.getInstance().setPauseWork(false);
					break;
				// 离开
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					ImageLoader.getInstance().setPauseWork(true);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	private void initMessageAdapter() {
		messageListAdapter = new MessageListAdapter(
				getApplicationContext(), chatRecentModelsList);
		msgListView.setAdapter(messageListAdapter);
		msgListView.setOnItemClickListener(msgListViewOnItemClickListener);
		loadToChatIntent = new Intent(this, ChatActivity.class);
		this.msgListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						final ChatRecentModel chatRecentModel = (ChatRecentModel) msgListView
								.getItemAtPosition(position);
						if (chatRecentModel != null) {
							// Only conversation rows (type 99) offer deletion. Returning true
							// consumes the long press for every row, so no item click follows it.
							if (chatRecentModel.getType() != 99) {
								return true;
							}
							final String dialogID = chatRecentModel.getDialogID();

							LZDialog.showAlertDialog(
									MessageActivity.this,
									chatRecentModel.getTitle(),
									new LZDialog.AlertDialogItemClickListener() {
										@Override
										public void confirm(String itemText) {
											// The delete and the reload run on the UI thread
											// inside the lock. The list is reread from the same
											// ChatRecentDB, so the removed dialog disappears and
											// the badge is recounted.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													synchronized (chatRecentModelsLock) {
														chatRecentDB.deleteRecentModel(dialogID);
														chatRecentModelsList = chatRecentDB
																.getChatRecentListWithUserID(getSpUtil().getCurrentUserID(),
																		null);
														messageListAdapter
																.setChatRecentModels(chatRecentModelsList);
														MainActivity.mainInstance.setMessageTabBadgeCount();
													}
												}
											});

										}

										@Override
										public void onDialogDismiss() {

										}
									});
						}
						return true;
					}
				});
	}

	@Override
	protected void registerIQListener() {
		if (ImService.imSmack != null) {
			ImService.imSmack.iMessageInterface = new IMessageAbstract() {
				@Override
				public void receiveMessageToRefresh(String dialogID,boolean isInMessageActivity,
						ArrayList<ChatRecentModel> chatRecentModels) {
					refreshListViewWithReceiveMessage(dialogID, chatRecentModels);
				}
			};
			
			ImService.imSmack.iIQForLatelyuserInterface = new IIQForLatelyuserAbatract() {
				@Override
				public void receiveIQForUpLoadLatelyuser(boolean result) {
					//判断是否已经上传了，没有上传就发送上传指令
					AppInfoDB appInfoDB = new AppInfoDB(MessageActivity.this);
					// Asks for the upload only when the server reports success and this AppInfoDB
					// key has no value yet. uploadLatelyuserStart writes "1" to the key, which
					// makes this a one-time upload.
					String key = getString(R.string.appinfo_isuploadlatelyuser);
					if(result){
						if(TextUtils.isEmpty(appInfoDB.getAppInfoValue(key))){
							LZEventBusMessage message = new LZEventBusMessage();
							message.what = HANDLE_UPLOAD_LATELYUSER_START;
							EventBus.getDefault().post(message);
						}
					}
				}

				@Override
				public void receiveIQForGetLatelyuserList(boolean getLatelyuserResult) {
					if (getLatelyuserResult) {
						L.d("MessageActivity", "收到服务器向客户端返回的最近联系人数据，开始更新消息页签");
						new GetLatelyuserAsyncTask().executeOnExecutor(LZAsyncTask.DUAL_THREAD_EXECUTOR);
					}
				}
			};
			
			ImService.imSmack.iIQForMixGroupInterface = new IIQForMixGroupAbatract() {
				@Override
				public void receiveIQForAdd(PublicGroupModel mixGroupModel) {
					LZEventBusMessage message = new LZEventBusMessage();
					// Code 1 makes lzEvent open the new group in ChatActivity.
					message.what = 1;
					message.obj = mixGroupModel;
					EventBus.getDefault().post(message);
				}
			};
		}
	}

	/**
	 * 收到消息时刷新消息列表
	 * @param dialogID
	 * @param chatRecentModels
	 */
	private void refreshListViewWithReceiveMessage(String dialogID, ArrayList<ChatRecentModel> chatRecentModels) {
		
		//只要有消息更新就清空缓存
		if(!TextUtils.isEmpty(dialogID)){
			// A non-empty dialogID means a message arrived, so the cached chat text sequences are
			// evicted.
			synchronized (LZImApplication.chatTextCharSequenceCache) {
				LZImApplication.chatTextCharSequenceCache.evictAll();	
			}
		}
		
		// A null list keeps the current rows. The event below is still posted, so the adapter is
		// rebound and the badge recounted either way.
		if(chatRecentModels!=null){
			synchronized (chatRecentModelsLock) {
				chatRecentModelsList = chatRecentModels;
			}
		}

		LZEventBusMessage message = new LZEventBusMessage();
		message.what = HANDLE_LOAD_DATA_SUCCESS_ASYN;
		EventBus.getDefault().post(message);
		// The list now reflects pushed rows. The pending-reload flag and LZDataManager's last
		// received dialog and count are therefore reset.
		LZDataManager.isNeedRefreshMsgListView = false;

		refreshCount++;
		LZDataManager.receiveMsgDialogID = "";
		LZDataManager.receiveMsgCount = 0;
		L.d("MessageActivity", "接收到新消息，消息标签更新次数" + refreshCount);
	}
	
	/**
	 * Database reload started by onResume when a reload was requested. The flag is cleared only
	 * after the adapter has received the new list in onPostExecute.
	 */
	private class RefreshMsgAsync extends LZAsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// The database is read outside the lock, so the main thread never waits on it.
			ArrayList<ChatRecentModel> chatRecentModels = new ChatRecentDB(getApplicationContext())
				.getChatRecentListWithUserID(getSpUtil().getCurrentUserID(), null);
			synchronized (chatRecentModelsLock) {
				chatRecentModelsList = chatRecentModels;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				synchronized (chatRecentModelsLock) {
					messageListAdapter.setChatRecentModels(chatRecentModelsList);
					MainActivity.mainInstance.setMessageTabBadgeCount();
					messageListAdapter.notifyDataSetChanged();
					LZDataManager.isNeedRefreshMsgListView = false;
				}
			} catch (Exception e) {
				L.d(TAG, "消息页签刷新异常: " + e.getMessage());
			} finally {
				cancel(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_btn: {
			// With QR scanning enabled, the button opens MsgPopupWindow under the title bar.
			// Otherwise it opens the people picker with an empty preselection, answered in
			// onActivityResult under CHOOSE_PEOPLE_RESULT.
			if(LZImApplication.getInstance().getSpUtil().getOpenScanQrCode()){
				msgPopupWindow = new MsgPopupWindow(MessageActivity.this);
				msgPopupWindow.showPopupWindow(nav_TitleView, 0, 0);
			}else{
				Intent choosePeopleIntent = new Intent(MessageActivity.this, ChoosePeopleActivity.class);
				ArrayList<UserModel> selectedpeople = new ArrayList<UserModel>();
				choosePeopleIntent.putExtra("selectedpeople", selectedpeople);
				startActivityForResult(choosePeopleIntent, CHOOSE_PEOPLE_RESULT);
				overridePendingTransition(R.anim.contact_activity_pust_in,R.anim.contact_activity_pust_out);
			}
			break;
		}
		case R.id.search_view: {
			// Search goes through an event, so lzEvent hides the title bar and starts
			// SearchActivity.
			LZEventBusMessage message = new LZEventBusMessage();
			message.what = HANDLE_LOAD_TO_SEARCH;
			EventBus.getDefault().post(message);
			break;
		}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events are passed on to MainActivity.mainInstance and its result is returned.
		return MainActivity.mainInstance.onKeyDown(keyCode, event);
	}

	@Override
	protected void bindIMServiceFinish() {
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // One picked person opens a one-to-one chat with a dialog ID built from both user IDs.
        // Several people are joined by the current user and matched against existing public groups
        // of type "1".
        if (requestCode == CHOOSE_PEOPLE_RESULT) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                	@SuppressWarnings("unchecked")
					ArrayList<UserModel> checkedUserModelList = (ArrayList<UserModel>) data.getSerializableExtra("checkedUserModelList");
                	// checkedUserModelList must be present in the result data; an empty list does
                	// nothing.
                	int size = checkedUserModelList.size();
                	if(size!=0){
                		if(checkedUserModelList.size()==1){
                    		UserModel userModel = checkedUserModelList.get(0);
        					loadToChatIntent.putExtra("Chat_Key", "chat");
        					loadToChatIntent.putExtra("dialogID", LZDataManager.GetDialogID(userModel.getUserID(), getSpUtil().getCurrentUserID()));
        					loadToChatIntent.putExtra("chatTitleContent", userModel.getShowUserName());
        					startActivity(loadToChatIntent);
                    	}
                    	else{
                    		UserDB userDB = new UserDB(MessageActivity.this);
                    		UserModel userModelCurrentUser = new UserModel();
                    		// The current user is appended, so the member set that is matched or
                    		// created includes this user.
                    		userModelCurrentUser = userDB.getUserModel(getSpUtil().getCurrentUserID());
                    		checkedUserModelList.add(userModelCurrentUser);
                    		
                    		PublicGroupModel resultGroupModel = new PublicGroupBll()
                    		.isNeedCreateMixGroupModel(MessageActivity.this,new PublicGroupDB(MessageActivity.this).getPublicGroupsByType("1", null), 
                    				checkedUserModelList);
                    		
                    		// When no group matches, a group is requested from the server and no
                    		// chat opens here. lzEvent case 1 opens the chat when receiveIQForAdd
                    		// posts the new group.
                    		if(resultGroupModel == null && ImService.imSmack != null){
                        		new PublicGroupBll().createMixGroupModel(checkedUserModelList,ImService.imSmack);
                    		}
                    		else{
                    			startChatActivity(resultGroupModel);
                    		}
                    	}
                	}
                }
            }
        } else if (requestCode == SCAN_QRCODE_RESULT) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// resultStr is a lower-cased copy used only for case-insensitive checks;
					// originalResultStr keeps the text that is finally opened.
					String resultStr = "";
					String url = "";
					boolean resultIsUrl = data.getBooleanExtra("resultIsUrl", false);
					String originalResultStr = data.getStringExtra("originalResultStr");
					if(!TextUtils.isEmpty(originalResultStr)){
						resultStr = originalResultStr.toLowerCase();
						String appID = getString(R.string.app_id);
						String appVersion = new StringBuilder(String.valueOf(new SoftWareUpdateBll(MessageActivity.this).getLZIMCurrentVersionCode())).toString();
						String deviceType = "";
						// Query pairs for the session page, in the form
						// appdevicecode=Android&appdevicetype=...&appid=...&appversion=<version
						// code>.
						String deviceToken = new StringBuilder("appdevicecode=Android&appdevicetype=").append(deviceType)
								.append("&appid=").append(appID)
								.append("&appversion=").append(appVersion)
								.toString();
						if(resultIsUrl){
							//处理二维码返回URL
							boolean trustedHost = LZIMQRCodeBll.isMisSiteUrl(originalResultStr);
							if(trustedHost && resultStr.contains("{tokenid}")){
								// Example: for "a?t={TokenID}", the index is found in the
								// lower-cased copy and subSequence yields "{TokenID}" from the
								// original. Every occurrence of that exact text is then replaced
								// by the login ID.
								int startTokenID = resultStr.indexOf("{tokenid}");
								int endTokenID =  startTokenID + "{tokenid}".length();
								originalResultStr = originalResultStr.replace(originalResultStr.subSequence(startTokenID, endTokenID), getSpUtil().getLoginId());
							}
							
							if(trustedHost && resultStr.contains("{loginid}")){
								// {loginid} is searched in a fresh lower-cased copy because the
								// {tokenid} replacement may have shifted positions. It is also
								// filled with the login ID.
								int startLoginID = originalResultStr.toLowerCase().indexOf("{loginid}");
								int endLoginID =  startLoginID + "{loginid}".length();
								originalResultStr = originalResultStr.replace(originalResultStr.subSequence(startLoginID, endLoginID), getSpUtil().getLoginId());
							}
							
							// The device query goes after '?' when the URL has no query yet and
							// after '&' otherwise. For example, "x/commonsetsession.aspx" becomes
							// "x/commonsetsession.aspx?appdevicecode=Android&...".
							if(trustedHost && resultStr.indexOf("commonsetsession.aspx") > 0){
								if(originalResultStr.indexOf("?") < 0){
									originalResultStr += "?" + deviceToken;
								}
								else{
									originalResultStr += "&" + deviceToken;
								}
							}
							
							Intent qrCodeWebViewActivityIntent = new Intent(MessageActivity.this, OAWebViewActivity.class);
							qrCodeWebViewActivityIntent.putExtra("type", "qrcode");
							qrCodeWebViewActivityIntent.putExtra("url", originalResultStr);
							qrCodeWebViewActivityIntent.putExtra("title", getString(R.string.scan_title_result));
							startActivity(qrCodeWebViewActivityIntent);
						}
						else{
							//处理第三方URL
							if(resultStr.startsWith("lzurl://")){
								url = getString(R.string.oa_url_commonsetsession);
								
								url = LZDataManager.GetMisSiteHost()
										+ url + "?UrlType=1&TokenID="
										+ getSpUtil().getLoginId() + "&TargetUrl="
										+ LZStringUtil.escape(originalResultStr);

								if(url.indexOf("?") < 0){
									url += "?" + deviceToken;
								}
								else{
									url += "&" + deviceToken;
								}

								Intent qrCodeWebViewWithLZUrlIntent = new Intent(MessageActivity.this, OAWebViewActivity.class);
								qrCodeWebViewWithLZUrlIntent.putExtra("type", "qrcode");
								qrCodeWebViewWithLZUrlIntent.putExtra("url", url);
								qrCodeWebViewWithLZUrlIntent.putExtra("title", getString(R.string.scan_title_result));
								startActivity(qrCodeWebViewWithLZUrlIntent);
							}
							//处理非URL结果
							else{
								// Any other scanned text is shown as plain text in ResultActivity.
								Intent resultIntent = new Intent(MessageActivity.this, ResultActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("result", originalResultStr);
								resultIntent.putExtras(bundle);
								startActivity(resultIntent);
							}
						}
					}
				}
			}
		}
    }
	
	/**
	 * mixGroupModel must be non-null; its group ID becomes the dialog ID of a group chat.
	 */
	private void startChatActivity(PublicGroupModel mixGroupModel) {
		Intent intent = new Intent(MessageActivity.this, ChatActivity.class);
		intent.putExtra("Chat_Key", "groupchat");
		intent.putExtra("dialogID", mixGroupModel.getGroupID());
		intent.putExtra("chatTitleContent", mixGroupModel.getGroupName());
		startActivity(intent);
	}
	
	/**
	 * Receives status from ImService, where it is registered in onServiceConnected, and from
	 * imSmack when initMessageTitleView sets it. State 0 with "asyn lgoin success" or "sync lgoin
	 * success" posts the matching success code, or HANDLE_LOGIN_DATA_FAILED while login data is
	 * unfinished. State -1 marks the app disconnected, and state 1 posts reconnecting; any other
	 * state or reason posts nothing.
	 */
	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
		if(connectedState == 0){
			if(reason.equals("asyn lgoin success")){
				L.d(TAG, "异步登录成功");
				LZEventBusMessage message = new LZEventBusMessage();
				if(!getSpUtil().getGetLoginDataIsFinish()){
					message.what = HANDLE_LOGIN_DATA_FAILED;
				}
				else{
					message.what = HANDLE_FOR_LOGIN_SUCCESS_ASYN;
				}
				
				EventBus.getDefault().post(message);
			}
			else if(reason.equals("sync lgoin success")){
				LZEventBusMessage message = new LZEventBusMessage();
				if(!getSpUtil().getGetLoginDataIsFinish()){
					message.what = HANDLE_LOGIN_DATA_FAILED;
				}
				else{
					message.what = HANDLE_FOR_LOGIN_SUCCESS_SYNC;
				}
				
				EventBus.getDefault().post(message);
			}
		}
		else if(connectedState == -1){
			getSpUtil().setAppIsConnectedWithServer(false);
			LZEventBusMessage message = new LZEventBusMessage();
			message.what = HANDLE_FOR_XMPP_DISCONNECTED;
			EventBus.getDefault().post(message);
		}
		else if(connectedState == 1){
			LZEventBusMessage message = new LZEventBusMessage();
			message.what = HANDLE_FOR_XMPP_DISCONNEING;
			EventBus.getDefault().post(message);
		}
	}
	
	/**
	 * 下拉刷新
	 */
	private void initPullRefreshView() {
		// A pull shows the loading strip, installs a presence callback that reloads the list when
		// the online-user reply arrives, starts PullRefreshTimeOut on the service handler and
		// requests online users. Without the handler or the connection,
		// HANDLE_PULL_REFRESH_SUCCESS is posted at once so the pull header still completes.
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				nav_progress.setVisibility(View.VISIBLE);
				nav_progresstext.setVisibility(View.VISIBLE);
				Drawable dConnecting = getResources().getDrawable(R.drawable.common_loading3);
				dConnecting.setBounds(nav_progress.getIndeterminateDrawable().getBounds());
				nav_progress.setIndeterminateDrawable(dConnecting);
				nav_progresstext.setText(R.string.message_login_getting);
		    	
				if (ImService.imSmack != null) {
					ImService.imSmack.iPresenceForOnLineUserInterface = new IPresenceForOnLineUserAbstract() {
						@Override
						public void receiveIQForPullDownRefreshListView(boolean isRefresh) {
							// isGettingOnLineUser is reset before the reload starts.
							isGettingOnLineUser = false;
							beginRefreshListView();
						}
					};
				}
				
				if (ImService.getLZIMServiceHandler() != null && ImService.imSmack != null) {
					ImService.getLZIMServiceHandler().execute(new PullRefreshTimeOut());
					
					ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzlogingdata, 
							R.string.iq_lztype_lzlogingdata_proce_onlineuser,null);
				} else {
					LZEventBusMessage message = new LZEventBusMessage();
					message.what = HANDLE_PULL_REFRESH_SUCCESS;
					EventBus.getDefault().post(message);
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
		});
	}
	
	@Override
	protected void beginRefreshListView() {
		LZDataManager.isPullToRefreshListView = true;
		if (ImService.getLZIMServiceHandler() != null) {
			ImService.getLZIMServiceHandler().execute(new Runnable() {
				@Override
				public void run() {
					ChatRecentDB chatRecentDB = new ChatRecentDB(getApplicationContext());
					ArrayList<ChatRecentModel> chatRecentModels = chatRecentDB.getChatRecentListWithUserID(getSpUtil().getCurrentUserID(), null);
					synchronized (chatRecentModelsLock) {
						chatRecentModelsList = chatRecentModels;
					}
					
					LZEventBusMessage message = new LZEventBusMessage();
					message.what = HANDLE_PULL_REFRESH_SUCCESS;
					EventBus.getDefault().post(message);
				}
			});
		}
	}

	@Override
	protected void onPause() {
		// Drops pending image and task work when the tab is left: image-option handler messages,
		// LZAsyncTask's queue and handler messages, and the adapter's own callbacks. The
		// LZAsyncTask queue and handler are static, so work queued there by other screens is
		// dropped too.
		super.onPause();
		ImageLoader.getInstance().onActivityPause();
		if (LZImApplication.getInstance().getOptionsLocal() != null) {
			LZImApplication.getInstance().getOptionsLocal().getHandler().removeCallbacksAndMessages(null);
		}
		LZAsyncTask.BLOCKING_QUEUE.clear();
		if(LZAsyncTask.sHandler != null){
			LZAsyncTask.sHandler.removeCallbacksAndMessages(null);
		}
		messageListAdapter.removeCallbacksAndMessagesForAdapter();
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate's EventBus and receiver registrations.
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		unregisterReceiver(netWorkStatusChangeReceiver);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Same mapping as connectionStatusChanged, fed by the network-status broadcast. The difference
	 * is that an async login success posts HANDLE_FOR_LOGIN_SUCCESS_ASYN without checking whether
	 * login data is finished. A missing connectedstate extra reads as -10 and matches no branch.
	 */
	private class NetWorkStatusChangeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			int connectedState = intent.getIntExtra("connectedstate", -10);
			String reason = intent.getStringExtra("reason");
			if(connectedState == 0){
				if(reason.equals("asyn lgoin success")){
					L.d(TAG, "网络状态改变--数据加载");
					LZEventBusMessage message = new LZEventBusMessage();
					message.what = HANDLE_FOR_LOGIN_SUCCESS_ASYN;
					EventBus.getDefault().post(message);
				}
				else if(reason.equals("sync lgoin success")){
					LZEventBusMessage message = new LZEventBusMessage();
					if(!getSpUtil().getGetLoginDataIsFinish()){
						message.what = HANDLE_LOGIN_DATA_FAILED;
					}
					else{
						message.what = HANDLE_FOR_LOGIN_SUCCESS_SYNC;
						L.d(TAG, "网络状态改变--数据加载完成");
					}
					EventBus.getDefault().post(message);
				}
			}
			else if(connectedState == -1){
				getSpUtil().setAppIsConnectedWithServer(false);
				LZEventBusMessage message = new LZEventBusMessage();
				message.what = HANDLE_FOR_XMPP_DISCONNECTED;
				EventBus.getDefault().post(message);
			}
			else if(connectedState == 1){
				LZEventBusMessage message = new LZEventBusMessage();
				message.what = HANDLE_FOR_XMPP_DISCONNEING;
				EventBus.getDefault().post(message);
			}
		}
	}
	
	/**
	 * 把所有组织机构的人员关系缓存在内存中
	 */
	private class LoadOrgGroupChildToCaches implements Runnable{

		@Override
		public void run() {
			// Replaces LZImApplication.orgGroupUserList with the orgs read from OrgDB and caches
			// each org's users by org ID. The monitor is the list object held before the
			// reassignment. Any exception ends the load silently, leaving whatever was cached up
			// to that point.
			try {
				synchronized (LZImApplication.orgGroupUserList) {
					OrgDB orgDB = new OrgDB(getApplicationContext());
					LZImApplication.orgGroupUserList = new OrgDB(getApplicationContext())
							.getAllOrgsInfoList(true,null);
					for (OrgModel orgModel : LZImApplication.orgGroupUserList) {
						LZImApplication.getInstance()
								.addOrgGroupChildToCaches(orgModel.getOrgID(), orgDB.getUsersByOrgID(orgModel.getOrgID(),true));
					}
				}
			} catch (Exception e) {

			}
		}
	}
}
