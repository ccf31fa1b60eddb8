/*
 * Shows and edits one contact field of the current user (telephone, mobile or email), picked by
 * the integer "key" extra (1, 2 or 3). An editable field appears only when the stored preference
 * flag allows editing; otherwise a read-only text is shown. On Done, the entered value is checked
 * where needed. It is then sent as a user-setting IQ through ImService.imSmack, together with the
 * two other fields read from preferences. Each onResume installs a callback in imSmack's shared
 * iIQForUserSettingInterface slot; the reply is posted to SetUserInfoHandler, which stores all
 * three values in preferences and closes the screen, and onDestroy clears that slot and the queued
 * messages.
 */
package com.obrobex.im.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.IIQForUserSettingAbatract;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.util.LZStringUtil;
import com.obrobex.im.view.EditTextWithDel;
import com.obrobex.im.view.LZDialog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * @category 【设置】-我的信息
 */
public class SetUserInfoActivity extends Activity implements View.OnClickListener,TextWatcher {

	private static final String TAG = "SetUserInfoActivity";
	/**
	 * Preference helper from the application. It is read for the edit flag and for the fields not
	 * being edited, written when the reply arrives, and nulled in recycleMemory.
	 */
	private LZSharePreferenceUtil spUtil;
	
	private Button backToSetBt;
	private Button doneBt;
	private TextView titleTextWidget;
	private TextView userInfoContent;
	private EditTextWithDel setUserInfoEditText;
	
