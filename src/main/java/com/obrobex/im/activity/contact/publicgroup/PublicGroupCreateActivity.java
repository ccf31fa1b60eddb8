/*
 * Lets the user type a group name of 1 to 25 characters and sends a create request for it through
 * the shared ImService.imSmack connection. A TextWatcher posts TEXT_IS_UPDATE on every edit. The
 * handler then updates the "n/25" counter and the over-limit warning, and turns the done button on
 * or off by swapping between the real click listener and an empty one. onResume installs a
 * callback that posts ADD_PUBLIC_GROUP_MODEL_SUCCESS when the server reports the group added, and
 * the handler closes the screen on that message.
 */
package com.obrobex.im.activity.contact.publicgroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.interfaces.IIQForPublicGroupAbstract;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZStringUtil;
import com.obrobex.im.view.EditTextWithDel;

import java.util.HashMap;
import java.util.UUID;

/**
 *	创建公共群组 
 */


public class PublicGroupCreateActivity extends Activity{
	
	private static final String TAG="PublicGroupGreateActivity";
	private static final int ADD_PUBLIC_GROUP_MODEL_SUCCESS=2;
	private static final int TEXT_IS_UPDATE=1;
	
	private Button backBtWidget;
	private Button createGroupBtWidget;
	private TextView titleTextWidget;
	private EditTextWithDel groupNameEditWidget;
	private TextView inputContentLengthTextWidget;
	private TextView textInputOutWidget;
	/**
	 * Last text length seen by the TextWatcher. It is kept across resumes so initData can restore
	 * the counter and button state.
	 */
	private int textContentLength=0;
	
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			//文本改变的消息
			case TEXT_IS_UPDATE:
				// Three cases follow. An empty field gives a grey, inactive button. More than 25
				// characters gives a red counter and the warning, so 30 characters shows "30/25"
				// in red with the button inactive. From 1 to 25 characters, the button is blue and
				// active.
				inputContentLengthTextWidget.setText(textContentLength + "/"
						+ 25);
				textContentLength = groupNameEditWidget.getText().length();
				if (textContentLength <= 0) {
					textInputOutWidget.setVisibility(View.GONE);
					inputContentLengthTextWidget.setTextColor(Color.BLACK);
					createGroupBtWidget.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
					createGroupBtWidget.setClickable(false);
					// setOnClickListener makes a view clickable again, so it is the empty
					// notCheckedListener that actually makes a click do nothing.
					createGroupBtWidget.setOnClickListener(notCheckedListener);
				} else {
					if (textContentLength > 25) {
						textInputOutWidget.setVisibility(View.VISIBLE);
						inputContentLengthTextWidget.setText(textContentLength
								+ "/"
								+ 25);
						inputContentLengthTextWidget.setTextColor(Color.RED);
						createGroupBtWidget.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
						createGroupBtWidget.setClickable(false);
						createGroupBtWidget.setOnClickListener(notCheckedListener);
					} else {
						textInputOutWidget.setVisibility(View.GONE);
						inputContentLengthTextWidget.setText(textContentLength
								+ "/"
								+ 25);
						inputContentLengthTextWidget.setTextColor(Color.BLACK);
						createGroupBtWidget.setBackgroundResource(R.drawable.bar_button_blue2x);
						createGroupBtWidget.setClickable(true);
						createGroupBtWidget
								.setOnClickListener(onClickListener);
					}
				}
				break;		
			// The group model in msg.obj is not read; success only closes the screen.
			case ADD_PUBLIC_GROUP_MODEL_SUCCESS:
				finish();
				break;
			}
		};
	};
	
	
	//设置事件监听
	private View.OnClickListener onClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			//返回
			case R.id.text_left_btn:
				finish();
				break;
			//保存
			case R.id.text_right_btn:
				// The name is trimmed, then filtered for XML special characters with a space
				// appended, then trimmed again. The 1–25 check is repeated on the filtered result,
				// because it can differ in length from what was typed.
				String publicgroupname=LZStringUtil.filterSpecialCharOfXml(groupNameEditWidget.getText().toString().trim()+" ");
				publicgroupname=publicgroupname.trim();
				String createGroupName=publicgroupname;
				if (createGroupName.length() > 25|| createGroupName.length()<=0) {
					return ;
				}
				createPublicGroup(createGroupName);
				break;
			}
		}
	};
	
	
	/**
	 * Empty listener used while the name is empty or too long.
	 */
	private View.OnClickListener notCheckedListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d(TAG,"进入创建群界面");
		setContentView(R.layout.publicgroup_create);
		ExitAppliation.getInstance().addActivity(this);
		initPublicGroupGreateTitleView();
		initPublicGroupGreateView();
	}
	
	//初始化头部视图
	private void initPublicGroupGreateTitleView(){
		titleTextWidget=(TextView)findViewById(R.id.title_text);
		backBtWidget=(Button)findViewById(R.id.text_left_btn);
		createGroupBtWidget=(Button)findViewById(R.id.text_right_btn);
		titleTextWidget.setText(getResources().getString(R.string.contact_chatinfo_publicgroup_name));
		backBtWidget.setText(getResources().getString(R.string.public_back));
		createGroupBtWidget.setText(getResources().getString(R.string.public_done));
		
		backBtWidget.setOnClickListener(onClickListener);
		createGroupBtWidget.setOnClickListener(onClickListener);
	}
	
	//初始化输入视图
	private void initPublicGroupGreateView(){
		groupNameEditWidget=(EditTextWithDel)findViewById(R.id.et_group_name);
		inputContentLengthTextWidget=(TextView)findViewById(R.id.tv_text_number);
		textInputOutWidget=(TextView)findViewById(R.id.tv_text_out_of);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// initData sets the counter and button from the stored length before the watcher starts
		// reporting new edits.
		initData();
		updateEditText();
		registerIQListener();
	}
	
	
	private void registerIQListener(){
		if(ImService.imSmack!=null){
			// This replaces the shared field, so while this screen is active the group screen's
			// rename and delete callbacks are not installed until that screen resumes. The result
			// is posted to the handler so that finish runs on the thread that created the handler.
			ImService.imSmack.iIQForPublicGroupInterface=new IIQForPublicGroupAbstract(){
				@Override
				public void receiveIQForAdd(
						PublicGroupModel publicGroupModel) {
					
					Message message=new Message();
					message.what=ADD_PUBLIC_GROUP_MODEL_SUCCESS;
					message.obj=publicGroupModel;
					handler.sendMessage(message);
				}
			};
		}
	}
	
	//初始化数据
	private void initData(){
		// Puts the cursor at the end of the text the field already holds.
		groupNameEditWidget.setSelection(textContentLength);
		inputContentLengthTextWidget.setText(textContentLength + "/"+ 25);
		if (textContentLength <= 0) {
			createGroupBtWidget.setBackgroundResource(R.drawable.rightbarbuttonbkgx);
			createGroupBtWidget.setClickable(false);
			createGroupBtWidget.setOnClickListener(notCheckedListener);
		}else {
			createGroupBtWidget.setBackgroundResource(R.drawable.bar_button_blue2x);
			createGroupBtWidget.setClickable(true);
			createGroupBtWidget.setOnClickListener(onClickListener);
		}
	}
	
	
	public void updateEditText(){
		groupNameEditWidget.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count){
				String edittext = s.toString();
				textContentLength= edittext.length();
				Message message=new Message();
				message.what=TEXT_IS_UPDATE;
				handler.sendMessage(message);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
	
				
			}
			
			
			@Override
			public void afterTextChanged(Editable s){
				
				
			}
		});
	}
	
	private void createPublicGroup(String groupname) {
		// With no connection nothing is sent and the screen stays open.
		if (ImService.imSmack != null) {
			// The id is "PG" followed by a random 36-character UUID string, 38 characters in all.
			// It is sent with the name in the parameter map.
			String groupid="PG"+UUID.randomUUID().toString();
			HashMap<String, Object> otherPara=new HashMap<String, Object>();
			otherPara.put("groupname", groupname);
			otherPara.put("groupid", groupid);
			ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzpublicgroup, R.string.iq_lztype_lzpublicgroup_proce_add, otherPara);
		}
	}
	
	@Override
	protected void onDestroy() {
		recycleMemory();
		super.onDestroy();
	}
	
	private void recycleMemory(){
		ExitAppliation.getInstance().removeActivity(this);
		// Removes pending messages so a late success message cannot call finish on a destroyed
		// activity.
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
		}
	}

}
