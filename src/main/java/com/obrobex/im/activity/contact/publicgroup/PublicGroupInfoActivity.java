/*
 * Shows the details screen of one public group chat and lets the current user act on it according
 * to their role. The creator can rename the group, manage admins, remove members or delete the
 * group; an admin gets the add-member and remove-member rows and can quit; a plain member can view
 * and quit. The group model arrives in the launching Intent, and onCreate builds the views and
 * fills them from that model plus local database lookups for admins, creator and member count.
 * Actions go out as IQ requests through the shared ImService.imSmack, and replies come back
 * through three listener objects that onResume installs on it. Those replies either update views
 * with runOnUiThread or post a code to the handler, and child screens report back through
 * onActivityResult with request codes 2, 4 and 6.
 */
package com.obrobex.im.activity.contact.publicgroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.contact.PublicUserListActivity;
import com.obrobex.im.activity.contact.chat.ChatLogActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleActivity;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.PublicGroupFriendDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.interfaces.IIQForChatLogAbatract;
import com.obrobex.im.interfaces.IIQForPublicGroupAbstract;
import com.obrobex.im.interfaces.IIQForPublicGroupNotificationAbatract;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class PublicGroupInfoActivity extends Activity implements OnClickListener {
	
	private final static String TAG = "PublicGroupInfoActivity";//LogCat标签
	private static final int DELETE_PUBLIC_GROUP_MODEL = 1;//收到创建者删除群聊广播后的消息标记
	private Button backBt, groupInfoBt;//返回按钮,群组删除或者退出
	private TextView titleTextWidget;//标题
	private TextView tv_group_name, tv_create_name, tv_create_time, tv_group_member_num, tv_nav_group_name;//群组名、创建者、创建时间、群成员数、群导航名称
	private RelativeLayout load_troop_member, load_search_chat_log, load_group_file, del_troop_member, load_set_group_admin, load_set_group_name, load_download_chat_log;//群成员、搜索聊天记录、群共享、删除群成员、设置群管理人员、设置群名称、下载聊天记录
	private PublicGroupDB publicGroupDB;//群组数据库
	private PublicGroupFriendDB publicGroupFriendDB;//群组成员数据库
	private UserDB userDB;//用户数据库
	private ImageView iv_goto_groupname;//跳转群组名称
	private static final int MOD_PUBLIC_GROUP_MODEL = 2;//收到修改群名称广播后的消息标记
	private static final int QUIT_SET_PUBLIC_GROUP_MODEL = 11;//普通成员退出群聊后，更新群成员数量
	private static final int QUIT_PUBLIC_GROUP_MODEL = 3;//收到退出群聊广播后的消息标记
	private static final int DELUSER_GET_PUBLIC_GROUP_MODEL = 4;//删除群成员后，获取新群值对消息标记
	private static final int CLEARUSER_PUBLIC_GROUP_MODEL = 5;//清空群成员后，更新群成员数量
	private static final int ADD_USER_RESULT = 6;//收到添加群成员结果后的消息标记
	private static final int NOT_ADDUSER_PUBLIC_GROUP_MODEL = 7;//群成员数量已达上限,无法添加消息标记
	private static final int HANDLE_CHATLOG_NULL = 8;//查询聊天记录结果为空后的消息的标记 
	private static final int HANDLE_CHATLOG_DOWNLOAD_SUCCESS = 9;//下载聊天记录成功后的消息标记 
	private static final int HANDLE_CHATLOG_DOWNLOAD_START = 10;//开始下载聊天记录的消息标记
	private static final int HANDLE_CURRENTUSER_SET_ADDADMIN = 12;//当前用户设为了管理员
	private static final int HANDLE_CURRENTUSER_SET_REMOVEADMIN = 13;//当前用户被取消了管理员身份
	private String publicGroupId;//群组ID
	private String groupName;//群名称
	private String createID;//创建群组的用户ID
	private PublicGroupModel publicGroupModel;//群组对象
	/**
	 * Set to true by the rename callback or by a result from PublicGroupSetNameActivity; onResume
	 * reads it to re-show the name, and backToChatView reports it to the caller.
	 */
	private boolean mod = false;//是否更改过名称
	private LZSharePreferenceUtil spUtil;//轻度自定义SharedPreference工具类对象
	private Intent publicGroupModelIntent;//从群组昵称跳转过来携带的数据Intent
	private UserModel groupCreateFromUserModel;//群创建者用户对象
	private Dialog downLoadChatLogDialog;//下载聊天记录等待Dialog
	private LZPullToRefreshScrollView mPullScrollView;
	private ScrollView mScrollView;
	private LinearLayout group_admin;//设置群管理布局
	private RelativeLayout rl_adduser;//添加群成员布局
	/**
	 * Filled from the group-member table in initGroupInfoData and refreshGroupInfoDataWithAdmin;
	 * whether the current user's ID is in it decides the admin view.
	 */
	private LinkedList<String> groupAdminUserIDList = new LinkedList<String>(); //群管理员id列表

	
	/**
	 * 获取PublicGroupModel()
	 * 
	 * @return 返回PublicGroupModel()
	 * */
	public PublicGroupModel getPublicGroupModel() {
		// Loads the model lazily from PublicGroupDB by publicGroupId only while none is held. Once
		// a model is set, this returns that same object, including one replaced by callbacks or
		// results. Called before initGroupInfoData has set publicGroupId, it passes a null id.
		if (publicGroupModel == null) {
			PublicGroupDB publicGroupDB = new PublicGroupDB(this);
			String groupID = publicGroupId;
			publicGroupModel = publicGroupDB.getPublicGroupModel(groupID);
		}
		return publicGroupModel;
	}

	
	/**
	 * onCreate()
	 * 
	 * @param savedInstanceState
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The three database helpers receive the application context rather than the activity.
		userDB = new UserDB(getApplicationContext());
		publicGroupDB = new PublicGroupDB(getApplicationContext());
		publicGroupFriendDB = new PublicGroupFriendDB(getApplicationContext());
		setContentView(R.layout.chat_publicgroup_info);
		// spUtil must be set before initChatGroupInfoView reads the chat-log switch from it, and
		// before initGroupInfoData compares user IDs with it.
		spUtil = LZImApplication.getInstance().getSpUtil();
		//将Activity添加到堆栈
		ExitAppliation.getInstance().addActivity(this);
		// Both app-wide lists get this activity here, and recycleMemory removes it again from
		// onDestroy.
		LZImApplication.getInstance().addNowTabActivity(this);
		//初始化视图
		mPullScrollView = (LZPullToRefreshScrollView) findViewById(R.id.publicgroupinfo_scrollview);
		mScrollView = mPullScrollView.getRefreshableView();
		LinearLayout linearly = (LinearLayout) findViewById(R.id.publicgroupinfo_linearly);
		ViewGroup parent = (ViewGroup) linearly.getParent();
		// The content layout is detached from its inflated parent first because a View may have
		// only one parent; adding it to the inner ScrollView while still attached would throw
		// IllegalStateException.
		parent.removeView(linearly);
		mScrollView.addView(linearly);
		// Order matters here. The view lookups must finish before initGroupInfoData changes
		// visibility and text on group_admin, groupInfoBt and the rows, and the progress dialog
		// must exist before any download click.
		initTitleView();
		initChatGroupInfoView();
		initDownLoadChatLogDialog();
		initGroupInfoData();
	}
	
	
	/**
	 * 初始化群聊天详情视图
	 * */
	private void initChatGroupInfoView() {
		group_admin = (LinearLayout) findViewById(R.id.group_admin);
		iv_goto_groupname = (ImageView) findViewById(R.id.iv_goto_groupname);
		tv_group_name = (TextView) findViewById(R.id.tv_group_name);
		tv_create_name = (TextView) findViewById(R.id.tv_create_name);
		tv_create_time = (TextView) findViewById(R.id.tv_create_time);
		tv_group_member_num = (TextView) findViewById(R.id.tv_group_member_num);
		tv_nav_group_name = (TextView) findViewById(R.id.tv_nav_group_name);
		load_troop_member = (RelativeLayout) findViewById(R.id.load_troop_member);
		load_set_group_admin = (RelativeLayout) findViewById(R.id.load_set_group_admin);
		rl_adduser = (RelativeLayout) findViewById(R.id.rl_adduser);
		load_set_group_name = (RelativeLayout) findViewById(R.id.load_set_group_name);
		load_group_file = (RelativeLayout) findViewById(R.id.load_group_file);
		load_search_chat_log = (RelativeLayout)findViewById(R.id.load_search_chat_log);
		load_download_chat_log = (RelativeLayout)findViewById(R.id.load_download_chat_log);
		// One button whose label and action depend on role: it reads as delete for the creator and
		// quit for everyone else, and onClick chooses the action by comparing the creator with the
		// current user.
		groupInfoBt = (Button) findViewById(R.id.exit_settings);
		load_troop_member.setOnClickListener(this);
		load_set_group_admin.setOnClickListener(this);
		rl_adduser.setOnClickListener(this);
		load_group_file.setOnClickListener(this);
		load_search_chat_log.setOnClickListener(this);
		// When the chat-log switch is off, the download row and its divider are hidden and get no
		// listener, so the download case in onClick is not reached.
		if(spUtil.getOpenChatlogFunction())
		{
			findViewById(R.id.publicgroupinfo_downloadchatlog_line).setVisibility(View.VISIBLE);
			load_download_chat_log.setVisibility(View.VISIBLE);
			load_download_chat_log.setOnClickListener(this);
		}
		else
		{
			findViewById(R.id.publicgroupinfo_downloadchatlog_line).setVisibility(View.GONE);
			load_download_chat_log.setVisibility(View.GONE);
		}
		load_set_group_name.setOnClickListener(this);
		load_group_file.setOnClickListener(this);
		groupInfoBt.setOnClickListener(this);
	}
	
	
	/**
	 * 初始化下载聊天记录等待Dialog
	 * */
	private void initDownLoadChatLogDialog()
	{
		// Created once and reused: the handler shows it when a download starts and dismisses it on
		// either chat-log reply.
		downLoadChatLogDialog = DialogUtil.getProgressDialog(this);
	}
	
	
	/**
	 * 初始化标题视图
	 * */
	private void initTitleView() {
		backBt = (Button)findViewById(R.id.text_left_btn);
		titleTextWidget = (TextView)findViewById(R.id.title_text);
		backBt.setTextColor(Color.WHITE);
		titleTextWidget.setTextColor(Color.WHITE);
		titleTextWidget.setText(getString(R.string.contact_chatinfo));
		backBt.setText(getString(R.string.public_back));
		backBt.setOnClickListener(this);
	}

	
	/**
	 * onResume()
	 * */
	@Override
	protected void onResume() {
		super.onResume();
		rl_adduser.setOnClickListener(this);
		// Recounts members from the local user table on each resume, so changes made in child
		// screens show on return. publicGroupModel must already be set by initGroupInfoData.
		tv_group_member_num.setText(userDB.getUsersAndSortList(3, publicGroupModel.getGroupID(), true, null).size() + getResources().getString(R.string.public_member));
		// After a rename, the title and header re-read the name from the current model. setEms
		// sizes each label to the character count; for example, a 6-character name gives a width
		// of 6 ems.
		if (mod) {
			if(publicGroupModel != null && !TextUtils.isEmpty(publicGroupModel.getGroupName()))
			{
				groupName = publicGroupModel.getGroupName();
				tv_group_name.setEms(groupName.length());
				tv_nav_group_name.setEms(groupName.length());
				tv_group_name.setText(groupName);
				tv_nav_group_name.setText(groupName);
			}
		}
		// Records this screen's simple class name as the current activity, using
		// getCurrentActivityName.
		spUtil.setCurrentActiviry(getCurrentActivityName());
		// A registration failure is only logged; listeners installed before the failure stay in
		// place.
		try{
			registerIQListener();
		}
		catch(Exception e)
		{
			L.d(TAG, "监听器注册失败: "+e.getMessage());
		}
	}
	
	
	/**
	 * 获取当前的Activity名称
	 * */
	private String getCurrentActivityName(){
		String contextString = this.toString();    
        // Takes the text between the last dot and the @ of Object.toString, which has the form
        // class name @ hash. For example,
        // com.obrobex.im.activity.contact.publicgroup.PublicGroupInfoActivity@41a2b3c0 gives
        // PublicGroupInfoActivity.
        String activityName= contextString.substring(contextString.lastIndexOf(".") + 1, contextString.indexOf("@"));
        L.d(TAG, activityName);
        return activityName;
	}
	
	
	/**
	 * 注册较验解析监听器
	 * */
	private void registerIQListener()
	{
		// Each call replaces the three listener fields on the shared imSmack instance, so replies
		// go to whichever screen registered last. When imSmack is null, nothing is installed and
		// no replies reach this screen.
		if(ImService.imSmack != null)
		{
			ImService.imSmack.iIQForPublicGroupNotificationInterface = new IIQForPublicGroupNotificationAbatract()
			{
				
				//回调监听响应同意用户加入群聊
				@Override
				public void receiverIQForAgreeJoinWithPublicGroupInfoView(String groupid)
				{
					// Only a join to the group shown here triggers a recount; an empty id is
					// ignored.
					if (!TextUtils.isEmpty(groupid)) {
						if(publicGroupId.equals(groupid))
						{
							updatePublicGroupMemberNum();
						}
					}
				}
				
				//监听响应IQ群组模块，群管理员身份设置:有新的用户被设定为群管理员
				@Override
				public void receiverIQForAddAdminWithPublicGroupInfoActivity(String groupid, String adminuser)
				{
					if(publicGroupId.equals(groupid))
					{
						//当前用户被设为管理员
						if(spUtil.getCurrentUserID().equals(adminuser))
						{
							Message currentUserAddAdminMsg = new Message();
							currentUserAddAdminMsg.what = HANDLE_CURRENTUSER_SET_ADDADMIN;
							sendToHandler(currentUserAddAdminMsg);
						}
					}
				}
				
				//监听响应IQ群组模块，群管理员身份设置:有新的用户被取消群管理员权限
				@Override
				public void receiverIQForRemoveAdminWithPublicGroupInfoActivity(String groupid, String removeuser)
				{
					if(publicGroupId.equals(groupid))
					{
						//当前用户被取消了管理员
						if(spUtil.getCurrentUserID().equals(removeuser))
						{
							// The admin ID list is emptied here, so refreshGroupInfoDataWithAdmin
							// rebuilds it from the database once the dialog is confirmed.
							groupAdminUserIDList.clear();
							Message currentUserRemoveAdminMsg = new Message();
							currentUserRemoveAdminMsg.what = HANDLE_CURRENTUSER_SET_REMOVEADMIN;
							sendToHandler(currentUserRemoveAdminMsg);
						}
					}
				}
				
			};
			//回调监听群聊天组销毁监听响应
			ImService.imSmack.iIQForPublicGroupInterface = new IIQForPublicGroupAbstract()
			{
				
				@Override
				public void receiverIQForMemberAgreeAdd(boolean agreeAddResult)
				{
					// A successful approval carries no group id, so the count for this screen's
					// group is refreshed.
					if(agreeAddResult)
					{
						updatePublicGroupMemberNum();
					}
				}
				
				//删除群聊结果
				@Override
				public void receiveIQForDelete(boolean deleteResult) 
				{
					// Reply to the delete request sent from onClick. On success, the handler
					// closes the chat activity and then this one.
					if(deleteResult)
					{
						Message message = new Message();
			 	    	message.what = DELETE_PUBLIC_GROUP_MODEL;
			 	    	sendToHandler(message);
					}
				}
				
				
				//清空群成员结果
				@Override
				public void receiverIQForClearUser(boolean clearUserResult, String groupid) 
				{
					if(clearUserResult && publicGroupId.equals(groupid))
					{
						Message message = new Message();
			 	    	message.what = CLEARUSER_PUBLIC_GROUP_MODEL;
			 	    	// msg.obj carries the group id, so the handler can reload that model
			 	    	// before recounting.
			 	    	message.obj = groupid;
			 	    	sendToHandler(message);
					}
				}
				
				
				//退出群聊结果
				@Override
				public void receiverIQForQuit(boolean quitResult, String userid) 
				{
					// Reply to the quit request sent from onClick; the handler then closes the
					// chat activity and this screen.
					if(quitResult)
					{
						Message message = new Message();
			 	    	message.what = QUIT_PUBLIC_GROUP_MODEL;
			 	    	sendToHandler(message);
					}
				}
				
				
				//群成员退出群聊的通知结果
				@Override
				public void receiverIQForSetQuit(boolean quitResult, String groupid, String userid) 
				{
					// Two separate checks follow. When another user quits, the member count is
					// refreshed through the handler. When the current user quit this group, the
					// activity stack is unwound back to the group list instead.
					if(quitResult && !spUtil.getCurrentUserID().equals(userid))
					{
						Message message = new Message();
						message.what = QUIT_SET_PUBLIC_GROUP_MODEL;
			 	    	sendToHandler(message);
					}
					if(quitResult)
					{
						if(spUtil.getCurrentUserID().equals(userid) && publicGroupId.equals(groupid))
						{
							ExitAppliation.getInstance().finishToPublicGroupListActivityWithPublicGroupInfo();
						}
					}
				}
				
				
				//更改群名结果
				@Override
				public void receiveIQForSetMod(String groupidResult, String oldGroupName, String newGroupName)
				{
					L.d(TAG, "群组名称发生变化");
					if(!publicGroupId.equals(groupidResult))
					{
						return;
					}
					groupName = newGroupName;
					// Only a rename of this screen's group gets here, and it reloads the model.
					publicGroupModel = publicGroupDB.getPublicGroupModel(groupidResult);
					// Views are updated on the UI thread, and mod is set there too, so onResume
					// and backToChatView report the new name. An empty new name leaves the views
					// and mod untouched, although groupName and the model were already updated.
					if(!TextUtils.isEmpty(groupName))
					{
						runOnUiThread(new Runnable()
						{

							@Override
							public void run() 
							{
								tv_group_name.setEms(groupName.length());
								tv_group_name.setText(groupName);
								tv_nav_group_name.setEms(groupName.length());
								tv_nav_group_name.setText(groupName);
								mod = true;
							}
							
						});
					}
				}
				
				
				//普通群成员退群联动更新响应
				@Override
				public void receiveIQForSetDeletePCAndAndroidOnlineWithPublicGroupInfoView(String groupid) 
				{
					// When the callback names this screen's group, the activity stack is unwound
					// to the group list.
					if(groupid.equals(publicGroupId))
					{
						ExitAppliation.getInstance().finishToPublicGroupListActivityWithPublicGroupInfo();
					}
				}
				
				
				//监听层回调响应涉及到群管理员，群创建者，群成员更改监听 
				@Override
				public void receiveIQForSetDelete(boolean deleteResult, String groupid, String userid) 
				{
					//群创建者退群，群管理员，群成员收到退群通知
					if(deleteResult && publicGroupId.equals(groupid))
					{
						Message message = new Message();
						message.what = DELETE_PUBLIC_GROUP_MODEL;
			 	    	sendToHandler(message);
					}
				}
				
				
				//监听层回调响应涉及到群管理员，群创建者，群成员更改监听 
				@Override
				public void receiverIQForSetDelUser(boolean delUserResult, String userid, String groupid)
				{
					// Removing another user only refreshes the count. Removing the current user
					// from this group closes the chat activity and this screen through
					// DELETE_PUBLIC_GROUP_MODEL, the same path as a deleted group.
					if(delUserResult && !userid.equals(spUtil.getCurrentUserID()))
					{
						updatePublicGroupMemberNum();
					}
					if(delUserResult && userid.equals(spUtil.getCurrentUserID()))
					{
						if(groupid.equals(publicGroupId))
						{
							Message message = new Message();
							message.what = DELETE_PUBLIC_GROUP_MODEL;
				 	    	sendToHandler(message);
						}
					}
				}
			};
			
			
			//回调监听下载群聊天记录
			ImService.imSmack.iIQForChatLogInterface = new IIQForChatLogAbatract()
			{
				//回调监听群组聊天记录是否为空
				@Override
				public void receiveIQForDownloadChatLogNull(boolean chatlogisnull)
				{
					// Only a true value is acted on; the handler then dismisses the progress
					// dialog and tells the user there is no chat log.
					if(chatlogisnull)
					{
						Message message = new Message();
						message.what = HANDLE_CHATLOG_NULL;
						sendToHandler(message);
					}
				}
				
				
				//回调监听下载聊天记录结果
				@Override
				public void receiveIQForDownloadChatLogSuccess(boolean chatLogResult) 
				{
					// Only a true value is acted on; the handler then dismisses the progress
					// dialog and opens the chat log screen.
					if(chatLogResult)
					{
						Message message = new Message();
						message.what = HANDLE_CHATLOG_DOWNLOAD_SUCCESS;
						sendToHandler(message);
					}
				}
			};
		}
	}
	
	
	/**
	 * 更新群成员数量
	 * */
	private void updatePublicGroupMemberNum()
	{
		// Counts members from the local user table rather than the model's stored total. It runs
		// on the UI thread because IQ listeners call it as well as the handler.
		runOnUiThread(new Runnable()
		{

			@Override
			public void run() 
			{
				tv_group_member_num.setText(userDB.getUsersAndSortList(3, publicGroupModel.getGroupID(), true, null).size() + getResources().getString(R.string.public_member));
			}
			
		});
	}
	
	
	/**
	 * 刷新群管理员权限用户界面
	 * */
	private void refreshGroupInfoDataWithAdmin()
	{
		// Reloads the model from the database and repeats the role setup of initGroupInfoData for
		// the current admin state; the confirm buttons of the admin-change dialogs call it.
		publicGroupModel = publicGroupDB.getPublicGroupModel(publicGroupId);
    	String groupName = publicGroupModel.getGroupName();
    	publicGroupId = publicGroupModel.getGroupID();
    	createID = publicGroupModel.getCreater();
    	L.d(TAG, "群创建者ID为: "+createID);
    	//群管理员ID组装列表
		LinkedList<UserModel> adminUserList = publicGroupFriendDB.getGroupUsersList(publicGroupId, "1");
		for(int i = 0; i < adminUserList.size(); i++)
		{
			groupAdminUserIDList.add(adminUserList.get(i).getUserID());
		}
    	// Roles are checked in order: creator first, then admin by membership in the ID list.
    	// Otherwise the rename arrow, the rename row and the admin block are hidden.
    	if(createID.equals(spUtil.getCurrentUserID()))
    	{
    		group_admin.setVisibility(View.VISIBLE);
    		initGroupCreaterView();
    	}
    	else
    	{
    		if(groupAdminUserIDList.contains(spUtil.getCurrentUserID()))
    		{
    			initGroupAdminView();
    		}
    		else
    		{
    			iv_goto_groupname.setVisibility(View.GONE);
    			load_set_group_name.setVisibility(View.GONE);
        		group_admin.setVisibility(View.GONE);
    		}
    	}
		// The creator's name is shown only when the user table has that user with a non-empty
		// display name; otherwise the label keeps its previous text.
		groupCreateFromUserModel = userDB.getUserModel(createID);
		tv_group_name.setText(groupName);
		tv_nav_group_name.setText(groupName);
		tv_create_time.setText(LZDateUtil.date2Str(publicGroupModel.getCreateTime()));
		if(groupCreateFromUserModel != null && !TextUtils.isEmpty(groupCreateFromUserModel.getShowUserName_Ext()))
		{
			try
			{
				tv_create_name.setText(groupCreateFromUserModel.getShowUserName_Ext());
			}
			catch(Exception e){}
		}
		// The stored total is written first, then replaced by the count of local members on the
		// next setText.
		tv_group_member_num.setText(publicGroupModel.getAlluserCount()+getResources().getString(R.string.public_member));
		rl_adduser.setOnClickListener(this);
		tv_group_member_num.setText(userDB.getUsersAndSortList(3, publicGroupModel.getGroupID(), true, null).size() + getResources().getString(R.string.public_member));
		if (mod)
		{
			groupName = publicGroupModel.getGroupName();
			tv_group_name.setEms(groupName.length());
			tv_nav_group_name.setEms(groupName.length());
			tv_group_name.setText(groupName);
			tv_nav_group_name.setText(groupName);
		}
	}
	
	
	/**
	 * Created on the thread that builds the activity, the main thread, so every handleMessage case
	 * runs on the UI thread. recycleMemory clears its queue and nulls the field, and after that
	 * sendToHandler drops messages.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	 {

		 @Override
 		 public void handleMessage(Message msg) 
		 {
 			 super.handleMessage(msg);
 			 switch (msg.what)
 			 {
 		 		 // Used both when the group is deleted and when the current user is removed: it
 		 		 // closes the chat activity held by ExitAppliation, then this one.
 		 		 case DELETE_PUBLIC_GROUP_MODEL:
 		 			 ExitAppliation.getInstance().finishChatActivity();
 		 			 finish();
 		 			 break;
 		 		 case MOD_PUBLIC_GROUP_MODEL:
 		 			 groupName = msg.obj.toString();
 		 			 tv_group_name.setEms(groupName.length());
 		 			 tv_group_name.setText(groupName);
 		 			 break;
 		 		 case QUIT_SET_PUBLIC_GROUP_MODEL:
 		 			 // Reloads the model so getAlluserCount reflects the quit. This refresh uses
 		 			 // the stored total rather than a local member count.
 		 			 publicGroupModel = publicGroupDB.getPublicGroupModel(publicGroupId);
		 			 tv_group_member_num.setText(publicGroupModel.getAlluserCount()+getResources().getString(R.string.public_member));
 		 			 break;
 		 		 case QUIT_PUBLIC_GROUP_MODEL:
 		 			 ExitAppliation.getInstance().finishChatActivity();
 		 			 finish();
 		 			 break;
 		 		 case DELUSER_GET_PUBLIC_GROUP_MODEL:
 		 			 // msg.obj is the model returned by the member-removal screen. When it is
 		 			 // null, the model is reloaded from the database, and any failure during the
 		 			 // recount is logged rather than thrown.
 		 			 PublicGroupModel resultPublicGroupModel = (PublicGroupModel)msg.obj;
 		 			 publicGroupModel = resultPublicGroupModel;
 		 			 try
 		 			 {
 		 				 if(publicGroupModel == null)
 		 				 {
 		 					 publicGroupModel = publicGroupDB.getPublicGroupModel(publicGroupId);
 		 				 }
 		 				 updatePublicGroupMemberNum();
 		 			 }
 		 			 catch(Exception e)
 		 			 {
 		 				 L.d(TAG, "群组聊天信息界面更新群成员数量发生异常: "+e.getMessage());
 		 			 }
 		 			 break;
 		 		 case CLEARUSER_PUBLIC_GROUP_MODEL:
 		 			 String groupid = msg.obj.toString();
 		 			 // Reloads the model by the id the clear callback passed, then recounts local
 		 			 // members.
 		 			 publicGroupModel = publicGroupDB.getPublicGroupModel(groupid);
 		 			 tv_group_member_num.setText(userDB.getUsersAndSortList(3, publicGroupModel.getGroupID(), true, null).size() + getResources().getString(R.string.public_member));
 		 			 break;
 		 		 case NOT_ADDUSER_PUBLIC_GROUP_MODEL:
 		 			 // Shown when adding the chosen people would reach the configured member
 		 			 // limit; onActivityResult makes that check.
 		 			 LZDialog.showRadioDialog(PublicGroupInfoActivity.this,getString(R.string.public_dialog_title),
  	 					 getString(R.string.contact_chatinfo_publicgroup_dialog_usercount_is_upper_limit),
  	     				getString(R.string.public_ok), 0,
  	     				null);
 		 			 break;
 		 		 case HANDLE_CHATLOG_NULL:
 		 			// Both chat-log replies dismiss the progress dialog first; an empty log only
 		 			// informs the user.
 		 			if(downLoadChatLogDialog != null && downLoadChatLogDialog.isShowing())
 		 			{
 		 				downLoadChatLogDialog.dismiss();
 		 			}
 		 			 LZDialog.showRadioDialog(PublicGroupInfoActivity.this,null, getString(R.string.chatlog_chatlogisnull),
 		 					 getString(R.string.public_ok), 8,
 		 					 null);
 		 			 break;
 		 		 case HANDLE_CHATLOG_DOWNLOAD_SUCCESS:
 		 			 if(downLoadChatLogDialog != null && downLoadChatLogDialog.isShowing())
 		 			 {
 		 				downLoadChatLogDialog.dismiss();
 		 			 }
 		 			 // Marks the chat log screen as current, then opens it with the same extras
 		 			 // the search row uses.
 		 			 spUtil.setCurrentActiviry("chatlogactivity");
 		 			 Intent searchMixGroupChatLog = new Intent(PublicGroupInfoActivity.this, ChatLogActivity.class);
 		 			 searchMixGroupChatLog.putExtra("chatLog_Key", "search_publicGroupModel_chatLog");
 		 			 searchMixGroupChatLog.putExtra("publicGroupModel", publicGroupModel);
 		 			 startActivity(searchMixGroupChatLog);
 		 			 break;
 		 		 case HANDLE_CHATLOG_DOWNLOAD_START:
 		 			 // The dialog is shown only if it is not already visible, so a second start
 		 			 // message leaves the single dialog as it is.
 		 			 if(downLoadChatLogDialog != null && !downLoadChatLogDialog.isShowing())
 		 			 {
 		 				downLoadChatLogDialog.show();
 		 			 }
 		 			 break;
 		 		 case HANDLE_CURRENTUSER_SET_ADDADMIN:
 		 			 // The role views are rebuilt only after the user confirms this dialog.
 		 			 LZDialog.showRadioDialog(PublicGroupInfoActivity.this,getString(R.string.public_dialog_title),
 		 					getString(R.string.contact_publicgroup_notification_addAdminToYou),
 		 					getString(R.string.public_ok), 0,
 		 					new LZDialog.DialogClickListener(){

								@Override
								public void confirm() 
								{
									refreshGroupInfoDataWithAdmin();
								}

								@Override
								public void cancel() 
								{}
 		 						
 		 					}
 		 					);
 		 			 break;
 		 		 case HANDLE_CURRENTUSER_SET_REMOVEADMIN:
 		 			 LZDialog.showRadioDialog(PublicGroupInfoActivity.this,getString(R.string.public_dialog_title),
  	 					getString(R.string.contact_publicgroup_notification_removeAdminToYou),
  	 					getString(R.string.public_ok), 0,
  	 					new LZDialog.DialogClickListener(){

								@Override
								public void confirm() 
								{
									refreshGroupInfoDataWithAdmin();
								}

								@Override
								public void cancel() 
								{}
  	 							
  	 					}
  	 					);
 		 			 break;
 		 	}
 		}
	};
	
	
	/**
	 * 初始化群聊天信息数据
	 * */
	private void initGroupInfoData() {
		publicGroupModelIntent = getIntent();
		// Requires a PublicGroupModel extra under the key publicGroupModel. Its id, name and
		// creator drive the rest of the screen, and the publicGroupId set here is what every
		// callback compares against.
		publicGroupModel = (PublicGroupModel) publicGroupModelIntent.getSerializableExtra("publicGroupModel");
    	String groupName = publicGroupModel.getGroupName();
    	publicGroupId = publicGroupModel.getGroupID();
    	createID = publicGroupModel.getCreater();
    	L.d(TAG, "群创建者ID为: "+createID);
    	//群管理员ID组装列表
		LinkedList<UserModel> adminUserList = publicGroupFriendDB.getGroupUsersList(publicGroupId, "1");
		for(int i = 0; i < adminUserList.size(); i++)
		{
			groupAdminUserIDList.add(adminUserList.get(i).getUserID());
		}
    	// Same role checks as refreshGroupInfoDataWithAdmin, applied to the model from the Intent.
    	if(createID.equals(spUtil.getCurrentUserID()))
    	{
    		group_admin.setVisibility(View.VISIBLE);
    		initGroupCreaterView();
    	}
    	else
    	{
    		if(groupAdminUserIDList.contains(spUtil.getCurrentUserID()))
    		{
    			initGroupAdminView();
    		}
    		else
    		{
    			iv_goto_groupname.setVisibility(View.GONE);
    			load_set_group_name.setVisibility(View.GONE);
        		group_admin.setVisibility(View.GONE);
    		}
    	}
		groupCreateFromUserModel = userDB.getUserModel(createID);
		tv_group_name.setText(groupName);
		tv_nav_group_name.setText(groupName);
		tv_create_time.setText(LZDateUtil.date2Str(publicGroupModel.getCreateTime()));
		if(groupCreateFromUserModel != null && !TextUtils.isEmpty(groupCreateFromUserModel.getShowUserName_Ext()))
		{
			try
			{
				tv_create_name.setText(groupCreateFromUserModel.getShowUserName_Ext());
			}
			catch(Exception e){}
		}
		// The initial count is the model's stored total; onResume then replaces it with the
		// locally counted members.
		tv_group_member_num.setText(publicGroupModel.getAlluserCount()+getResources().getString(R.string.public_member));
	}
	
	
	/**
	 * 初始化群主界面
	 * 
	 * */
	private void initGroupCreaterView()
	{
		// Creator view: the rename arrow is shown, the remove-member row gets a listener and the
		// bottom button reads as delete. The set-admin row keeps its layout visibility.
		iv_goto_groupname.setVisibility(View.VISIBLE);
		del_troop_member = (RelativeLayout) findViewById(R.id.del_troop_member);
		del_troop_member.setOnClickListener(this);
		groupInfoBt.setText(getResources().getString(R.string.contact_chatinfo_delete_publicgroup));
	}
	
	
	/**
	 * 初始化群管理员界面
	 * */
	private void initGroupAdminView()
	{
		// Admin view: the admin block is shown but the set-admin row inside it is hidden, the
		// add-member and remove-member rows are active, and the bottom button reads as quit.
		iv_goto_groupname.setVisibility(View.GONE);
		group_admin.setVisibility(View.VISIBLE);
		load_set_group_admin.setVisibility(View.GONE);
		rl_adduser.setVisibility(View.VISIBLE);
		del_troop_member = (RelativeLayout) findViewById(R.id.del_troop_member);
		del_troop_member.setOnClickListener(this);
		groupInfoBt.setText(getResources().getString(R.string.contact_chatinfo_exit_publicgroup));
	}
	
	
	/**
	 * onClick()
	 * 
	 * @param View
	 * */
	@Override
	public void onClick(View v) {
		Intent loadTroopMemberIntent,loadSetPublicGroupAdminIntent, loadDelTroopMemberIntent, loadGroupFileIntent, setGroupModelNameIntent, loadSearchGroupChatLogIntent;
		switch (v.getId()) 
		{
		 	case R.id.text_left_btn://返回
		 		backToChatView();
		 		break;
		 	case R.id.load_set_group_name://设置群组名称
		 		// Only the creator opens the rename screen; the row stays visible for admins, but
		 		// their tap does nothing. onActivityResult matches request code 2.
		 		if(createID.equals(spUtil.getCurrentUserID()))
		 		{
		 			setGroupModelNameIntent = new Intent(PublicGroupInfoActivity.this, PublicGroupSetNameActivity.class);
		 			setGroupModelNameIntent.putExtra("publicGroupModel", publicGroupModel);
		 			startActivityForResult(setGroupModelNameIntent, 2);	
		 		}
		 		break;
		 	case R.id.load_troop_member://查看群成员
		 		loadTroopMemberIntent = new Intent(PublicGroupInfoActivity.this, PublicUserListActivity.class);
		 		// The member list screen takes its mode from the Group_Key extra; the remove case
		 		// below uses a different key and request code 4.
		 		loadTroopMemberIntent.putExtra("Group_Key", "search_troop_member");
		 		loadTroopMemberIntent.putExtra("publicGroupModel", publicGroupModel);
		 		startActivity(loadTroopMemberIntent);
		 		break;
		 	case R.id.load_set_group_admin://添加或移除管理员
		 		loadSetPublicGroupAdminIntent = new Intent(PublicGroupInfoActivity.this, PublicGroupSetAdminActivity.class);
		 		loadSetPublicGroupAdminIntent.putExtra("publicGroupModel", publicGroupModel);
		 		startActivity(loadSetPublicGroupAdminIntent);
		 		break;
		 	case R.id.rl_adduser://添加群成员
		 		adduser();
		 		break;
		 	case R.id.load_group_file://群共享
		 		loadGroupFileIntent = new Intent(PublicGroupInfoActivity.this, PublicGroupFileActivity.class);
		 		loadGroupFileIntent.putExtra("publicGroupModel", publicGroupModel);
		 		startActivity(loadGroupFileIntent);
		 		break;
		 	case R.id.load_search_chat_log://搜索聊天记录
		 		loadSearchGroupChatLogIntent = new Intent(PublicGroupInfoActivity.this, ChatLogActivity.class);
		 		loadSearchGroupChatLogIntent.putExtra("chatLog_Key", "search_publicGroupModel_chatLog");
		 		loadSearchGroupChatLogIntent.putExtra("publicGroupModel", publicGroupModel);
		 		startActivity(loadSearchGroupChatLogIntent);
		 		break;
		 	case R.id.load_download_chat_log://下载聊天记录
		 		// A state of 0 is treated as no connection, so only a dialog is shown. Otherwise
		 		// the show-progress message is queued before the IQ is sent, and one of the two
		 		// chat-log callbacks dismisses the dialog.
		 		if(NetUtil.getNetWorkState(this) == 0)//当前无网络连接
				{
					LZDialog.showRadioDialog(PublicGroupInfoActivity.this,getString(R.string.public_dialog_title),
		 	     			 getString(R.string.public_network_check),getString(R.string.public_ok), 8, null);
				}
				else
				{
					Message message = new Message();
					message.what = HANDLE_CHATLOG_DOWNLOAD_START;
					handler.sendMessage(message);
					downloadChatLogByTime();
				}
		 		break;
		 	case R.id.exit_settings://删除群，并退出到消息列表界面,或者退群
		 		// The role is re-checked from the model's creator at click time. The creator
		 		// confirms a delete sent with the creator's ID; anyone else confirms a quit sent
		 		// with their own ID. Nothing is sent when imSmack is null.
		 		if(publicGroupModel.getCreater().equals(spUtil.getCurrentUserID()))
		 		{
		 			LZDialog.showSelectDialog(PublicGroupInfoActivity.this,getString(R.string.public_dialog_title),
			 					 getString(R.string.contact_chatinfo_publicgroup_dialog_delete),
			     				getString(R.string.public_ok), getString(R.string.public_cancel),0,
			     				new LZDialog.DialogClickListener() 
	     						{

									@Override
									public void confirm() {
										if(ImService.imSmack != null)
				     					{
				     						HashMap<String,Object> otherPara = new HashMap<String,Object>();
				     						otherPara.put("userid", publicGroupModel.getCreater());
				     						otherPara.put("groupid",publicGroupModel.getGroupID());
				     						ImService.imSmack.sendLZIQToXmppServer(
				     								R.string.iq_lztype_lzpublicgroup,
				     								R.string.iq_lztype_lzpublicgroup_proce_delete,
				     								otherPara);
				     					}
									}

									@Override
									public void cancel() 
									{}
	     						});
		 		}
		 		else
		 		{
		 			LZDialog.showSelectDialog(PublicGroupInfoActivity.this,getString(R.string.public_dialog_title),
			 					 getString(R.string.contact_chatinfo_publicgroup_dialog_quit),
			     				getString(R.string.public_ok), getString(R.string.public_cancel),0,
			     				new LZDialog.DialogClickListener() {
									
									@Override
									public void confirm() {
										if(ImService.imSmack != null)
				     					{
				     						HashMap<String,Object> otherPara = new HashMap<String,Object>();
				     						otherPara.put("userid", spUtil.getCurrentUserID());
				     						otherPara.put("groupid",publicGroupModel.getGroupID());
				     						ImService.imSmack.sendLZIQToXmppServer(
				     								R.string.iq_lztype_lzpublicgroup,
				     								R.string.iq_lztype_lzpublicgroup_proce_quit,
				     								otherPara);
				     					}
									}
									
									@Override
									public void cancel() 
									{}
									
								});
		 		}
		 		break;
		 	case R.id.del_troop_member://删除群成员
		 		loadDelTroopMemberIntent = new Intent(PublicGroupInfoActivity.this, PublicUserListActivity.class);
		 		loadDelTroopMemberIntent.putExtra("Group_Key", "del_troop_member");
		 		loadDelTroopMemberIntent.putExtra("publicGroupModel", publicGroupModel);
		 		startActivityForResult(loadDelTroopMemberIntent, 4);
		 		break;
		}
	}
	
	
	/**
	 * 根据时间段下载会话聊天记录
	 * 
	 * */
	private void downloadChatLogByTime()
	{
		// Sends a download request for this group, identified by dialogid, with msgid and datetime
		// sent empty. Nothing is sent when imSmack or the model is null.
		if(ImService.imSmack != null && publicGroupModel != null)
		{
			HashMap<String,Object> otherPara = new HashMap<String,Object>();
			otherPara.put("msgid", "");
			otherPara.put("datetime", "");
			otherPara.put("dialogid",publicGroupModel.getGroupID());
			otherPara.put("downloadtype", 1);
			ImService.imSmack.sendLZIQToXmppServer(
					R.string.iq_lztype_lzchatlog,
					R.string.iq_lztype_lzchatlog_proce_downloadchatlogbytime,
					otherPara);
		}
	}
	
	
	/**
	 * 添加群成员方法
	 * */
	private void adduser() {
		ArrayList<UserModel> userModels = new ArrayList<UserModel>();
		// The locally stored members are copied into a new list passed as selectedpeople; the
		// chooser's result returns under request code 6.
		ArrayList<UserModel> userModelsList = userDB.getUsersAndSortList(3, publicGroupModel.getGroupID(), true, null);
		for (int i = 0; i < userModelsList.size(); i++) {
			userModels.add(userModelsList.get(i));
		}

		Intent intent = new Intent(this, ChoosePeopleActivity.class);
		intent.putExtra("selectedpeople", userModels);
		startActivityForResult(intent, 6);
	}

	
	/**
	 * 监听button事件,当点击键盘中的返回键时，执行动作
	 * 
	 * @param int
	 * @param KeyEvent
	 * @return Event事件
	 * */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyDown = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// While the download dialog is showing, or if it was never created, the back key
			// returns false without calling super, so the default back handling does not run and
			// the screen stays open. Otherwise backToChatView sets the result and finishes before
			// super runs.
			if(downLoadChatLogDialog == null || downLoadChatLogDialog.isShowing())
			{
				return keyDown;
			}
			backToChatView();
			keyDown = super.onKeyDown(keyCode, event);
		}
		return keyDown;
	}

	
	/**
	 * 回退到群聊天界面
	 * */
	private void backToChatView()
	{
		// The caller always gets RESULT_OK. The mod extra tells it whether the name changed, and
		// groupid is added only when it did.
		if (mod) {
			Intent intent = new Intent();
			intent.putExtra("mod", true);
			intent.putExtra("groupid", publicGroupModel.getGroupID());
			setResult(RESULT_OK, intent);
		} else {
			Intent intent = new Intent();
			intent.putExtra("mod", false);
			setResult(RESULT_OK, intent);
		}
		finish();
	}
	
	
	/**
	 * onActivityResult()
	 * 
	 * @param requestCode ,resultCode,Intent
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 2, the rename screen: stores its mod flag and reloads the model by the
		// returned id, and onResume then shows the name.
		if (requestCode == 2 && resultCode == RESULT_OK && data != null) 
		{
			String groupid = data.getStringExtra("groupidResult");
			mod = Boolean.valueOf(data.getBooleanExtra("mod", false));
			PublicGroupDB pgdb = new PublicGroupDB(PublicGroupInfoActivity.this);
			publicGroupModel = pgdb.getPublicGroupModel(groupid);
		} 
		else if (requestCode == 4 && resultCode == RESULT_OK && data != null)
		{
			PublicGroupModel publicGroupModel = (PublicGroupModel) data.getSerializableExtra("publicGroupModel");
			Message message = new Message();
			message.what = DELUSER_GET_PUBLIC_GROUP_MODEL;
	    	message.obj = publicGroupModel;
	    	handler.sendMessage(message);
		}
		else if(requestCode == 6 && resultCode == RESULT_OK && data != null)
		{
			ArrayList<UserModel> checkedUserModelList = (ArrayList<UserModel>) data.getSerializableExtra("checkedUserModelList");
			if(checkedUserModelList.size() != 0)
			{
				// The check adds the stored total to the number chosen, so reaching the limit is
				// refused. With a limit of 20, 18 members plus 2 chosen gives 20 and shows the
				// limit dialog, while 18 plus 1 gives 19 and the request is sent.
				if(publicGroupModel.getAlluserCount() + checkedUserModelList.size() >= spUtil.getPublicGroupPersonCount())
				{
					Message message = new Message();
					message.what = NOT_ADDUSER_PUBLIC_GROUP_MODEL;
					handler.sendMessage(message);
				}
				else
				{
					if(ImService.imSmack != null)
					{
						// The request carries the inviting user, the group id and name, and the
						// chosen list. No local count changes here; the join callbacks refresh it.
						HashMap<String, Object> otherPara = new HashMap<String,Object>();
						otherPara.put("userid", spUtil.getCurrentUserID());
						otherPara.put("groupid", publicGroupModel.getGroupID());
						otherPara.put("groupname", publicGroupModel.getGroupName());
						otherPara.put("checkedUserModelList", checkedUserModelList);
						ImService.imSmack.sendLZIQToXmppServer(
								R.string.iq_lztype_lzpublicgroup,
								R.string.iq_lztype_lzpublicgroup_proce_adduser,
								otherPara);
					}
				}
			}
		}
	}

	
	/**
	 * 内存回收
	 * 
	 * @see com.obrobex.im.activity.contact.publicgroup.PublicGroupInfoActivity#recycleMemory()
	 * */
	@Override
	protected void onDestroy()
	{
		recycleMemory();
		super.onDestroy();
	}
	private void recycleMemory()
	{
		// Removes this activity from the two app-wide lists and empties the admin list. Once the
		// handler's queue is cleared and the field nulled, callbacks that still arrive reach
		// sendToHandler and are dropped; callbacks that update views through runOnUiThread are not
		// affected.
		ExitAppliation.getInstance().removeActivity(this);
		LZImApplication.getInstance().removeNowTabActivity(this);
		if(groupAdminUserIDList.size() > 0)
		{
			groupAdminUserIDList.clear();
		}
		handler.removeCallbacksAndMessages(null);//删除所有Callback 和 Message
        handler = null;//销毁Handler
	}
	private void sendToHandler(Message message)
	{
		// Reads the field once into a local, so the null check and the send use the same reference
		// even if recycleMemory nulls the field meanwhile.
		Handler currentHandler = handler;
		if(currentHandler != null)
		{
			currentHandler.sendMessage(message);
		}
	}
}
