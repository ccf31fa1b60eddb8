/*
 * Runs the instant-messaging connection as a sticky Android service that logs in over XMPP through
 * the shared ImSmack instance, tracks the connection state and reports it to one registered
 * callback and by broadcast. A failed connection schedules a reconnect alarm with a back-off that
 * doubles, and network-change events from ImBroadcastReceiver can trigger a fresh login. Incoming
 * messages and tasks become status-bar notifications when another app is in front. Sound and
 * vibration are rate-limited through flags in LZDataManager, which a runnable on a background
 * handler resets after a delay. Activities reach the service through ImBinder, and send messages
 * and IQs through it to ImSmack.
 */
package com.obrobex.im.a.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;

import com.obrobex.im.R;
import com.obrobex.im.a.receiver.ImBroadcastReceiver;
import com.obrobex.im.activity.contact.chat.ChatActivity;
import com.obrobex.im.activity.message.MessageTaskRemindShowActivity;
import com.obrobex.im.bean.ChatLogModel;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.TaskModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.ImSmack;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.interfaces.IMConnectionStatusCallback;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.util.NetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The service is its own network listener: onNetChange is called because onCreate adds the
 * instance to ImBroadcastReceiver.mListeners, and onDestroy removes it again.
 */
@SuppressWarnings("deprecation")
public class ImService extends IMBaseService implements ImBroadcastReceiver.EventHandler {

	private static final String  TAG   ="ImService";

	
	
	private static final String TAG_LZIMServiceHandler = "LZIMServiceHandler";
	
	/**
	 * Static and reassigned from ImSmack.getInstance() wherever it is found null, so every entry
	 * point below can use it even before onCreate has run.
	 */
	public static ImSmack imSmack;
	
	private IMConnectionStatusCallback imConnectionStatusCallback;
	
	
	/**
	 * Set in onCreate and read by LZIMServiceHold when the background handler is first built.
	 */
	private static Context mContext;
	
	//xmpp连接状态
	public int imConnectedState =-1;
	
	private ImBinder imBinder =new ImBinder();

	/********************消息提示相关********************/
	private SoundPool 					mMsgSoundPool;
	/**
	 * Maps a sound choice (the keys 1 to 3 loaded in initMsgNotification) to the sample id that
	 * SoundPool returned; the run method looks up the user's stored choice here.
	 */
	private Map <Integer,Integer> 		mMsgSoundIds;
	private AudioManager 				mMsgAudioManager;
	private Vibrator 					mMsgVibrator;
	/**
	 * A single reused instance; useMsgNotificationSound updates its volume before each run, so
	 * overlapping calls share the last volume set.
	 */
	private MsgNotificationRunnable 	msgNotificationRunnable;
	
	
	private NotificationManager notificationManager;
	private	ActivityManager mActivityManager;
	
	
	//自动连接相关对象
	private Intent imAlarmIntent =null;
	/**
	 * Built with FLAG_UPDATE_CURRENT on the auto-reconnect action, so each AlarmManager.set call
	 * replaces the pending reconnect rather than adding a second one, and cancel clears it.
	 */
	private PendingIntent imPAlarmIntent;
	private BroadcastReceiver imAlarmReceiver =new ReconnectAlarmReceiver();
	
	
	private static final int CONNECTION_SUCCESS=1;
	/**
	 * In seconds: the first reconnect delay, and the value imReconnectTimeout returns to after a
	 * successful login. RECONNECT_MAXIMUM is the ceiling, also in seconds (600).
	 */
	private static final int RECONNECT_AFTER=5;
	private static final int RECONNECT_MAXIMUM=10*60;
	private static final int HANDLE_CLEAN_CHAT_DIALOGID=2;

	/**
	 * Next reconnect delay in seconds, doubled by connectionFailed each time an alarm is
	 * scheduled.
	 */
	public int imReconnectTimeout =RECONNECT_AFTER ;
	

	
	
	/**
	 * Created in a field initializer without a looper, so it binds to the thread that constructs
	 * the service (the main thread); the post* methods use it to move state changes onto that
	 * thread.
	 */
	private Handler imHandler =new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case HANDLE_CLEAN_CHAT_DIALOGID: {
				// The dialog id is cleared on the background handler 500 ms after the message
				// arrives, which is about half a second after the sound-suppression window ends.
				getLZIMServiceHandler().executeDelayed(new Runnable() {
					
					@Override
					public void run() {
						LZDataManager.currentDialogID = "";
					}
				},500L);
			}
				break;
	
