/*
 * Lets the user type a name for a new personal contact group and asks the server to create it.
 * Each text change records the length and posts a message, and the handler then updates the "n/25"
 * counter and the over-length warning, and enables or disables the done button. Tapping done sends
 * an IQ through ImService.imSmack, which carries a random group id and a display index one past
 * the stored maximum. The listener registered in onResume hears the reply, and on success the
 * handler returns isNeedUpdateUserGroup as true and closes the screen. The back button and back
 * key return the flag unchanged.
 */
package com.obrobex.im.activity.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.UserGroupDB;
import com.obrobex.im.interfaces.IIQForMyGroupAbstract;
import com.obrobex.im.util.L;
import com.obrobex.im.view.EditTextWithDel;

import java.util.HashMap;
import java.util.UUID;

/**
 * 我的分组创建界面
 * */
public class ContactCreateUserGroupActivity extends Activity implements TextWatcher{
 
	private EditTextWithDel contact_adduser_create_groupname_et;//输入框
	private TextView titleTextWidget,contact_adduser_create_text_out_of,contact_adduser_create_text_number; 		// 标题内容
	
	private Button backBt,finishBt; 														// 返回按钮、完成按钮
	
	/**
	 * Raw character count stored by onTextChanged. updateView reads it on each resume to place the
	 * cursor and set the done button's state.
	 */
	private int textLength = 0;																// 文本的长度				
	
	/**
	 * Taken from the "intentKey" extra. The caller must supply it, because equals is called on it
	 * when the back label is chosen.
	 */
	private String fromIntentKey;
	
	private final int TEXT_LENGTH_UPDATE = 1,												// 更新文本长度值消息
			 		  HANDLER_ADD_GROUP_SUCCESS = 2;										// 添加分组成功消息
	
	//是否需要更新分组的标识符
	private boolean isNeedUpdateUserGroup = false;
	
	/** 本界面注册到连接上的IQ监听器 **/
	private IIQForMyGroupAbstract iqListener;
	
