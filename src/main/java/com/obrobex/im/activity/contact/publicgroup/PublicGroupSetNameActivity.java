/*
 * Lets the user edit a public group's name, shows a live count against a 25-character limit, and
 * sends the new name to the IM server as an IQ request. onCreate reads the PublicGroupModel from
 * the launching intent before building the edit view, because that view fills itself from the
 * model. Each text change posts TEXT_IS_UPDATE to a weakly-held Handler, which recounts the length
 * and switches the done button and the over-limit warning. onResume installs an anonymous listener
 * on the shared ImService.imSmack field, whose callbacks either return a result with the group id
 * and "mod" flag, refresh the text, or close back to the group list. onDestroy removes that
 * listener only if it is still the installed one.
 */
package com.obrobex.im.activity.contact.publicgroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.IIQForPublicGroupAbstract;
import com.obrobex.im.view.EditTextWithDel;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 公共群组群名称界面Activity
 *
 */
public class PublicGroupSetNameActivity extends Activity implements View.OnClickListener, TextWatcher {
	
	private TextView titleTextWidget;
	private Button backBt, doneBt;
	private EditTextWithDel etGroupName;
	
	private PublicGroupSetNameHandler publicGroupSetNameHandler;
	private Intent publicGroupModelIntent;
	private PublicGroupModel publicGroupModel;
	/**
	 * Only message code the Handler acts on; both text edits and server-pushed renames post it.
	 */
	private static final int TEXT_IS_UPDATE = 1; // 文本框文字长度改变
	/**
	 * Cached length of the edit text; the Handler recomputes it from etGroupName rather than
	 * trusting the value set in onTextChanged.
	 */
	private int textLength = 0; // 文字的长度
	private TextView tv_text_number;// 字数
	private RelativeLayout text_length;
	private TextView publicgroup_setname_text_out_of;
	/**
	 * Becomes true once the server reports a rename for this group, and is returned to the caller
	 * as the "mod" extra.
	 */
	private boolean publicGroupNameIsMod = false;
	/**
	 * Kept so onDestroy can tell whether the shared listener slot still holds this screen's
	 * listener.
	 */
	private IIQForPublicGroupAbstract iqForPublicGroupListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_userinfo);
		ExitAppliation.getInstance().addActivity(this);
		publicGroupSetNameHandler = new PublicGroupSetNameHandler(this);
		
		initSetGroupNameTitleView();
		// Must run before initSetGroupNameView, which calls publicGroupModel.getGroupName()
		// directly and would throw if the model were still null.
		initPublicGroupModelData();
		initSetGroupNameView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LZImApplication.getInstance().getSpUtil()
				.setCurrentActiviry(getCurrentActivityName());
		// Each resume builds a new listener and overwrites whatever another screen put into the
		// shared field.
		registerIQListener();
	}
	
	private String getCurrentActivityName(){
		String localName = toString();
		// Activity.toString() gives "package.ClassName@hash", so this cuts out the simple class
		// name, e.g. "com.obrobex.im.x.PublicGroupSetNameActivity@41a2" gives
		// "PublicGroupSetNameActivity".
		return localName.substring(localName.lastIndexOf(".")+1, localName.indexOf("@"));
	}
	
	/**
	 * 返回按钮事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToPublicGroupInfoView();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 注册IQ监听器
	 */
	private void registerIQListener() {
		if (ImService.imSmack != null) {
			ImService.imSmack.iIQForPublicGroupInterface = iqForPublicGroupListener = new IIQForPublicGroupAbstract() {
				 /**
				 * 名称更改接收
				 */
				@Override
				 public void receiveIQForGetMod(String groupidResult) {
					 // The flag is set before the empty check, so an empty id marks the name as
					 // modified but leaves this screen open.
					 publicGroupNameIsMod = true;
					 if(!TextUtils.isEmpty(groupidResult)){
						 Intent intent = new Intent();
						 intent.putExtra("groupidResult", groupidResult);
						 intent.putExtra("mod", publicGroupNameIsMod);
						 setResult(Activity.RESULT_OK, intent);
						 finish();
					 }
				 }
				 
				 /**
				 * 在线修改群组名称广播接收
				 */
				 @Override
				 public void receiveIQForSetMod(final String groupidResult, final String oldGroupName, final String newGroupName) {
					 // Events for other groups are ignored.
					 if(publicGroupModel != null && publicGroupModel.getGroupID().equals(groupidResult)){
						 publicGroupNameIsMod = true;
						 if(!TextUtils.isEmpty(newGroupName)){
							 // View changes are posted to the main thread, since Android only
							 // allows view updates there.
							 runOnUiThread(new Runnable() {
								 @Override
								 public void run() {
									 // setText already triggers onTextChanged, which posts its own
									 // TEXT_IS_UPDATE; the message below repeats the same recount.
									 etGroupName.setText(newGroupName);
									 etGroupName.setSelection(newGroupName.length());
									 Message message = new Message();
							  		 message.what = TEXT_IS_UPDATE;
									 publicGroupSetNameHandler.sendMessage(message);
								 }
							});
						 }
					 }
				 }

				 @Override
				 public void receiveIQForSetDeletePCAndAndroidOnlineWithSetNameView(String groupid) {
					 if(publicGroupModel != null && publicGroupModel.getGroupID().equals(groupid)){
						 // The group being edited was removed, so the whole chain back to the
						 // group list is closed.
						 ExitAppliation.getInstance().finishToPublicGroupListActivityWithSetPublicGroupName();
					 }
				 }
			};
		}
	}
	
	/**
	 * 初始化标题栏
	 */
	private void initSetGroupNameTitleView() {
		titleTextWidget = (TextView)findViewById(R.id.title_text);
		backBt = (Button)findViewById(R.id.text_left_btn);
		doneBt = (Button)findViewById(R.id.add_btn);
		titleTextWidget.setText(getString(R.string.contact_chatinfo_publicgroup_name));
		backBt.setText(getString(R.string.contact_chatinfo));
		doneBt.setText(getString(R.string.public_done));
		doneBt.setBackgroundResource(R.drawable.bar_button_blue2x);
		backBt.setOnClickListener(this);
		doneBt.setOnClickListener(this);
	}
	
	/**
	 * 初始化设置公共群组群名称界面
	 */
	private void initSetGroupNameView() {
		publicgroup_setname_text_out_of = (TextView)findViewById(R.id.publicgroup_setname_text_out_of);
		text_length = (RelativeLayout)findViewById(R.id.text_length);
		tv_text_number = (TextView) findViewById(R.id.tv_text_number);
		etGroupName = (EditTextWithDel)findViewById(R.id.et_setting);
		// Makes the counter row visible.
		text_length.setVisibility(View.VISIBLE);
		etGroupName.setText(publicGroupModel.getGroupName());
		textLength = publicGroupModel.getGroupName().length();
		etGroupName.setSelection(textLength);
		// For example a name "Team" shows "4/25".
		tv_text_number.setText(textLength + "/" + 25);
		// Only the empty case is handled here; the over-25 branch and warning are applied by the
		// Handler once the text first changes.
		if(textLength <= 0){
			doneBt.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
			doneBt.setClickable(false);
		}else{
			doneBt.setBackgroundResource(R.drawable.bar_button_blue2x);
			doneBt.setClickable(true);
		}
		// Attached after the initial setText, so filling in the current name posts no update
		// message.
		etGroupName.addTextChangedListener(this);
	}
	
	/**
	 * 初始化从公共群组详细信息界面传递过来的公共群组实体数据
	 */
	private void initPublicGroupModelData() {
		publicGroupModelIntent = getIntent();
		publicGroupModel = (PublicGroupModel)publicGroupModelIntent.getSerializableExtra("publicGroupModel");
	}
	
	/**
	 * 按钮点击事件
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.text_left_btn:
			backToPublicGroupInfoView();
			break;
		case R.id.add_btn:
			String groupname = etGroupName.getText().toString();
			// The 1 to 25 range is checked again here because the button state is only updated
			// later, when the Handler processes its message.
			if(groupname.length() > 0 && groupname.length() <= 25){
				setPublicGroupNameSendIQ(groupname);
			}
			break;
		}
	}
	
	/**
	 * 返回公共群组详细信息界面
	 */
	private void backToPublicGroupInfoView() {
		// With no model, no result is set and this call does not finish the screen.
		if(publicGroupModel != null){
			Intent intent = new Intent();
			 intent.putExtra("groupidResult", publicGroupModel.getGroupID());
			 intent.putExtra("mod", publicGroupNameIsMod);
			 setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * 发送IQ请求设置公共群组名称
	 * @param groupname 新的群组名称
	 */
	private void setPublicGroupNameSendIQ(String groupname) {
		// With no connection the request is dropped without any notice to the user.
		if (ImService.imSmack != null) {
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			String groupid = publicGroupModel.getGroupID();
			otherPara.put("groupid", groupid);
			otherPara.put("groupname", groupname);
			ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzpublicgroup, R.string.iq_lztype_lzpublicgroup_proce_mod, otherPara);
		}
	}
	
	/**
	 * 文本内容改变时候的监听器 -- 1
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/**
	 * 文本内容改变时候的监听器 -- 2
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String edittext = s.toString();
		textLength = edittext.length();
     	// The update is posted to the Handler instead of changing the views directly inside the
     	// text callback.
     	Message message = new Message();
 		message.what = TEXT_IS_UPDATE;
		publicGroupSetNameHandler.sendMessage(message);
		
	}

	/**
	 * 文本内容改变时候的监听器 -- 3
	 */
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	@Override
	protected void onDestroy() {
		// Clearing only when the slot still holds this listener avoids removing one that another
		// screen installed after resuming.
		if (ImService.imSmack != null && ImService.imSmack.iIQForPublicGroupInterface == iqForPublicGroupListener) {
			ImService.imSmack.iIQForPublicGroupInterface = null;
		}
		recycleMemory();
		super.onDestroy();
	}
	
	/**
	 * 回收资源
	 */
	private void recycleMemory() {
		// Sets a shared flag so the message list reloads the next time it is shown.
		LZDataManager.isNeedRefreshMsgListView = true;
		ExitAppliation.getInstance().removeActivity(this);
		if (LZImApplication.chatFaceCache != null) {
			LZImApplication.chatFaceCache.evictAll();
		}
	}
	
	private static class PublicGroupSetNameHandler extends Handler{
		/**
		 * A weak reference lets a finished activity be collected even while messages for it are
		 * still queued.
		 */
		private WeakReference<PublicGroupSetNameActivity> activityWeakReference;
		
		public PublicGroupSetNameHandler(PublicGroupSetNameActivity activity){
			activityWeakReference = new WeakReference<PublicGroupSetNameActivity>(activity);
		}
		
		public PublicGroupSetNameActivity getPublicGroupSetNameActivity(){
			PublicGroupSetNameActivity publicGroupSetNameActivity = null;
			if(activityWeakReference != null && activityWeakReference.get() != null){
				publicGroupSetNameActivity = activityWeakReference.get();
			}
			return publicGroupSetNameActivity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PublicGroupSetNameActivity publicGroupSetNameActivity = getPublicGroupSetNameActivity();
			// Messages that arrive after the activity is gone or finishing are dropped.
			if(publicGroupSetNameActivity == null || publicGroupSetNameActivity.isFinishing()) return;
			switch(msg.what){
			case TEXT_IS_UPDATE:
				// For example 26 characters show "26/25", disable done and show the warning; 0
				// characters disable done and hide the warning; 1 to 25 enable done.
				publicGroupSetNameActivity.textLength = publicGroupSetNameActivity.etGroupName.getText().length();
				publicGroupSetNameActivity.tv_text_number.setText(publicGroupSetNameActivity.textLength + "/" + 25);
				if (publicGroupSetNameActivity.textLength <= 0) {
					publicGroupSetNameActivity.doneBt.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
					publicGroupSetNameActivity.doneBt.setClickable(false);
					publicGroupSetNameActivity.publicgroup_setname_text_out_of.setVisibility(View.GONE);
				} else if (publicGroupSetNameActivity.textLength > 25) {
					publicGroupSetNameActivity.doneBt.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
					publicGroupSetNameActivity.doneBt.setClickable(false);
					publicGroupSetNameActivity.publicgroup_setname_text_out_of.setVisibility(View.VISIBLE);
				} else {
					publicGroupSetNameActivity.doneBt.setBackgroundResource(R.drawable.bar_button_blue2x);
					publicGroupSetNameActivity.doneBt.setClickable(true);
					publicGroupSetNameActivity.publicgroup_setname_text_out_of.setVisibility(View.GONE);
				}
				break;
			}
		}
	}
}
