/*
 * Settings screen for message-notification sound and vibration: two switches in a list header turn
 * sound and shake on or off, and the list rows pick one of three sounds. Each change is sent as a
 * user-setting IQ through ImService.imSmack that carries the user id and all three settings, with
 * only the changed value taken from the UI and the rest read from LZSharePreferenceUtil. Switch
 * changes go through the Handler, which sends the IQ. Picking a sound, or turning shake on, also
 * queues a 200 ms preview that plays or vibrates only if the stored preference allows it. When the
 * server callback reports success, the Handler reloads the switches from the preferences; onResume
 * registers that callback and onDestroy clears it, releases the SoundPool and drops pending
 * Handler work.
 */
package com.obrobex.im.activity.setting;

import android.app.Activity;
import android.app.Service;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.adapter.SetMsgNotificationSoundAdapter;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.IIQForUserSettingAbatract;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZPixelUtil;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.LZSwitchButton;

import java.util.HashMap;
import java.util.Map;

public class SetMsgNotificationSoundActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "SetMsgNotificationSoundActivity";
	
	/**
	 * Message codes for the Handler; each of the first four maps to one IQ send in handleMessage,
	 * and code 5 reloads the UI after the server confirms a setting.
	 */
	private final int HANDLER_MSG_NOTIFICATION_OPEN_SOUND = 1;
	private final int HANDLER_MSG_NOTIFICATION_CLOSE_SOUND = 2;
	private final int HANDLER_MSG_NOTIFICATION_OPEN_SHAKE = 3;
	private final int HANDLER_MSG_NOTIFICATION_CLOSE_SHAKE = 4;
	private final int HANDLER_MSG_USERSETTING = 5;
	
	private Button backToMsgNotifyBt;
	private TextView titleTextWidget;
	
	private LZPullToRefreshListView pullToRefreshListView;
	private ListView msgSoundListView;
	
	private View msg_sound_headerview;
	private SetMsgNotificationSoundAdapter soundTypeAdapter;
	
	private LZSwitchButton switchButtonIsOpenShake;
	private LZSwitchButton switchButtonIsOpenSound;
	private TextView set_msg_notification_soundtype;
	private LZSharePreferenceUtil spUtil=null;
	/**
	 * Maps sound number 1 to 3 to the SoundPool id returned by load; the numbers double as list
	 * positions because the header row takes position 0.
	 */
	private Map<Integer, Integer> mSoundIds;
	private SoundPool soundPool;
	private Vibrator vibrator;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_msg_notification_sound);
		
		ExitAppliation.getInstance().addActivity(this);
		spUtil = LZImApplication.getInstance().getSpUtil();
		
		initSetMsgNotificationSoundTitleView();
		initSetMsgNotificationSoundView();
		initMessageNotificationSound();
		initMsgSoundAdapter();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initUISwitchButtonClickListener();
		
		registerIQListener();
	}
	
	/**
	 * Runs on every resume, so the switches and the sound-type label always show the stored
	 * preferences when the screen returns to the front.
	 */
	private void initUISwitchButtonClickListener() {
		L.d(TAG, "振动设置为: " + spUtil.getMsgNotificationIsOpenShake());
		L.d(TAG, "声音设置为: " + spUtil.getMsgNotificationIsOpenSound());
		
		switchButtonIsOpenShake.setChecked(spUtil.getMsgNotificationIsOpenShake());
    	switchButtonIsOpenSound.setChecked(spUtil.getMsgNotificationIsOpenSound());
    	// The sound-type label is hidden whenever sound is off, since picking a sound has no
    	// audible effect then.
    	if(!spUtil.getMsgNotificationIsOpenSound()) {
    		set_msg_notification_soundtype.setVisibility(View.GONE);
    	}else {
    		set_msg_notification_soundtype.setVisibility(View.VISIBLE);
    	}
    	soundTypeAdapter.notifyDataSetChanged();
    	
    	switchButtonIsOpenShake.setOnCheckedChangeListener(onCheckedChangeListener);
    	switchButtonIsOpenSound.setOnCheckedChangeListener(onCheckedChangeListener);
	}
	
	/**
	 * Shared by both switches and told apart by view id; it only posts messages, so the IQ itself
	 * is built and sent later, when the Handler processes the message.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.set_msg_notification_isopenshake:
				if(isChecked) {
					Message message = new Message();
					message.what = HANDLER_MSG_NOTIFICATION_OPEN_SHAKE;
					handler.sendMessage(message);
					// The vibration preview runs 200 ms later and reads the preference at that
					// moment rather than the isChecked value, so it vibrates only if the stored
					// shake setting is on by then.
					handler.postDelayed(new MsgNotificationRunnableWithShake(), 200);
				}else {
					Message message = new Message();
					message.what = HANDLER_MSG_NOTIFICATION_CLOSE_SHAKE;
					handler.sendMessage(message);
				}
				break;

			case R.id.set_msg_notification_isopensound:
				if(isChecked) {
					Message message = new Message();
					message.what = HANDLER_MSG_NOTIFICATION_OPEN_SOUND;
					handler.sendMessage(message);
				}else {
					Message message = new Message();
					message.what = HANDLER_MSG_NOTIFICATION_CLOSE_SOUND;
					handler.sendMessage(message);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Preview for the shake switch; it does nothing when the stored shake preference is off.
	 */
	private class MsgNotificationRunnableWithShake implements Runnable{

		@Override
		public void run() {
			if(spUtil.getMsgNotificationIsOpenShake()) {
				// The pattern means no initial delay, vibrate 200 ms, pause 100 ms, vibrate 200
				// ms; a repeat index of -1 plays the pattern once.
				vibrator.vibrate(new long[]{0,200,100,200},-1);
				L.d(TAG, "执行设备振动");
			}
			
		}
		
	}
	
	/**
	 * Preview for a chosen sound, keyed by the same 1 to 3 number as mSoundIds.
	 */
	private class MsgNotificationRunnableWithSound implements Runnable{
		
		
		private int soundType;
		
		public MsgNotificationRunnableWithSound(int soundType) {
			super();
			this.soundType = soundType;
		}


		@Override
		public void run() {
			if(spUtil.getMsgNotificationIsOpenSound()) {
				// Plays at full left and right volume, priority 0, no loop (0) and normal rate
				// (1.0).
				soundPool.play(mSoundIds.get(soundType), 1.0f, 1.0f, 0, 0, 1.0f); 	
			}
		}
	}
	
	/**
	 * Does nothing if the IM connection object is absent, so no settings confirmation will reach
	 * this screen in that case.
	 */
	protected void registerIQListener() {
		if(ImService.imSmack == null){
			return;
		}
		ImService.imSmack.iIQForUserSettingInterface=new IIQForUserSettingAbatract(){

			@Override
			public void receiveIQForUserSetting(boolean usersettingResult) {
				// A false result is ignored, which leaves the switches as the user left them.
				if(usersettingResult){
					Message message = new Message();
					message.what = HANDLER_MSG_USERSETTING;
					handler.sendMessage(message);
				}
			}
		};
		
	}

	private void initSetMsgNotificationSoundTitleView() {
		backToMsgNotifyBt = (Button) findViewById(R.id.text_left_btn);
		titleTextWidget = (TextView) findViewById(R.id.title_text);
		
		titleTextWidget.setText(getString(R.string.set_msg_notification_sound));
		backToMsgNotifyBt.setText(getString(R.string.set_msg_notification));
		
		backToMsgNotifyBt.setOnClickListener(this);
	}
	
	private void initSetMsgNotificationSoundView() {
		// The switches and sound-type label live in an inflated header view, not in the activity
		// layout, so they are looked up on that view.
		msg_sound_headerview = View.inflate(this, R.layout.set_msg_notification_sound_headview, null);
		set_msg_notification_soundtype = (TextView) msg_sound_headerview.findViewById(R.id.set_msg_notification_soundtype);
		switchButtonIsOpenShake = (LZSwitchButton) msg_sound_headerview.findViewById(R.id.set_msg_notification_isopenshake);
		switchButtonIsOpenSound = (LZSwitchButton) msg_sound_headerview.findViewById(R.id.set_msg_notification_isopensound);
		
		switchButtonIsOpenShake.setEnabled(true);
		switchButtonIsOpenSound.setEnabled(true);
		
		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.set_msg_notification_sound_listview);
		msgSoundListView = pullToRefreshListView.getRefreshableView();
		// Adding the header shifts adapter rows by one: position 0 is the header, and the three
		// sounds sit at positions 1, 2 and 3.
		msgSoundListView.addHeaderView(msg_sound_headerview);
		ImageView imageViewFooter = new ImageView(this);
		// A 15 dp spacer footer sits after the last sound row at position 4, which mSoundIds does
		// not contain.
		imageViewFooter.setMinimumHeight(LZPixelUtil.dp2px(15));
		imageViewFooter.setImageResource(R.drawable.body_color);
		imageViewFooter.setScaleType(ImageView.ScaleType.FIT_XY);
		
		msgSoundListView.addFooterView(imageViewFooter);
		msgSoundListView.setBackgroundResource(R.drawable.body_color);
		msgSoundListView.setOnItemClickListener(this);
		
	}
	
	@SuppressWarnings("deprecation")
	private void initMessageNotificationSound() {
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		// At most 3 streams play at once on the music stream; load is asynchronous, so a sound can
		// only be played once its load has finished.
		soundPool = new SoundPool(3,AudioManager.STREAM_MUSIC,0);
		mSoundIds = new HashMap<Integer, Integer>();
		// Keys 1 to 3 must match the row order of the names in initMsgSoundAdapter for a tap to
		// play the sound it shows.
		mSoundIds.put(1, soundPool.load(this, R.raw.dingdong, 1)); //dingdong
		mSoundIds.put(2, soundPool.load(this, R.raw.jingdian, 1)); //jingdian
		mSoundIds.put(3, soundPool.load(this, R.raw.sanquanyin, 1)); //sanquanyin
	}

	private void initMsgSoundAdapter() {
		// Order here fixes which list position, and so which mSoundIds key, each name gets.
		String[] soundType = {
				getString(R.string.set_msg_notification_soundType_dingdong),
				getString(R.string.set_msg_notification_soundType_jingdian),
				getString(R.string.set_msg_notification_soundType_sanquanyin)
		};
		soundTypeAdapter = new SetMsgNotificationSoundAdapter(soundType);
		msgSoundListView.setAdapter(soundTypeAdapter);
	}
	

	@Override
	protected void onDestroy() {
		recycleMemory();
		super.onDestroy();
	}
	
	/**
	 * Teardown order matters: pending Handler work is removed before the SoundPool and vibrator
	 * are released and the fields are nulled.
	 */
	private void recycleMemory() {
		if(ImService.imSmack!=null&&ImService.imSmack.iIQForUserSettingInterface!=null){
			ImService.imSmack.iIQForUserSettingInterface =null;
		}
		ExitAppliation.getInstance().removeActivity(this);
		
		// Removes any queued 200 ms preview or setting message so none of them runs after this
		// screen is destroyed.
		handler.removeCallbacksAndMessages(null);
		
		msgSoundListView.setOnItemClickListener(null);
		msgSoundListView.setBackgroundDrawable(null);
		switchButtonIsOpenShake.setOnCheckedChangeListener(null);
		switchButtonIsOpenSound.setOnCheckedChangeListener(null);
		
		handler = null;
		pullToRefreshListView = null;
		msgSoundListView = null;
		msg_sound_headerview = null;
		soundTypeAdapter.cleanChatAdapterData();
		soundTypeAdapter = null;
		switchButtonIsOpenShake = null;
		switchButtonIsOpenSound = null;
		set_msg_notification_soundtype = null;
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		if (mSoundIds != null) {
			mSoundIds.clear();
			mSoundIds = null;
		}
		if (spUtil != null) {
			spUtil = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			finish();
			break;
			
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A network state of 0 shows a dialog and neither saves nor previews the chosen sound.
		if(NetUtil.getNetWorkState(this)==0){
			LZDialog.showRadioDialog(this,this.getString(R.string.public_dialog_title), this.getString(R.string.public_network_check),this.getString(R.string.public_ok),View.GONE,null);			
		}else if(mSoundIds.containsKey(position)) {
			setMsgNotificationSoundType(position);
			// The sound preview plays 200 ms later, and only if the stored sound preference is on.
			handler.postDelayed(new MsgNotificationRunnableWithSound(position), 200);
		}
		
	}
	
	/**
	 * 设置消息提示声音
	 * @param soundname
	 */
	private void setMsgNotificationSoundType(int soundname){
		// Without an IM connection nothing happens, including the local save of the sound name
		// below.
		if(ImService.imSmack!=null){
			HashMap<String, Object>otherPara=new HashMap<String, Object>();
			otherPara.put("userid", spUtil.getCurrentUserID());
			otherPara.put("isopensound", spUtil.getMsgNotificationIsOpenSound());
			otherPara.put("isopenshake", spUtil.getMsgNotificationIsOpenShake());
			
			// The pick is stored locally before the IQ is sent, and the IQ then reads the value
			// back from the preferences.
			spUtil.setMsgNotificationSoundName(soundname);
			otherPara.put("soundname", spUtil.getMsgNotificationSoundName());
			
			ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzusersetting,R.string.iq_lztype_lzusersetting_proce_iossetting,otherPara);
		}
		
	}
	/**
	 * 设置提醒声音
	 */
	private void setMsgNotificationSound(boolean isopensound) {
		// Unlike the sound-type pick, this only sends the IQ and does not write isopensound to the
		// preferences itself.
		if (ImService.imSmack != null) {
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			otherPara.put("userid", spUtil.getCurrentUserID());
			
			otherPara.put("isopensound", isopensound);
			otherPara.put("isopenshake", spUtil.getMsgNotificationIsOpenShake());
			otherPara.put("soundname", spUtil.getMsgNotificationSoundName());
			
			ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzusersetting,R.string.iq_lztype_lzusersetting_proce_iossetting,otherPara);
			L.d(TAG, "发送设置消息声音的IQ");
		}
	}
	
	/**
	 * 设置消息提醒振动
	 * @param isopenshake
	 */
	private void setMsgNotificationShake(boolean isopenshake) {
		// Same payload as the sound IQ except that isopenshake comes from the switch and the other
		// values from the preferences.
		if (ImService.imSmack != null) {
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			otherPara.put("userid", spUtil.getCurrentUserID());
			
			otherPara.put("isopensound", spUtil.getMsgNotificationIsOpenSound());
			otherPara.put("isopenshake", isopenshake);
			otherPara.put("soundname", spUtil.getMsgNotificationSoundName());
			
			ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzusersetting,R.string.iq_lztype_lzusersetting_proce_iossetting,otherPara);
			L.d(TAG, "发送设置消息振动的IQ");
		}
	}
	
	/**
	 * Runs on the main thread, so the switch callbacks and the IQ result callback both reach the
	 * IQ sender and the views through here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLER_MSG_NOTIFICATION_OPEN_SOUND:
				setMsgNotificationSound(true);
				break;
				
			case HANDLER_MSG_NOTIFICATION_CLOSE_SOUND:
				setMsgNotificationSound(false);
				break;
				
			case HANDLER_MSG_NOTIFICATION_OPEN_SHAKE:
				setMsgNotificationShake(true);
				break;
				
			case HANDLER_MSG_NOTIFICATION_CLOSE_SHAKE:
				setMsgNotificationShake(false);
				break;
				
			case HANDLER_MSG_USERSETTING:
				// Listeners are detached during the reload so the programmatic setChecked calls
				// cannot reach onCheckedChangeListener and post another settings IQ.
				switchButtonIsOpenShake.setOnCheckedChangeListener(null);
				switchButtonIsOpenSound.setOnCheckedChangeListener(null);
				switchButtonIsOpenShake.setChecked(spUtil.getMsgNotificationIsOpenShake());
				switchButtonIsOpenSound.setChecked(spUtil.getMsgNotificationIsOpenSound());
				switchButtonIsOpenShake.setOnCheckedChangeListener(onCheckedChangeListener);
				switchButtonIsOpenSound.setOnCheckedChangeListener(onCheckedChangeListener);
				// Applies the same hide or show rule for the sound-type label as onResume.
				if(!spUtil.getMsgNotificationIsOpenSound()) {
					set_msg_notification_soundtype.setVisibility(View.GONE);
				}else {
					set_msg_notification_soundtype.setVisibility(View.VISIBLE);
				}
				soundTypeAdapter.notifyDataSetChanged();
				break;
			}
		};
	};
}