			default:
				break;
			}

		}
	};
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mContext =this;
		
		// Registering the packet listeners is done in onStartCommand, not here; onCreate only
		// fetches the shared instance.
		imSmack = ImSmack.getInstance();
	    notificationManager  = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    
	  
		
		//初始化消息提示 和任务提示属性
		 initMsgNotification();

		 // Adding this instance makes network changes reach onNetChange; onDestroy removes it.
		 ImBroadcastReceiver.mListeners.add(this);
		 
		 mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

		// 自动重连初始化相关定时器信息
		imAlarmIntent = new Intent(this.getString(R.string.action_auto_recontect));
		// Request code 0 with the same action on every call yields the same PendingIntent, which
		// lets both schedule and cancel in connectionFailed and onDestroy refer to it.
		imPAlarmIntent = PendingIntent.getBroadcast(this, 0, imAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The receiver has to be registered before any alarm can fire; onDestroy unregisters it
		// after cancelling the alarm.
		registerReceiver(imAlarmReceiver, new IntentFilter(this.getString(R.string.action_auto_recontect)));//注册自动重连广播接收器
		L.d(TAG, "onCreate");
	}
	
	@Override
	 public void onStart(Intent intent, int startId) {
	  super.onStart(intent, startId);
	  L.d(TAG, "ImService--->onStart");
	 }
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start caused by the boot broadcast logs in again with the saved credentials, and only
		// when a login name is stored; other starts skip this step.
		if (intent!=null&&intent.getAction()!=null&&TextUtils.equals(intent.getAction(), getString(R.string.action_boot_completed))) {

			final LZSharePreferenceUtil lZSharePreferenceUtil = LZImApplication.getInstance().getSpUtil();
			final String account = lZSharePreferenceUtil.getUserLoginName();
			final String password = lZSharePreferenceUtil.getUserPassWord();
			
			
			if (!TextUtils.isEmpty(account))
				loginAsyncTask(account, password,true);
		}
		
		
		// On a START_STICKY restart the intent may be null and the static instance may have been
		// lost, so it is fetched again before listeners are registered.
		if (imSmack == null) {
			imSmack = ImSmack.getInstance();
		}
		/********************监听消息数据（添加数据包监听）********************/
		imSmack.registerAllListener();
		L.d(TAG, "服务onStart，注册数据包监听器....");
		
		L.d(TAG, "onStartCommand");
		// START_STICKY asks the system to recreate the service after it is killed, which is why
		// onStartCommand checks for a null intent.
		return Service.START_STICKY;
	}
	
	
	
	/**
	 * Plays the chosen sound, vibrates, or does both, based on two user preferences, and then
	 * holds LZDataManager.isUseSound false for msgNotificationDelayMillis so that messages
	 * arriving during that window stay silent.
	 */
	private class MsgNotificationRunnable implements Runnable{
		private float mVolume;
		
		public MsgNotificationRunnable(float volume){
			this.mVolume =volume;
		}
		
		public void setMsgNotificationVolume(float volume){
			this.mVolume =volume;
		}
		
		
		@Override
		public void run() {
			final LZSharePreferenceUtil lzSharePreferenceUtil =getSpUtil();
			boolean msgNotificationIsOpenSound =lzSharePreferenceUtil.getMsgNotificationIsOpenSound();
			boolean msgNotificationIsOpenShake =lzSharePreferenceUtil.getMsgNotificationIsOpenShake();
			
			//执行震动和声音提示都有
			if (msgNotificationIsOpenSound&&msgNotificationIsOpenShake) {
				// With both options on, the vibration pattern is started before and again after
				// the sound is played.
				mMsgVibrator.vibrate(LZDataManager.MSG_VIBRATOR_ARRAY, -1);
				L.d(TAG, "将消息提示音量设置为: "+mVolume);
				mMsgSoundPool.play(mMsgSoundIds.get(lzSharePreferenceUtil.getMsgNotificationSoundName()),
						mVolume, mVolume, 0, 0, 1.0f);
				mMsgVibrator.vibrate(LZDataManager.MSG_VIBRATOR_ARRAY, -1);
			}
			
			
			//执行声音提示
			if (msgNotificationIsOpenSound&&!msgNotificationIsOpenShake) {
				L.d(TAG, "将消息提示音量设置为: "+mVolume);
				mMsgSoundPool.play(mMsgSoundIds.get(lzSharePreferenceUtil.getMsgNotificationSoundName()),
						mVolume, mVolume, 0, 0, 1.0f);
			}
			
			
			//执行震动
			if (!msgNotificationIsOpenSound&&msgNotificationIsOpenShake) {
				mMsgVibrator.vibrate(LZDataManager.MSG_VIBRATOR_ARRAY, -1);
			}
			
			//延时提示消息
			LZDataManager.isUseSound = false;
			
			// Nothing resets isUseSound except the delayed runnable below, so new-message sounds
			// stay off until it runs.
			L.d(TAG, "执行消息通知");
			
			
			// The delay argument is read now, so it uses the 3000 or 5000 ms that the receive
			// method set just before; the reset to 1000 inside applies only to later calls.
			ImService.getLZIMServiceHandler().executeDelayed(new Runnable() {
				
				
				@Override
				public void run() {
					LZDataManager.isUseSound = true;
					LZDataManager.msgNotificationDelayMillis = 1000L;
					LZDataManager.msgCount = 0;
					
					
					// The cleanup of currentDialogID is handed to imHandler, which then sends it
					// back to this handler with a further 500 ms delay.
					Message message =new Message();
					message.what =HANDLE_CLEAN_CHAT_DIALOGID;
					imHandler.sendMessage(message);
				}
			}, LZDataManager.msgNotificationDelayMillis);
		}
	}
	
	
	//Handler...........................................................
	//..................................................................
	//..................................................................

	public static class LZIMServiceHandler extends Handler{
		
		/**
		 * Only the looper is used; the context parameter is accepted and not stored.
		 */
		LZIMServiceHandler(Context mContext,Looper looper){
			super(looper);
			L.d(TAG_LZIMServiceHandler, "LZIMServiceHandler被创建");
		}
		
		
		public void executeMessage(){
			
		}
		
		
		/**
		 * Wraps the runnable as msg.obj with what = 0; handleMessage runs anything whose obj is a
		 * Runnable and ignores every other message.
		 */
		public void execute(Runnable runnable){
			Message msg =Message.obtain(this, 0, runnable);				
			sendMessage(msg);				
		}
		
		
		/**
		 * The delay is in milliseconds, relative to now, as in sendMessageDelayed.
		 */
		public void executeDelayed(Runnable runnable,long time){
			Message msg =Message.obtain(this, 0, runnable);		
			sendMessageDelayed(msg, time);
		}
		
		
		@Override
		public void handleMessage(Message msg) {
			// An exception from a runnable is caught and discarded, so one failing task does not
			// stop the loop that later messages need.
			if (msg.obj instanceof Runnable) {
				try {
					Runnable runnable = (Runnable) msg.obj;
					runnable.run();
				} catch (Exception e) {
				}
			}
		};
	}
	
	/**
	 * Holder-class idiom: the handler is built when getLZIMServiceHandler is first called, on the
	 * looper of lzIMHandlerThread, and the JVM's class initialisation makes that happen once.
	 */
	private static class LZIMServiceHold{
		private static	LZIMServiceHandler serviceHandler = new LZIMServiceHandler(mContext,lzIMHandlerThread.getLooper());
	}
	
	/**
	 * Static access point shared by this service and its inner runnables for posting work off the
	 * main thread.
	 */
	public static LZIMServiceHandler getLZIMServiceHandler(){
		return LZIMServiceHold.serviceHandler;
	};
	
	//end Handler..........................................................
	//..................................................................
	//..................................................................
	
	private void initMsgNotification(){
		mMsgVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// At most 3 streams at once on the system stream; the last argument is the sample-rate
		// converter quality.
		mMsgSoundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 1);
		mMsgSoundIds = new HashMap<Integer, Integer> ();
		// The keys 1, 2 and 3 are the values the sound preference is matched against in
		// MsgNotificationRunnable.
		mMsgSoundIds.put(1, mMsgSoundPool.load(this, R.raw.dingdong, 1));
		mMsgSoundIds.put(2, mMsgSoundPool.load(this, R.raw.jingdian, 1));
		mMsgSoundIds.put(3, mMsgSoundPool.load(this, R.raw.sanquanyin, 1));
		mMsgAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Starts with volume 0; useMsgNotificationSound sets the real volume before every run.
		msgNotificationRunnable = new MsgNotificationRunnable(0.0f);
	}
	
	
	/**
	 * 按铃声音量比例播放消息提示
	 */
	public void useMsgNotificationSound(){
		// The volume is the ring stream's level as a fraction of its maximum; for example, ring
		// level 5 of a maximum 7 gives 5/7 ≈ 0.71, which SoundPool uses for both channels.
		float maxVolume = mMsgAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		float currentVolume = mMsgAudioManager.getStreamVolume(AudioManager.STREAM_RING);
		float volume = currentVolume / maxVolume;
		msgNotificationRunnable.setMsgNotificationVolume(volume);
		// Sound and vibration run on the background handler, off the thread that received the
		// message.
		getLZIMServiceHandler().execute(msgNotificationRunnable);
	}
	
	
	
	
	/***********************************************自动重连时间广播********************************************************/
	private class ReconnectAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			// Reconnection runs only when the app_isautoreconnect resource equals "1"; any other
			// value makes the alarm a no-op.
			if (getString(R.string.app_isautoreconnect).equals("1")) {
				L.d(TAG, "开始自动连接---ReconnectAlarmReceiver---状态："+imConnectedState);
				//连接断开时，重新连接
				if (!(imConnectedState ==-1)) {
					// Only the disconnected state (-1) goes on to log in; connecting (1) or
					// connected (0) means an attempt or a session already exists.
					return ;
				}
				final LZSharePreferenceUtil lZSharePreferenceUtil = LZImApplication.getInstance().getSpUtil();
				final String account = lZSharePreferenceUtil.getUserLoginName();
				final String password = lZSharePreferenceUtil.getUserPassWord();
				final String xmppserver =lZSharePreferenceUtil.getXmppServer();
				if (TextUtils.isEmpty(account) || TextUtils.isEmpty(xmppserver))
					return;
				L.d(TAG, "开始自动连接---ReconnectAlarmReceiver---登录");
				loginAsyncTask(account, password, true);
			}

		}
		
	}

	/************************************** binder begin **********************************************************/
	@Override
	public IBinder onBind(Intent intent) {
		L.d(TAG, "onBind");
		return imBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		L.d(TAG, "onRebind");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind when a client binds
		// again.
		return true;
	}

	@Override
	public void onDestroy() {
		// A start request for this same service class is sent before the teardown steps below run.
		Intent localIntent = new Intent();
		localIntent.setClass(this, ImService.class); 
		startService(localIntent); 
		super.onDestroy();
		
		
		 ImBroadcastReceiver.mListeners.remove(this);
		  AlarmManager imAlarmManager =(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		  // The alarm is cancelled before the receiver is unregistered, so no reconnect is left
		  // pending that nothing would receive.
		  imAlarmManager.cancel(imPAlarmIntent);
		  unregisterReceiver(imAlarmReceiver);
		
		  
		   // Logging out while a session exists ends in connectionFailed("logout"), which cancels
		   // the alarm again and sets the state to -1.
		   logout();
	     
	}

	public class ImBinder extends Binder {
		public ImService getService(){
			return ImService.this;
		}
	}
	
	/*********************************** 连接管理 begin *****************************************************/

	/**
	 * 连接xmpp通知
	 */
	private void postConnecting(){
		// Called from the login AsyncTask's background thread, so the state change is posted to
		// the main thread through imHandler.
		imHandler.post(new Runnable() {
			
			@Override
			public void run() {
				connecting();
			}
		});
	}
	
	
	/**
	 * 登录成功通知
	 */
	public void postConnectionScuessed(final String accountName){
		
		imHandler.post(new Runnable() {
			
			@Override
			public void run() {
				connectionScuessed(accountName);
			}
		});
	}
	
	
	/**
	 * 连接失败通知
	 */
	public void postConnectionFailed(final String reason){
		
		imHandler.post(new Runnable() {
			
			@Override
			public void run() {
				connectionFailed(reason);
			}
		});

	}
	
	/**
	 * 连接状态改变：开始连接Xmpp
	 */
	private void connecting(){
		// State codes used in this class: 1 connecting, 0 logged in, -1 disconnected or failed.
		// The callback and the broadcast both fire only while a callback is registered.
		imConnectedState =1;
		if (imConnectionStatusCallback!=null) {
			imConnectionStatusCallback.connectionStatusChanged(imConnectedState, "");
			connectionStatusChangedForReceiver(imConnectedState, "");
		}
	}
	
	
	/**
	 * 连接状态改变：登陆成功
	 */
	private void connectionScuessed(String reason){
		
		// A successful login resets the back-off, so the next failure waits RECONNECT_AFTER
		// seconds again.
		imConnectedState =0;
		imReconnectTimeout=RECONNECT_AFTER;
		if (imConnectionStatusCallback!=null) {
			imConnectionStatusCallback.connectionStatusChanged(imConnectedState, reason);
			L.d(TAG, "连接成功的处理"+reason);
			connectionStatusChangedForReceiver(imConnectedState, reason);
		}
		
	}
	
	
	/**
	 * 连接状态改变：登陆失败
	 */
	private void connectionFailed(String reason){
		
	
		// Marks the connection as disconnected first, which is the state the reconnect receiver
		// and the boot path check for.
		imConnectedState =-1;
		final LZSharePreferenceUtil lZSharePreferenceUtil = LZImApplication.getInstance().getSpUtil();
		
		// A "logout" reason skips all reporting and only cancels any pending reconnect; every
		// other reason may schedule one.
		if (!TextUtils.equals(reason, "logout")) {
			
				if (imConnectionStatusCallback!=null) {
					L.d(TAG, "开始自动连接---imConnectionStatusCallback不为空");
					imConnectionStatusCallback.connectionStatusChanged(imConnectedState, reason);
					connectionStatusChangedForReceiver(imConnectedState, reason);

					//未处于登录状态时，不执行重新连接
					if(!lZSharePreferenceUtil.getAppIsLoginIn()){
						// This logged-in check only takes effect when a callback is registered;
						// without one the code goes straight on to the network check.
						return ;
					}
				}
				
				
				//如果网络断掉了，阻止连接的执行
				if (NetUtil.getNetWorkState(this) == 0) {
					// With no network the alarm is cancelled rather than rescheduled; onNetChange
					// starts a new login once connectivity returns.
					connectionStatusChangedForReceiver(imConnectedState, "");
					
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					am.cancel(imPAlarmIntent);
				}else {
					L.d(TAG, "开始自动连接---开启自动连接");
					final String account = lZSharePreferenceUtil.getUserLoginName();
					final String xmppserver =lZSharePreferenceUtil.getXmppServer();
					
					if (TextUtils.isEmpty(account) || TextUtils.isEmpty(xmppserver))
						return;
					
					//是否开启自动重连
					if (getString(R.string.app_isautoreconnect).equals("1")) {
							L.d(TAG, "开始自动连接---已开启闹钟");
							AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							
							// Back-off example: starting from 5 s, successive failures schedule
							// alarms 5, 10, 20, 40, 80, 160 and 320 s out; then 640 is capped to
							// 600, and every later failure waits 600 s until a login succeeds.
							am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (imReconnectTimeout * 1000),imPAlarmIntent);
							
							imReconnectTimeout = imReconnectTimeout * 2;
							//最多10分钟
							if (imReconnectTimeout > RECONNECT_MAXIMUM)
								imReconnectTimeout =RECONNECT_MAXIMUM;
					}else {
						AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						am.cancel(imPAlarmIntent);
					}
				}
				
			
			}else{
				
				// The logout branch only cancels the alarm; it sends no callback and no broadcast.
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				am.cancel(imPAlarmIntent);
			}
	}
	

	/**
	 *  发送广播消息，连接状态改变
	 */
	private void connectionStatusChangedForReceiver(int connectionState,String reason){
		final String netWrokStatusChangeAction =getString(R.string.action_network_statuschange);
		
		Intent intent = new Intent();
		// The "connectedstate" extra is taken from the imConnectedState field, which every caller
		// sets just before calling this.
		intent.putExtra("connectedstate", imConnectedState);
		intent.putExtra("reason", reason);
		intent.setAction(netWrokStatusChangeAction);
		sendBroadcast(intent);
		
	}
	
	
	/**
	 * Guards against overlapping logins; set before the AsyncTask starts and cleared in
	 * onPostExecute on the main thread.
	 */
	private boolean isloginning =false;
	/**
	 * 异步任务执行登录
	 * @param accountName
	 * @param password
	 * @param isGetData ==true,同步数据
	 */
	public void loginAsyncTask(final String accountName,
			final String password,final boolean isGetData) {
        // With no network no task is started, and the failure is reported straight away on the
        // calling thread.
        if (NetUtil.getNetWorkState(ImService.this) == 0) {
        	connectionFailed("network error");
         } else {
        	// A call made while a login is still running is dropped without any callback.
        	if(!isloginning){
        		isloginning =true;
				// AsyncTask parameters here are all Strings, so the flag travels as
				// "true"/"false"; the background side treats any value other than "false" as true.
				final String isGetDataString=isGetData==true?"true":"false";

	        	new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... arg0) {
						
						L.d(TAG, "登录时，正在连接");
						// Announces the connecting state (1) before the blocking login call
						// begins.
						postConnecting();
						
						
						
						if (imSmack ==null) {
							imSmack = ImSmack.getInstance();
						}
						// The current callback and this service are handed to ImSmack before login
						// so it can report back during and after the attempt.
						imSmack.imConnectionStatusCallback=imConnectionStatusCallback;
						//把服务传递给自定义返回消息监听器
						imSmack.mService =ImService.this;
						
						
						String resultStr ="";

						try {
							
							//true 同步数据，false异步
							resultStr =imSmack.login(arg0[0], arg0[1], arg0[2].equals("false")?false:true);
							
							  
							L.d(TAG, resultStr);
						} catch (Exception e) {
							String errorMessage =e.getLocalizedMessage();
							
							// When the exception has a cause, resultStr carries the message;
							// otherwise it stays empty. onPostExecute then reports the failure once.
							if (e.getCause()!=null) {
								errorMessage =errorMessage+"\n"+
										e.getCause().getLocalizedMessage();
								resultStr =errorMessage;
								e.printStackTrace();
							}
							
						}
						return resultStr;
					}

					@Override
					protected void onPostExecute(String result) {
						// Cleared before the result is dispatched, so the connectionFailed
						// handling that follows may start a new login.
						isloginning =false;
						// Three result strings count as success; every other result, including the
						// empty string from an exception without a cause, becomes a failure with
						// the result as its reason.
						if (result.equals("login success")||result.equals("sync lgoin success")||result.equals("asyn lgoin success")) {
							postConnectionScuessed(result);
						}else if (result.equals("login connect failed")) {
							postConnectionFailed("login connect failed");
						}else if (result.equals("login check failed")) {
							postConnectionFailed("login check failed");
						}else {
							postConnectionFailed(result);
						}
					}
				}.execute(accountName, password,isGetDataString);
        	}
         }
	}
	
	
	/**
	 * 返回imSmack是否已经登录认证
	 */
	public boolean isAuthenticated() {
		// Without an ImSmack instance the service counts as not authenticated, which makes
		// onNetChange try to log in.
		if (imSmack != null) {
			return imSmack.isAuthenticated();
		}
		return false;
	}


	
	