	/**
	 * Built on the thread that constructs the activity. IQ callbacks and text events reach the
	 * views and finish() only through this handler.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){											// 消息处理器

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
				// Reads the length from the edit field itself. For example, 0 chars shows "0/25"
				// and a disabled button, 26 shows "26/25" in red with the warning, and 10 shows
				// "10/25" in black with the button enabled.
				case TEXT_LENGTH_UPDATE:
									  textLength = contact_adduser_create_groupname_et.getText().length();
									  contact_adduser_create_text_number.setText(textLength+"/"+25);
									  if (textLength<=0){
										  contact_adduser_create_text_out_of.setVisibility(View.GONE);
										  contact_adduser_create_text_number.setTextColor(Color.BLACK);
										  
										  finishBt.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
										  finishBt.setClickable(false);
										  // Setting the no-op listener is what makes the button do
										  // nothing, because setting a click listener on a view
										  // also makes it clickable again.
										  finishBt.setOnClickListener(notCheckedListener);
										  return;
									  }
									  if (textLength>25){
										  contact_adduser_create_text_out_of.setVisibility(View.VISIBLE);
										  
										  contact_adduser_create_text_number.setText(textLength+"/"+25);
										  contact_adduser_create_text_number.setTextColor(Color.RED);
										  
										  finishBt.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
										  finishBt.setClickable(false);
										  finishBt.setOnClickListener(notCheckedListener);
									  } else {
										  contact_adduser_create_text_out_of.setVisibility(View.GONE);
										  contact_adduser_create_text_number.setText(textLength+"/"+25);
										  contact_adduser_create_text_number.setTextColor(Color.BLACK);
										  
										  finishBt.setBackgroundResource(R.drawable.bar_button_blue2x);
										  finishBt.setClickable(true);
										  finishBt.setOnClickListener(onClickListener);
									  }
									  break;
			    
				
				case HANDLER_ADD_GROUP_SUCCESS:         /** 我的分组添加 - 添加分组成功 **/ 
									 // The result must be set before finish() so that the calling
									 // screen receives the true flag.
									 synchronized (this) {
										 isNeedUpdateUserGroup = true;
										 
										 Intent in = new Intent();             									     
										 in.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);              	
										 setResult(Activity.RESULT_OK, in);   
									 }
									 finish();
									 break;
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contact_adduser_creategroup);	
		
		ExitAppliation.getInstance().addActivity(this);
		
		fromIntentKey = getIntent().getStringExtra("intentKey");
		// Lets a caller that has already seen a change pass the flag on, so that leaving by back
		// still reports it.
		isNeedUpdateUserGroup = getIntent().getBooleanExtra("isNeedUpdateUserGroup", false); //接受其他页面链接过来时传过参数
		
		initContactAddCreateGroupTitleView();		//初始化我的分组创建界面标题
		initContactAddCreateGroupView();			//初始化我的分组创建界面内容
	}
	
	
	/** 初始化我的分组创建界面标题 **/
	private void initContactAddCreateGroupTitleView(){
		titleTextWidget = (TextView) findViewById(R.id.title_text);
		backBt = (Button) findViewById(R.id.text_left_btn);
		finishBt = (Button) findViewById(R.id.text_right_btn);	
		
		titleTextWidget.setText(getString(R.string.contact_add_create_usergroup));
		
		// Any other key leaves the label from the layout, which the truncation below still applies
		// to.
		if(fromIntentKey.equals("ContactEdit")){
			backBt.setText(getString(R.string.contact_edit_admin_usergroup));
		} else if(fromIntentKey.equals("ContactAdd")){
			backBt.setText(getString(R.string.contact_add_select_usergroups));
		}
		String nav_text_left_btnText = backBt.getText().toString();
		
		finishBt.setText(getString(R.string.public_done));
		
		// Keeps the first 8 characters and appends "...". For example, a 12-character label shows
		// as its first 8 characters plus "...".
		if (nav_text_left_btnText.length()>8){
			backBt.setText(nav_text_left_btnText.substring(0,8)+"...");
		}
	}
	
	
	/** 初始化我的分组创建界面内容 **/
	private void initContactAddCreateGroupView(){
		contact_adduser_create_groupname_et = (EditTextWithDel) findViewById(R.id.contact_adduser_create_groupname_et);
		contact_adduser_create_text_out_of = (TextView) findViewById(R.id.contact_adduser_create_text_out_of);
		contact_adduser_create_text_number = (TextView) findViewById(R.id.contact_adduser_create_text_number);
		
		contact_adduser_create_groupname_et.addTextChangedListener(this);					//给输入框添加文本改变监听器
		
		
		
		//绑定返回按钮 完成按钮监听器
		backBt.setOnClickListener(onClickListener);
		// This is only the initial binding, because updateView in onResume replaces the listener
		// to match the current length.
		finishBt.setOnClickListener(onClickListener);
		
	}
	
	
	/** 完成按钮不可用时的空监听器 **/
	private View.OnClickListener notCheckedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			return ;
		}
	};
	
	/** 返回按钮 完成按钮监听器 **/
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.text_left_btn:
				Intent in = new Intent();             									     
	            in.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);              	
	            // 设置结果，并进行传送  
	            setResult(Activity.RESULT_OK, in); 
				finish(); 
				break;
			// The length check here uses trimmed text, while the counter counts the raw text. "
			// ab  " shows 6/25 and sends "ab", and a name of only spaces passes the counter but
			// sends nothing.
			case R.id.text_right_btn:
				String newGroupName = contact_adduser_create_groupname_et.getText().toString().trim();
				if (newGroupName.length()>25){
					return ;
				}
				if (newGroupName.length()<=0){
					return ;
				}
				createGroupItem(newGroupName);
				break;
			}
		}
	};
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		updateView();
		// Runs on every resume, so each return to the screen installs a fresh listener in the
		// shared slot.
		registerIQListener();
	}
	
	
	/** 监听收到的IQ **/
	private void registerIQListener(){
		
		// imSmack holds a single group-IQ listener, so the screen registered most recently
		// receives the replies. recycleMemory clears the slot only while it still holds this
		// screen's listener.
		ImService.imSmack.iIQForMyGroupInterface = iqListener = new IIQForMyGroupAbstract(){

			@Override
			public void receiveIQForAdd(boolean addGroupResult) {
				// A false result is ignored and the screen stays open for another try.
				if (addGroupResult){
					L.d("ContactAddCreateGroupActivity", "分组创建成功");
					synchronized(this){
						Message message = new Message();
						message.what = HANDLER_ADD_GROUP_SUCCESS;
						handler.sendMessage(message);
					}
				}
			}
		
		};
	}
	
	
	private void updateView(){
		// Puts the cursor after the restored text. textLength must not exceed the field's content.
		contact_adduser_create_groupname_et.setSelection(textLength);						//设置光标位置
		contact_adduser_create_text_number.setText(textLength+"/"+25);
		
		if (textLength<=0 || textLength>25){
			finishBt.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
			finishBt.setClickable(false);
			finishBt.setOnClickListener(notCheckedListener);
		} else{
			finishBt.setBackgroundResource(R.drawable.bar_button_blue2x);
			finishBt.setClickable(true);
			finishBt.setOnClickListener(onClickListener);
		}
	}

	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Counts whitespace too. Only the done button trims the name.
		textLength = s.toString().length();
		
		Message message = new Message();
		message.what = TEXT_LENGTH_UPDATE;
		handler.sendMessage(message);
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	//----------------------------------------- 重写返回键  start -----------------------------------------
	
	/** 处理返回键 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns the flag as RESULT_OK, the same way the on-screen back button does.
		if (keyCode == event.KEYCODE_BACK) {
			Intent in = new Intent();             									     
            in.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);              	
            // 设置结果，并进行传送  
            setResult(Activity.RESULT_OK, in); 
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//----------------------------------------- 重写返回键  end -----------------------------------------
	
		
	
	/** 创建新的分组 **/
	private void createGroupItem(String newGroupName){
		// Without an imSmack connection nothing is sent, and the screen stays open with no
		// feedback.
		if (ImService.imSmack!=null){
			String uuidString = UUID.randomUUID().toString();
			String userid = LZImApplication.getInstance().getSpUtil().getCurrentUserID();
			UserGroupDB userGroupDB = new UserGroupDB(this);
			
			// One past the largest stored index. For example, a maximum of 3 gives the new group
			// index 4.
			int showindex = userGroupDB.getMaxShowIndex() + 1;
			
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			otherPara.put("groupid", uuidString);
			otherPara.put("groupname", newGroupName);
			otherPara.put("userid", userid);
			otherPara.put("showindex", showindex);
			
			// The reply arrives asynchronously through receiveIQForAdd on the listener registered
			// in onResume.
			ImService.imSmack.sendLZIQToXmppServer(
					R.string.iq_lztype_lzmygroup, 
					R.string.iq_lztype_lzmygroup_proce_add, 
					otherPara
			);
		}
	}
	
	
	
	@Override
	protected void onDestroy() {
		recycleMemory();
		super.onDestroy();
	}
		
	
	/** 回收内存 **/
	private void recycleMemory(){
		ExitAppliation.getInstance().removeActivity(this);
		
		// The check keeps this screen from clearing a listener that another screen has since
		// installed.
		if (ImService.imSmack!=null && ImService.imSmack.iIQForMyGroupInterface==iqListener){
			ImService.imSmack.iIQForMyGroupInterface = null;
		}
		
		if (handler!=null){
			// Drops queued length or success messages so that none of them reaches this activity
			// after it is destroyed.
			handler.removeCallbacksAndMessages(null);
		}
	}
}