	private Intent intent;
	private Bundle bundle;
	/**
	 * Field selector from the "key" extra: 1 telephone, 2 mobile, 3 email. Any other value,
	 * including 0 when the extra is absent, leaves the title and field unset and makes Done do
	 * nothing.
	 */
	private int setUserInfo_Key;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_userinfo);
		ExitAppliation.getInstance().addActivity(this);
		spUtil = LZImApplication.getInstance().getSpUtil();
		// Created before onResume registers the IQ callback, because that callback posts to this
		// handler; it runs handleMessage on the main thread that created it here.
		handler = new SetUserInfoHandler(this);
		initSettingsTitleView();
		initSetMyInfoView();
	}

	private void initSettingsTitleView() {
		backToSetBt = (Button)findViewById(R.id.text_left_btn);
		doneBt = (Button)findViewById(R.id.add_btn);
		titleTextWidget = (TextView)findViewById(R.id.title_text);
		
		backToSetBt.setBackgroundResource(R.drawable.settings_title_back_bt_bg);
		backToSetBt.setText(getString(R.string.main_set));
		backToSetBt.setTextColor(Color.WHITE);
		
		doneBt.setBackgroundResource(R.drawable.bar_button_blue2x);
		doneBt.setText(getResources().getString(R.string.public_done));
		doneBt.setTextColor(0xffffffff);
	}

	private void initSetMyInfoView() {
		userInfoContent = (TextView)findViewById(R.id.user_info_content);
		setUserInfoEditText = (EditTextWithDel)findViewById(R.id.et_setting);
		
		backToSetBt.setOnClickListener(this);
		// The click and text listeners for editing are attached only in edit mode. Otherwise Done
		// and the edit field are hidden and the soft keyboard is kept hidden, leaving only the
		// read-only text.
		if(spUtil.getOpenEnableedItInfo()){
			userInfoContent.setVisibility(View.GONE);
			doneBt.setOnClickListener(this);
			setUserInfoEditText.addTextChangedListener(this);
		}else{
			userInfoContent.setVisibility(View.VISIBLE);
			doneBt.setVisibility(View.GONE);
			setUserInfoEditText.setVisibility(View.GONE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to this screen resets the field to the value
		// carried by the intent and drops unsent edits.
		initFromIntentData();
		registerIQListener();
		spUtil.setCurrentActiviry(getCurrentActivityName());
	}
	
	protected String getCurrentActivityName(){
		String thisActivityName = this.toString();
		// Takes the text between the last dot and "@" of the default toString, e.g.
		// "com.obrobex.im.activity.setting.SetUserInfoActivity@4a2b" gives "SetUserInfoActivity".
		thisActivityName = thisActivityName.substring(thisActivityName.lastIndexOf(".") + 1, thisActivityName.indexOf("@"));
		L.d(TAG, thisActivityName);
		return thisActivityName;
	}
	/**
	 * @category 注册IQ
	 */
	private void registerIQListener() {
		// Without a connection object no callback is installed, so a reply cannot reach this
		// screen.
		if(ImService.imSmack == null){
			return;
		}
		// Overwrites whatever callback another settings screen left in this shared slot; only
		// receiveIQForUserInfo is overridden here.
		ImService.imSmack.iIQForUserSettingInterface = new IIQForUserSettingAbatract(){
			@Override
        	public void receiveIQForUserInfo(String userid,String telephone,String email,String mobile) {
        		HashMap<String, Object> otherPara = new HashMap<String, Object>();
        		otherPara.put("userid", userid);
        		otherPara.put("email", email);
        		otherPara.put("mobile", mobile);
        		otherPara.put("telephone", telephone);
    			// The reply values are packed into a map and handed to the handler, so the
    			// preference writes and finish happen on the main thread.
    			Message message = new Message();
    			message.what = HANDLER_SET_USERINFO_SUCCESS;
    			message.obj = otherPara;
    			handler.sendMessage(message);
        	}
		};
	}

	private void initFromIntentData() {
		intent = getIntent();
		bundle = intent.getExtras();
		// The intent must carry extras. getInt returns 0 when "key" is missing, which falls to the
		// default branch.
		setUserInfo_Key = bundle.getInt("key");
		switch (setUserInfo_Key) {
		case 1:
			titleTextWidget.setText(getResources().getString(R.string.public_telephone));
			String telephone = bundle.getString("telephone");
			
			if(spUtil.getOpenEnableedItInfo()){
				setUserInfoEditText.setText(telephone);
				setUserInfoEditText.setInputType(InputType.TYPE_CLASS_PHONE);
				// Puts the cursor after the loaded text, e.g. "12345" gives position 5; a missing
				// extra gives 0.
				setUserInfoEditText.setSelection(telephone == null ? 0 : telephone.length());
			}else{
				if(!TextUtils.isEmpty(telephone)){
					userInfoContent.setText(telephone);
				}else{
					userInfoContent.setText(getResources().getString(R.string.public_no_phone_number));
				}
			}
			break;
		case 2:
			titleTextWidget.setText(getResources().getString(R.string.public_mobile));
			String mobilephone = bundle.getString("mobilephone");
			if(spUtil.getOpenEnableedItInfo()){
				setUserInfoEditText.setText(mobilephone);
				setUserInfoEditText.setInputType(InputType.TYPE_CLASS_PHONE);
				setUserInfoEditText.setSelection(mobilephone == null ? 0 : mobilephone.length());
			}else{
				if(!TextUtils.isEmpty(mobilephone)){
					userInfoContent.setText(mobilephone);
				}else{
					userInfoContent.setText(getResources().getString(R.string.public_no_cell_phone_number));
				}
			}
			break;
		case 3:
			titleTextWidget.setText(getResources().getString(R.string.public_email));
			String email = bundle.getString("email");
			if(spUtil.getOpenEnableedItInfo()){
				setUserInfoEditText.setText(email);
				// Email keyboard layout, where keys 1 and 2 use the phone pad.
				setUserInfoEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				setUserInfoEditText.setSelection(email == null ? 0 : email.length());
			}else{
				if(!TextUtils.isEmpty(email)){
					userInfoContent.setText(email);
				}else{
					userInfoContent.setText(getResources().getString(R.string.public_no_email_address));
				}
			}
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			finish();
			break;
		case R.id.add_btn:
			switch (setUserInfo_Key) {
			case 1:
				// Telephone is trimmed but not format-checked, so an empty entry is sent and
				// clears the stored value.
				String telephone = setUserInfoEditText.getText().toString().trim();
				setMyTelephone(telephone); 
				break;
			case 2:
				String mobile = setUserInfoEditText.getText().toString().trim();
				// An empty mobile is sent to clear it. A non-empty one must pass
				// isMobilePhoneFormat, otherwise a notice dialog is shown and nothing is sent.
				if(TextUtils.isEmpty(mobile)){
					setMyMobile(mobile); 
				}else{
					if(LZStringUtil.isMobilePhoneFormat(mobile)){
						setMyMobile(mobile); 
					}else{
						LZDialog.showRadioDialog(SetUserInfoActivity.this, getString(R.string.public_dialog_notification),getString(R.string.set_mobile_please_input_mobilePhone), getString(R.string.public_ok), 0, null);
					}
				}
				break;
			case 3:
				String email = setUserInfoEditText.getText().toString().trim();
				// Same rule as for mobile, using isEmailFormat.
				if(TextUtils.isEmpty(email)){
					setMyEmail(email); 
				}else{
					if(LZStringUtil.isEmailFormat(email)){
						setMyEmail(email); 
					}else{
						LZDialog.showRadioDialog(SetUserInfoActivity.this, getString(R.string.public_dialog_notification),getString(R.string.set_email_please_input_emailaddress), getString(R.string.public_ok), 0, null);
					}
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	/**
	 * All three watcher methods are empty, so registering this watcher in edit mode does not
	 * change behaviour.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	@Override
	public void afterTextChanged(Editable s) {}

	private static final int HANDLER_SET_USERINFO_SUCCESS = 1;
	private SetUserInfoHandler handler;
	private static class SetUserInfoHandler extends Handler{
		
		/**
		 * The weak reference lets the activity be collected while messages are still queued;
		 * getSetUserInfoActivity then returns null.
		 */
		private WeakReference<SetUserInfoActivity> activityWeakReference;
		public SetUserInfoHandler(SetUserInfoActivity activity) {
			activityWeakReference = new WeakReference<SetUserInfoActivity>(activity);
		}

		public SetUserInfoActivity getSetUserInfoActivity() {
			SetUserInfoActivity activity = null;
			if (activityWeakReference != null && activityWeakReference.get() != null) {
				activity = activityWeakReference.get();
			}
			return activity;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SetUserInfoActivity activity = getSetUserInfoActivity();
			switch (msg.what) {
			case HANDLER_SET_USERINFO_SUCCESS:
				// The map built by the IQ callback, so the stored values are the ones the server
				// returned, not the ones typed.
				HashMap<String, Object> otherPara = (HashMap<String, Object>)msg.obj;
				String telephone = otherPara.get("telephone").toString();
				String email = otherPara.get("email").toString();
				String mobile = otherPara.get("mobile").toString();
				// Once the activity is gone or recycleMemory has nulled spUtil, the reply is
				// dropped and nothing is stored.
				if(null!=activity&&null!=activity.spUtil){
					activity.spUtil.setUserEmail(email);
					activity.spUtil.setUserTelephone(telephone);
    				activity.spUtil.setUserMobile(mobile);
					activity.finish();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * @category 设置telephone
	 * @param telephone
	 */
	private void setMyTelephone(String telephone) {
		// Sends a full record: the new telephone plus email and mobile as stored in preferences,
		// with nulls turned into "". For example, a stored mobile of null goes out as "". Nothing
		// is sent and no notice is given when the connection object is null.
		if(ImService.imSmack != null){
			String userid = spUtil.getCurrentUserID();
			String email = spUtil.getUserEmail();
			String mobile = spUtil.getUserMobile();
			if (email == null) {
				email = "";
			}
			if(mobile == null ){
				mobile = "";
			}
			if (telephone == null) {
				telephone = "";
			}
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
    		otherPara.put("userid", userid);
    		otherPara.put("email", email);
    		otherPara.put("mobile", mobile);
    		otherPara.put("telephone", telephone);
    		// The reply to this request arrives through the callback installed by
    		// registerIQListener, not as a return value.
    		ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzusersetting,R.string.iq_lztype_lzusersetting_proce_userinfo, otherPara);
		}
	}
	
	/**
	 * @category 设置email
	 * @param email
	 */
	private void setMyEmail(String email) {
		// Same full-record rule as setMyTelephone, with email taken from the argument and mobile
		// and telephone taken from preferences.
		if(ImService.imSmack != null){
			String userid = spUtil.getCurrentUserID();
			String mobile = spUtil.getUserMobile();
			String telephone = spUtil.getUserTelephone();
			if(email == null){
				email = "";
			}
			if(mobile == null ){
				mobile = "";
			}
			if (telephone == null) {
				telephone = "";
			}
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
    		otherPara.put("userid", userid);
    		otherPara.put("email", email);
    		otherPara.put("mobile", mobile);
    		otherPara.put("telephone", telephone);
    		ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzusersetting,R.string.iq_lztype_lzusersetting_proce_userinfo, otherPara);
		}
	}

	/**
	 * @category 设置mobile
	 * @param mobile
	 */
	private void setMyMobile(String mobile) {
		// Same full-record rule, with mobile taken from the argument and email and telephone taken
		// from preferences.
		if(ImService.imSmack != null){
			String userid = spUtil.getCurrentUserID();
			String email = spUtil.getUserEmail();
			String telephone = spUtil.getUserTelephone();

			if(email == null){
				email = "";
			}
			if(mobile == null ){
				mobile = "";
			}
			if (telephone == null) {
				telephone = "";
			}
			
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
    		otherPara.put("userid", userid);
    		otherPara.put("email", email);
    		otherPara.put("mobile", mobile);
    		otherPara.put("telephone", telephone);
    		ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzusersetting,R.string.iq_lztype_lzusersetting_proce_userinfo, otherPara);
		}
	}

	@Override
	protected void onDestroy() {
		recycleMemory();
		super.onDestroy();
	}
	private void recycleMemory() {
		// Clears the shared slot whichever screen's callback it currently holds, so a later reply
		// is not routed to this destroyed activity.
		if(ImService.imSmack != null&&ImService.imSmack.iIQForUserSettingInterface!=null){
			ImService.imSmack.iIQForUserSettingInterface=null;
		}
		ExitAppliation.getInstance().removeActivity(this);
		backToSetBt.setOnClickListener(null);
		doneBt.setOnClickListener(null);
		setUserInfoEditText.addTextChangedListener(null);
		if(null!=handler){
			// Removes queued replies so preference writes and finish are not attempted after
			// destroy.
			handler.removeCallbacksAndMessages(null);
		}
		if(null!=spUtil){
			spUtil = null;
		}
	}
	
}
