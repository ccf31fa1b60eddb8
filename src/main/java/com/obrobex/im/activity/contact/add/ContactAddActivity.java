/*
 * Menu screen with three entries: add a friend, join a public group, and create a public group. At
 * startup the XML content layout is moved into the pull-to-refresh scroll view. Each entry first
 * checks network state, then tags one shared server-check listener with a key and calls the
 * inherited isConnectedWithServer. When the ping reply arrives, the listener posts a message, and
 * the handler opens the matching screen. Creating a group is refused once the user has created as
 * many public groups as the stored limit. isNeedUpdateUserGroup arrives from the intent, goes to
 * the group-selection screen, comes back through request code 4, and is returned on back.
 */
package com.obrobex.im.activity.contact.add;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.contact.publicgroup.PublicGroupCreateActivity;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.util.L;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshScrollView;

import java.util.LinkedList;

/**
 * 添加联系人界面
 * */
public class ContactAddActivity extends ActivitySupport implements View.OnClickListener{
	private static final String TAG="ContactAddActivity";
	
	
	private LinearLayout linearly;										// 内容布局，移入下拉刷新滚动视图
	/**
	 * Kept only so that the content layout can be detached from it in onCreate.
	 */
	private ViewGroup parent; 											// 内容布局原来的父控件
	
	private LinearLayout add_friends, 									// 添加好友
					     add_groups, 									// 添加群组
					     create_groups;									// 创建群组
	
	private LZPullToRefreshScrollView mPullScrollView;					// 下拉刷新Scrollview
	private ScrollView mScrollView;										// 滚动视图
		
	private View contactAddView; 										// 联系人-添加视图
	
	/**
	 * Message codes for the handler. Only the first three are posted in this class.
	 */
	private final int HANDLER_ADD_FRIENDS = 1,		  									// 添加好友
					  HANDLER_ADD_GROUPS = 2,		  									// 添加群
					  HANDLER_CREATE_GROUPS = 3,	  									// 创建群
					  CREATE_USERGROUP_RESULT = 4;										// 创建分组结果
	
	
	//是否需要更新分组的标识符
	private boolean isNeedUpdateUserGroup = false;
	
	/**
	 * A single instance shared by all three entries. Its key is overwritten on each tap, so the
	 * last entry tapped decides which screen the next ping reply opens.
	 */
	private ContactAddConnectWithServerListener addConnectWithServerListener;			// 服务器连接检测监听器
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d(TAG, "进入添加联系人界面");
		
		contactAddView = View.inflate(this, R.layout.add_contacts, null);
		setContentView(contactAddView);
		
		ExitAppliation.getInstance().addActivity(this);
		isNeedUpdateUserGroup = getIntent().getBooleanExtra("isNeedUpdateUserGroup", false);
		
		mPullScrollView = (LZPullToRefreshScrollView)findViewById(R.id.contactadd_scrollview);
		mScrollView = mPullScrollView.getRefreshableView();
		linearly = (LinearLayout) findViewById(R.id.contactadd_linearly);
		parent = (ViewGroup) linearly.getParent();
		
	    // A view can have only one parent, so the layout must be removed before it is added to the
	    // scroll view. Otherwise addView throws IllegalStateException.
	    parent.removeView(linearly);
	    mScrollView.addView(linearly);
	    