/**
	 *  是否执行退出
	 */
	public boolean logout() {
		
		boolean isLogout = false;
		
		L.d(TAG, "ImService中的logout111");
		
		if(imSmack != null) {
			L.d(TAG, "ImService中的logout222");
			// Returns whatever ImSmack.logout reports; only a true result moves the state here to
			// disconnected.
			isLogout = imSmack.logout(true);
			
			if (isLogout) {
				// The "logout" reason keeps connectionFailed from scheduling a reconnect.
				connectionFailed("logout");
			}
		}
		
		
		return isLogout;
	}
	
	
	
	

	//聊天相关操作
	/*******************************************************xmpp协议相关挂在ImService对外的API start********************************************************************/
	/**
		 * 将消息转发给xmpp服务器端
		 */
		public void sendLZMessageToXmppServer(String userReceiveModelId,ChatLogModel ALZTCChatLogView,HashMap<String, Object> otherPara){

			// The same lazy fetch as in the login path, followed by setting the back-reference so
			// ImSmack can call this service while sending.
			if (imSmack ==null) {
				imSmack =ImSmack.getInstance();
			}
			// Set on every send because ImSmack.mService is shared and may not have been set if no
			// login has run yet.
			imSmack.mService =this;
			
			imSmack.sendLZMessageToXmppServer(userReceiveModelId, ALZTCChatLogView,otherPara);
		}
		
		
		/******************end 发送消息********************/
		
		
		
		
	
		
		/**
		 * 当接收到一条消息信息后的处理方法
		 * @param message
		 * @param isOnlySaveFromSelf
		 * @return true代表应用正在前台运行
		 */
		public boolean receiveNewMessageInApp(ChatLogModel message,boolean isOnlySaveFromSelf){
			// The message list is flagged for refresh in both foreground and background cases,
			// before deciding about a notification.
			LZDataManager.isNeedRefreshMsgListView = true;
			L.d(TAG, "消息推送——收到新的消息："+message.getContentText());
			//前台推送
			if (!isApplicationBroughtToBackground(this)) {
				// While this app owns the top task, no notification or sound is produced and the
				// caller gets true.
				L.d(TAG, "消息推送——正在前台运行");
				return true;
			}
			//靠后推送，消息通知
			else{
				
		    String topTitle = "消息";

		    String contentTitle = topTitle;
		    
		    String contentText = message.getContentText();
		  
	        String dialogID="";
	        // Looks up the sender so their display name can be used; a sender not in the local
	        // UserDB leaves smUserModel null and the plain text is kept.
	        UserModel smUserModel =new UserDB(getApplicationContext()).getUserModel(message.getSenderID());
	        PublicGroupModel glPublicGroupModel =null;
					if ("chat".equals(message.getMsgType())) {
						
						if (smUserModel!=null) {
							contentTitle =smUserModel.getShowUserName();
						}
						
						// For one-to-one chat the dialog id comes from the sender's id and the
						// current user's id; for example, a sender shown as "Sender" with text
						// "hi" gives the title "Sender" and the text "Sender：hi".
						dialogID=LZDataManager.GetDialogID(smUserModel!=null?smUserModel.getUserID():message.getSenderID(), this.getCurrentUserID());
						
						if (!TextUtils.isEmpty(contentTitle)) {
							contentText =contentTitle +"："+ contentText;
						}

					}else if ("lzpublicgroup".equals(message.getMsgType())) {
						// Public-group and group-chat messages are resolved by the message's
						// dialog id, and the group name becomes the title.
						glPublicGroupModel =new PublicGroupDB(getApplicationContext()).getPublicGroupModel(message.getDialogID());
						
						contentTitle =glPublicGroupModel.getGroupName();
						
						if (smUserModel!=null) {
							
							//仅匹配推送,同时获取推送消息
							if (!TextUtils.isEmpty(message.title)) {
								// For public groups a non-empty message title takes the place of
								// the body text after the sender name.
								contentText =smUserModel.getShowUserName()+"："+message.title;
							}else {
								contentText =smUserModel.getShowUserName()+"："+contentText;
							}
						}
						
						dialogID = glPublicGroupModel.getGroupID();
					}else if ("groupchat".equals(message.getMsgType())) {
						glPublicGroupModel =new PublicGroupDB(getApplicationContext()).getPublicGroupModel(message.getDialogID());
						
						contentTitle =glPublicGroupModel.getGroupName();
						
						if (smUserModel!=null) {
							contentText =smUserModel.getShowUserName()+"："+contentText;
						}
						
						dialogID = glPublicGroupModel.getGroupID();
					}
				
				// Messages and tasks both post with id 1, so a newer notification replaces the
				// current one, and cancelNotification removes whichever is showing.
				final int id = 1;
				Notification n = new Notification();

			      n.flags = Notification.FLAG_AUTO_CANCEL;
			      n.icon = R.drawable.icon;
			      n.tickerText = contentText;
			      n.defaults |= Notification.DEFAULT_LIGHTS;
			      
			      
			      L.d(TAG, "收到消息数量: "+LZDataManager.msgCount);
			      
				LZDataManager.currentDialogID.equals(dialogID);
				
				// When msgCount is above zero the dialog is recorded as current and the quiet
				// window after a sound lasts 5000 ms; otherwise it lasts 3000 ms. The sound
				// runnable reads this value when it schedules its reset.
				if (LZDataManager.msgCount > 0) {
					LZDataManager.currentDialogID =dialogID;
					LZDataManager.msgNotificationDelayMillis = 5000L;
				} else {
					LZDataManager.msgNotificationDelayMillis = 3000L;
				}
	
				if (LZDataManager.isUseSound&&!isOnlySaveFromSelf) {
					
					// Plays only when no earlier sound is still inside its quiet window and the
					// message did not come from the user's own sending.
					useMsgNotificationSound();
				}

			      n.when = System.currentTimeMillis();
			      
			      
			      // The extras tell ChatActivity which kind of conversation to open and its title;
			      // a message type not matched below opens ChatActivity with no extras.
			      Intent notificationIntent = new Intent(this, ChatActivity.class);
				if ("chat".equals(message.getMsgType())) {
					notificationIntent.putExtra("Chat_Key", "chat");
					notificationIntent.putExtra("dialogID", dialogID);
					notificationIntent.putExtra("chatTitleContent", smUserModel!=null?smUserModel.getShowUserName():contentTitle);

				} else if ("lzpublicgroup".equals(message.getMsgType())) {
					notificationIntent.putExtra("Chat_Key", "lzpublicgroup");
					notificationIntent.putExtra("dialogID", glPublicGroupModel.getGroupID());
					notificationIntent.putExtra("chatTitleContent", glPublicGroupModel.getGroupName());
					

				} else if ("groupchat".equals(message.getMsgType())) {
					notificationIntent.putExtra("Chat_Key", "groupchat");
					notificationIntent.putExtra("dialogID", glPublicGroupModel.getGroupID());
					notificationIntent.putExtra("chatTitleContent", glPublicGroupModel.getGroupName());
					
				}
				    // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
				    // replaces its extras, so tapping opens the latest conversation.
				    final PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent,
			    	      PendingIntent.FLAG_UPDATE_CURRENT);
		    	    
			      n.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

			      // Uses the manager fetched in onCreate; the task path below fetches its own.
			      notificationManager.notify(id, n);
	        
			}
			return false;
				

		}
	
		
		//取消通知栏的相关信息
		public void cancelNotification(){
	
			if (notificationManager!=null) {
				
				// Id 1 is the id both notification builders use.
				notificationManager.cancel(1);
			}
		}
		
		
		/**
		 * 当接收到一条任务后的处理方法
		 * @param taskModel
		 * @param isOnlySaveFromSelf
		 * @return true代表应用正在前台运行
		 */
		public boolean receiveNewTaskInApp(TaskModel taskModel,boolean isOnlySaveFromSelf){
			L.d(TAG, "任务推送——收到新的任务："+taskModel.getTitle());
			//前台推送
			if (!isApplicationBroughtToBackground(this)) {
				L.d(TAG, "任务推送——正在前台运行");
				return true;
			}
			//靠后推送，消息通知
			else{

			    String topTitle = "任务";

			    String contentTitle = topTitle;
			    
			    if (taskModel.getType()==0) {
				// Type 0 and type 1 pick their own title resources; any other type keeps the
				// default title.
				contentTitle =getString(R.string.message_task_title);
			    }else if (taskModel.getType()==1) {
				contentTitle =getString(R.string.message_remind_title);
			    }
			    
			    String contentText = taskModel.getTitle();
			
			    // Shares id 1 with message notifications, so a task notification replaces a
			    // message notification and the reverse.
			    final int id = 1;
			    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			    
			    Notification n = new Notification();

			      n.flags = Notification.FLAG_AUTO_CANCEL;
			      n.icon = R.drawable.icon;
			      n.tickerText = contentText;
			      n.defaults |= Notification.DEFAULT_LIGHTS;
			      
				// The same quiet-window timing as for messages, except that currentDialogID is not
				// changed.
				if (LZDataManager.msgCount > 0) {
					LZDataManager.msgNotificationDelayMillis = 5000L;
				} else {
					LZDataManager.msgNotificationDelayMillis = 3000L;
				}
	
				if (LZDataManager.isUseSound&&!isOnlySaveFromSelf) {
					
					useMsgNotificationSound();
				}

			      n.when = System.currentTimeMillis();
			      
			      Intent notificationIntent = new Intent(this, MessageTaskRemindShowActivity.class);

			      // The whole task is passed as an extra, so TaskModel must be Parcelable or
			      // Serializable for putExtra to accept it.
			      notificationIntent.putExtra("taskmodel", taskModel);
				    
			      final PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent,
				    	     PendingIntent.FLAG_UPDATE_CURRENT);

			        n.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
			      nm.notify(id, n);
				return false;
			}
					
		}
		
	
		/**
		 * 判断应用程序是应用在后台还是激活，从而决定是否悬挂通知 
		 * @param context
		 * @return
		 */
		public boolean isApplicationBroughtToBackground(final Context context) {
			
			 // Only the top task is inspected; if its package differs from the context's package
			 // the app counts as in the background.
			 List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1); 
			 if (!tasks.isEmpty()) { 
				 ComponentName topActivity = tasks.get(0).topActivity; 
				 // The context argument is used only for its package name; the running tasks come
				 // from the service's own ActivityManager.
				 if (!topActivity.getPackageName().equals(context.getPackageName())) {
					 return true;
				 }else {
					return false;
				}
				  
			 }
			// An empty task list is treated as foreground, so no notification is posted.
			return false;
		}
		
		
		/*******************************************************xmpp协议相关挂在ImService对外的API start********************************************************************/
		/**
		 * 将IQ转发给xmpp服务器端
		 */
		public void sendLZIQToXmppServer(int type,int processingType,HashMap<String, Object> otherPara){

			// Same lazy fetch and back-reference as sendLZMessageToXmppServer, then the IQ is
			// delegated to ImSmack with its type codes unchanged.
			if (imSmack ==null) {
				imSmack =ImSmack.getInstance();
			}
			 imSmack.mService =this;
			
			imSmack.sendLZIQToXmppServer(type, processingType,otherPara);
		}
		
		/*******************************************************xmpp协议相关挂在ImService对外的API end********************************************************************/

		
		
	

		
		/**
		 * 注册连接状态回调函数
		 * @param connectionStatusCallback 连接状态回调
		 */
		public void registerConnectionStatusCallback(IMConnectionStatusCallback connectionStatusCallback) {
			// Only one callback is held; a new registration replaces the previous one, and while
			// none is set connecting and success are neither called back nor broadcast.
			imConnectionStatusCallback = connectionStatusCallback;

		}

		
		/**
		 * 取消注册网络连接状态回调函数
		 */
		public void unRegisterConnectionStatusCallback() {
			
			imConnectionStatusCallback = null;

		}
		
		
		
		
		/**
		 * 网络状态转变
		 */
		@Override
		public void onNetChange() {
			// Losing the network goes through the normal failure path, which with no network
			// cancels any pending reconnect alarm.
			if (NetUtil.getNetWorkState(this) == 0) {
				// 网络断开时，按连接失败处理
				connectionFailed("network error");
				
			}else {
				final boolean s =isAuthenticated();
				if (!s) {
					final LZSharePreferenceUtil lZSharePreferenceUtil = LZImApplication.getInstance().getSpUtil();
					final String account = lZSharePreferenceUtil.getUserLoginName();
					final String password = lZSharePreferenceUtil.getUserPassWord();
					final String xmppserver =lZSharePreferenceUtil.getXmppServer();
					
					// Logs in again only when credentials and server are stored, the user is
					// marked as logged in and auto-reconnect is enabled; an authenticated session
					// is left alone.
					if (TextUtils.isEmpty(account) || TextUtils.isEmpty(xmppserver) || !lZSharePreferenceUtil.getAppIsLoginIn()|| !getString(R.string.app_isautoreconnect).equals("1")) {
						return;
					}
					L.d(TAG, "网络已经连接，重新登录");
					loginAsyncTask(account, password, true);
				}
				
			}
			
		}
		
		/******************************  连接管理 end *****************************************/





}
