/*
 * Lets the user edit a personal message with a 140-character limit and submits it to the server as
 * a user-setting IQ. Each text change posts TEXT_IS_UPDATE to the main-thread handler, which
 * refreshes the counter, the over-limit notice and whether Done is clickable. Done checks the
 * network state, then sends the trimmed text with the current user id. The callback installed in
 * ImService.imSmack's shared slot on each onResume posts HANDLER_SET_PERSONALMSG_SUCCESS only for
 * a successful result, and that message closes the screen.
 */
package com.obrobex.im.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.IIQForUserSettingAbatract;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.view.LZDialog;

import java.util.HashMap;

/**
 * @category 【设置】-个人信息
 */
public class SetUserPersonalMsgActivity extends Activity implements View.OnClickListener,TextWatcher{

	private Intent intent;
	private Button backToSetBt;
	private Button doneBt;
	private EditText setUserPersonalMsg_edit;
	private TextView set_personalmsg_text_number;
	private TextView set_personalmsg_edit_text_out_of;
	private TextView titleTextWidget;
	private RelativeLayout set_personalmsg_text_length;

	/**
	 * Written by onTextChanged, but the handler recomputes it from the field before using it.
	 */
	private int textLength = 0;
	
	/**
	 * Kept so Done's normal background can be restored after the over-limit background.
	 */
	private Drawable barButtonBlue2x;
	private static final int TEXT_IS_UPDATE = 1;
	private static final int HANDLER_SET_PERSONALMSG_SUCCESS = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_user_personalmsg);
		ExitAppliation.getInstance().addActivity(this);
		initPersonalMsgTitleView();
		initPersonalMsgView();
	}

	private void initPersonalMsgTitleView() {
		backToSetBt = (Button)findViewById(R.id.text_left_btn);
		titleTextWidget = (TextView)findViewById(R.id.title_text);
		doneBt = (Button)findViewById(R.id.add_btn);
		
		barButtonBlue2x = getResources().getDrawable(R.drawable.bar_button_blue2x);
		
		backToSetBt.setBackgroundResource(R.drawable.settings_title_back_bt_bg);
		backToSetBt.setText(getString(R.string.main_set));
		backToSetBt.setTextColor(Color.WHITE);
		backToSetBt.setTextSize(14);
		
		titleTextWidget.setText(getString(R.string.public_personalmsg));

		doneBt.setBackgroundDrawable(barButtonBlue2x);
		doneBt.setText(getString(R.string.public_done));
		doneBt.setTextColor(0xffffffff);
	}

	private void initPersonalMsgView() {
		setUserPersonalMsg_edit = (EditText)findViewById(R.id.set_personalmsg_edit);
		set_personalmsg_text_length = (RelativeLayout)findViewById(R.id.set_personalmsg_text_length);
		set_personalmsg_edit_text_out_of = (TextView)findViewById(R.id.set_personalmsg_edit_text_out_of);
		set_personalmsg_text_number = (TextView)findViewById(R.id.set_personalmsg_text_number);
		// The counter row is always visible, including for an empty message.
		set_personalmsg_text_length.setVisibility(View.VISIBLE);
		
		backToSetBt.setOnClickListener(this);
		doneBt.setOnClickListener(this);
		// First registration. initPersonalMsgData adds the same watcher again on every resume, so
		// one edit then posts one TEXT_IS_UPDATE per registration; each message reads the field
		// anew, so repeats give the same display.
		setUserPersonalMsg_edit.addTextChangedListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initPersonalMsgData();
		// Loading the text before installing the callback is harmless, since the callback only
		// reacts to server replies.
		registerIQListener();
	}
	/**
	 * @category 注册IQ
	 */
	private void registerIQListener() {
		if(ImService.imSmack == null){
			return;
		}
		ImService.imSmack.iIQForUserSettingInterface = new IIQForUserSettingAbatract(){
			@Override
			public void receiveIQForPersonalmsg(boolean personalmsgResult,String userID, String personalMsg) {
				// A false result posts nothing, so the screen stays open and the user gets no
				// message.
				if(personalmsgResult){
					Message message = new Message();
					message.what = HANDLER_SET_PERSONALMSG_SUCCESS;
					handler.sendMessage(message);
				}
			}
			
		};
	}

	private void initPersonalMsgData() {
		intent = getIntent();
		String personalmsg = intent.getStringExtra("personalmsg");
		// A missing or empty extra leaves the field unchanged. setText fires the watcher added in
		// onCreate, so the counter shows the preloaded length, e.g. 20 for a 20-character message.
		if(!TextUtils.isEmpty(personalmsg)){
			setUserPersonalMsg_edit.setText(personalmsg);
			setUserPersonalMsg_edit.setSelection(personalmsg.length());
		}
		setUserPersonalMsg_edit.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String edittext = s.toString();
		textLength = edittext.length();
		Message message = new Message();
		message.what = TEXT_IS_UPDATE;
		// Display changes are deferred through the handler, so they run after this callback
		// returns.
		handler.sendMessage(message);
	}
	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			finish();
			break;
		case R.id.add_btn:
			// A network state of 0 shows a notice and sends nothing.
			if(NetUtil.getNetWorkState(this) == 0){
				LZDialog.showRadioDialog(SetUserPersonalMsgActivity.this, getString(R.string.public_dialog_title), getString(R.string.public_network_check), getString(R.string.public_ok), 8, null);
			}else{
				// Trimmed before sending; an empty result is still sent, which clears the message.
				String personalmsg = setUserPersonalMsg_edit.getText().toString().trim();
				setMyPersonalmsg(personalmsg); 
			}
			break;
		default:
			break;
		}
	}
	/**
	 * @category 设置用户个人信息
	 * @param personalmsg
	 */
	private void setMyPersonalmsg(String personalmsg) {
		// Without a connection object nothing is sent and no feedback is given.
		if(ImService.imSmack != null){
			if(personalmsg == null){
				personalmsg = "";
			}
			String userid = LZImApplication.getInstance().getSpUtil().getCurrentUserID();
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
    		otherPara.put("userid", userid);
    		otherPara.put("personalmsg", personalmsg);
    		ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzusersetting,R.string.iq_lztype_lzusersetting_proce_updatepersonalmsg, otherPara);
		}
	}

	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TEXT_IS_UPDATE:
				// Length is counted in Java chars (UTF-16 units) of the untrimmed field.
				textLength = setUserPersonalMsg_edit.getText().toString().length();
				// Moves the cursor to the end on every change, including edits made in the middle
				// of the text.
				setUserPersonalMsg_edit.setSelection(textLength);
				// Ranges: 0 and 1 to 140 give a black counter with Done enabled. 141 or more shows
				// the notice and a red counter, and Done gets another background and stops taking
				// clicks. For example, 141 characters shows "141" in red.
				if(textLength <= 0){
					set_personalmsg_edit_text_out_of.setVisibility(View.GONE);
					set_personalmsg_text_number.setText(textLength+"");
					set_personalmsg_text_number.setTextColor(Color.BLACK);
					doneBt.setBackgroundDrawable(barButtonBlue2x);
					doneBt.setClickable(true);
				}else if(textLength > 140){
					set_personalmsg_edit_text_out_of.setVisibility(View.VISIBLE);
					set_personalmsg_text_number.setText(textLength+"");
					set_personalmsg_text_number.setTextColor(Color.RED);
					doneBt.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
					doneBt.setClickable(false);
					
				}else if(textLength > 0 && textLength <= 140){
					set_personalmsg_edit_text_out_of.setVisibility(View.GONE);
					set_personalmsg_text_number.setText(textLength+"");
					set_personalmsg_text_number.setTextColor(Color.BLACK);
					doneBt.setBackgroundDrawable(barButtonBlue2x);
					doneBt.setClickable(true);
				}else{
					set_personalmsg_edit_text_out_of.setVisibility(View.GONE);
					set_personalmsg_text_number.setText(textLength+"");
					doneBt.setBackgroundDrawable(barButtonBlue2x);
					doneBt.setClickable(true);
				}
				break;
			case HANDLER_SET_PERSONALMSG_SUCCESS:
				// Reached only from the IQ callback on a successful result.
				finish();
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onDestroy() {
		recycleMemory();
		super.onDestroy();
	}

	private void recycleMemory() {
		// Clears the shared slot whichever screen installed the callback it holds.
		if(ImService.imSmack != null&&ImService.imSmack.iIQForUserSettingInterface!=null){
			ImService.imSmack.iIQForUserSettingInterface=null;
		}
		ExitAppliation.getInstance().removeActivity(this);
		textLength = 0;
		barButtonBlue2x.clearColorFilter();
		barButtonBlue2x = null;

		// Queued TEXT_IS_UPDATE messages read the views below, so the queue is emptied before the
		// handler and the views are nulled.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		
		intent.removeExtra("personalmsg");
		intent = null;
		
		setUserPersonalMsg_edit.addTextChangedListener(null);
		setUserPersonalMsg_edit.setEnabled(false);
		set_personalmsg_text_length.setEnabled(false);
		set_personalmsg_text_number.setText(null);
		set_personalmsg_text_number.setEnabled(false);
		set_personalmsg_edit_text_out_of.setEnabled(false);
		
		setUserPersonalMsg_edit = null;
		set_personalmsg_text_length = null;
		set_personalmsg_text_number = null;
		set_personalmsg_edit_text_out_of = null;
	}
}