	    addConnectWithServerListener = new ContactAddConnectWithServerListener();
		initContactAddView(); 					// 初始化联系人-添加视图
	}
	
	
	/** 初始化联系人-添加视图 **/
	private void initContactAddView(){
		// Called before the inherited nav_ fields below are used.
		super.getNavAreaControl();
		
		
		// 中间内容
		nav_titleText.setVisibility(View.VISIBLE);								// 中间标题
		nav_titleText.setTextColor(Color.WHITE);								// 标题文字颜色
		
		// 左侧按钮
		nav_text_left_btn.setVisibility(View.VISIBLE);		
		nav_text_left_btn.setTextColor(Color.WHITE);
		nav_text_left_btn.setText(getResources().getString(R.string.main_contact));		// 返回到联系人
		
		add_friends = (LinearLayout) findViewById(R.id.add_friends);			// 添加好友
		add_groups = (LinearLayout) findViewById(R.id.add_groups);				// 添加群组
		create_groups = (LinearLayout) findViewById(R.id.create_groups);		// 创建群组

		nav_titleText.setText(getString(R.string.contact_add));					// 标题文字-添加
		
		// 监听
		add_friends.setOnClickListener(this);
		add_groups.setOnClickListener(this);
		create_groups.setOnClickListener(this);
		nav_text_left_btn.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    // The override is empty, so this screen registers no IQ listener of its own.
	    registerIQListener();
	}
	
	/** 注册IQ监听器 **/
	@Override
	protected void registerIQListener(){
	}
	
	//----------------------------------------- 重写返回键  start -----------------------------------------
	/** 处理返回键 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns the current flag, including any update received from the group-selection screen.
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
	
	/** 内容点击处理 **/
	@Override
	public void onClick(final View v) {
		
		switch (v.getId()) {
			case R.id.text_left_btn: 						/** 左侧按钮 **/
								 Intent in = new Intent();             									     
								 synchronized (in) {
									 in.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);              	
									 setResult(Activity.RESULT_OK, in); 
								 }
								 finish(); 
								 break;
			
			case R.id.add_friends:							 /** 添加好友 **/ 
								 // A state of 0 is treated as no network. The dialog is shown and
								 // no server check is started.
								 if(NetUtil.getNetWorkState(this) == 0) {
								     //提示无网络连接的对话框
								     LZDialog.showRadioDialog(this,
								           getString(R.string.public_dialog_title), 
								           getString(R.string.public_network_check), 
								           getString(R.string.public_ok), 
								           8, 
								           null);
								    
								    return;
								 }
								 addConnectWithServerListener.setKeyValue("add_friends"); 
							     // The outcome arrives later in onAfterReceivePingIQ, which routes
							     // by the key set just above.
							     super.isConnectedWithServer(addConnectWithServerListener);
								 break;
								 
			case R.id.add_groups:							 /** 添加群 **/
								 if(NetUtil.getNetWorkState(this) == 0) {
									 //提示无网络连接的对话框
									 LZDialog.showRadioDialog(this,
									           getString(R.string.public_dialog_title), 
									           getString(R.string.public_network_check), 
									           getString(R.string.public_ok), 
									           8, 
									           null);
									    
									 return;
								}
								 addConnectWithServerListener.setKeyValue("add_groups"); 
							     super.isConnectedWithServer(addConnectWithServerListener);
								 break;
								 
			case R.id.create_groups:						/** 创建群 **/	
								 if(NetUtil.getNetWorkState(this) == 0) {
									  //提示无网络连接的对话框
									  LZDialog.showRadioDialog(this,
										        getString(R.string.public_dialog_title), 
										        getString(R.string.public_network_check), 
										        getString(R.string.public_ok), 
										        8, 
										        null);
									    
									  return;
								  }
								 addConnectWithServerListener.setKeyValue("create_groups"); 
							     super.isConnectedWithServer(addConnectWithServerListener);
								 break;					 
		}
	}
	
	
	private class ContactAddConnectWithServerListener implements ConnectWithServerListener{
		private String mKeyValue;
		
		public ContactAddConnectWithServerListener(){
		}
		
		public void setKeyValue(String keyValue){
			mKeyValue = keyValue;
		}

		@Override
		public void onAfterReceivePingIQ(String connState) {
			// connState is not inspected, so any reply opens the tagged screen. A key that matches
			// none of the three posts nothing.
			if(mKeyValue.equals("add_friends")){				// 按Key值调用不同消息
				Message message = new Message();
				message.what = HANDLER_ADD_FRIENDS;
				handler.sendMessage(message);
			} else if(mKeyValue.equals("add_groups")){
				Message message = new Message();
				message.what = HANDLER_ADD_GROUPS;
				handler.sendMessage(message);
			} else if(mKeyValue.equals("create_groups")){
				Message message = new Message();
				message.what = HANDLER_CREATE_GROUPS;
				handler.sendMessage(message);
			}
		}
	}
	
	
	/** 联系人添加页面消息处理器 **/
	private Handler handler = new Handler(){

		@Override	
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case HANDLER_ADD_FRIENDS: /** 添加好友 **/
									  Intent loadAddUserIntent = new Intent(ContactAddActivity.this, ContactAddSelectGroupActivity.class);
									  loadAddUserIntent.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);
									  // Request code 4 pairs with the case in onActivityResult
									  // that reads back the updated flag.
									  startActivityForResult(loadAddUserIntent, 4);
									  break;
									  
				case HANDLER_ADD_GROUPS: /** 加入其他公共组界面 **/
									  Intent addToPublicGroupModelIntent = new Intent(ContactAddActivity.this, ContactAddToPublicGroupModelActivity.class);
									  // Started without a result, so joining a group never changes
									  // isNeedUpdateUserGroup.
									  startActivity(addToPublicGroupModelIntent);
									    
									  break;
				case HANDLER_CREATE_GROUPS: /** 创建群组 **/
									 // 统计创建群组的数量
									 
									 getCurrentUserID();
				                     PublicGroupDB publicgroupDB = new PublicGroupDB(ContactAddActivity.this);
					            	 String currentUserID = LZImApplication.getInstance().getSpUtil().getCurrentUserID();
					            	 // Loads public groups of type "0" from the local database.
					            	 // Only groups whose creator equals the current user id are
					            	 // counted.
					            	 LinkedList<PublicGroupModel> mCurrentPublicGroupModelList = publicgroupDB.getPublicGroupsByType("0", null);
					            	 
					            	 int nowCreateCount = 0;
					            	 for (int i=0;i<mCurrentPublicGroupModelList.size();i++) {
					            		 PublicGroupModel publicgroupmodel = mCurrentPublicGroupModelList.get(i);
					            		 if (publicgroupmodel.getCreater().equals(currentUserID))
					            			 nowCreateCount++;
									 }
					            	 
					            	 int maxCreateCount = getSpUtil().getPublicGroupCreateCount(); 
					            	 // For example, 3 groups of which 2 were created by this user,
					            	 // against a limit of 2, gives 2 >= 2, so the dialog is shown.
					            	 if (nowCreateCount>=maxCreateCount){
					            		 
					            		 LZDialog.showRadioDialog(ContactAddActivity.this,
											        getString(R.string.public_dialog_title), 
											        getString(R.string.contact_chatinfo_publicgroup_dialog_groupcount_is_upper_limit), 
											        getString(R.string.public_ok), 
											        0, 
											        null);
									     
									     // Returns before the create screen is opened.
									     return;
					            	 }
					            	 
						             Intent publicgroupcreateintent = new Intent(ContactAddActivity.this, PublicGroupCreateActivity.class);
						             startActivity(publicgroupcreateintent);
						             
									  break;
					
			}
		}
	};
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The flag changes only on RESULT_OK with a non-null intent. A cancelled or empty result
		// leaves it as it was.
		switch(requestCode){
		//接收选择分组界面返回的数据
		case 4: if(resultCode == Activity.RESULT_OK){
						if (data!=null){
							isNeedUpdateUserGroup = data.getBooleanExtra("isNeedUpdateUserGroup", false);
						}
				}
				break;
		}
	}
	
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pending open-screen messages are dropped so that none of them fires after the activity
		// is destroyed.
		handler.removeCallbacksAndMessages(null);
		add_friends.setOnClickListener(null);
		add_groups.setOnClickListener(null);
		create_groups.setOnClickListener(null);
		nav_text_left_btn.setOnClickListener(null);
		
		linearly = null;
		parent = null;
		add_friends = null;
		add_groups = null;
		create_groups = null;
		mPullScrollView = null;
		mScrollView = null;
		contactAddView = null;
		handler = null;
		// The listener's key is cleared along with the reference.
		addConnectWithServerListener.mKeyValue = null;
		addConnectWithServerListener = null;
		
		// When the global flag is set, a garbage-collection request runs on the service's executor
		// instead of the UI thread.
		if(LZDataManager.isRecycleGC){
			// 异步回收内存
			ImService.getLZIMServiceHandler().execute(new Runnable(){

				@Override
				public void run() {
					System.gc();
				}
				
			});
			
		}
	}
}
