/*
 * Lets the user pick one of their own groups, loaded from UserGroupDB, and add chosen people to it
 * through an IQ sent to the XMPP server. onResume reloads the list and installs the add-user
 * callback. Tapping a row keeps at most one group in checkUserGroupModelMap and records its id.
 * The right button opens ChoosePeopleActivity with that group's members, and its result triggers
 * addUser. A successful server reply goes through the handler, which sets the
 * isNeedUpdateUserGroup result flag and finishes; the back key and left button also return
 * RESULT_OK with the flag, so the caller can tell whether to reload.
 */
package com.obrobex.im.activity.contact.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.contact.ContactActivity;
import com.obrobex.im.activity.contact.ContactCreateUserGroupActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleActivity;
import com.obrobex.im.adapter.ContactAddMyGroupAdapter;
import com.obrobex.im.bean.UserGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.db.UserGroupDB;
import com.obrobex.im.interfaces.IIQForMyGroupAbstract;
import com.obrobex.im.util.LZPixelUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 功能描述  选择将要添加好友到的群聊模型 
 */
public class ContactAddSelectGroupActivity extends ActivitySupport implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * 私有的群聊组List ListView的数据源
	 */
	private LinkedList<UserGroupModel> userGroupModels = new LinkedList<UserGroupModel>();
	/**
	 * Rebuilt on every resume; it is given the same checkUserGroupModelMap so it can draw which
	 * row is checked.
	 */
	private ContactAddMyGroupAdapter myGroupAdapter;
	
	/**
	 * Header row holding the "create new group" entry, inflated once in onCreate.
	 */
	private View contact_adduser_mygroup_headerview;
	private RelativeLayout contact_adduser_newcreate_group;
	
	private UserGroupDB userGroupDB;
	private LZPullToRefreshListView pullToRefreshListView;	
	private ListView myGroupListView;
	
	/**
	 * 选中的用户组Model map
	 */
	private Map<String,UserGroupModel> checkUserGroupModelMap = new HashMap<String,UserGroupModel>();
	/**
	 * 当前选中的userGroupID
	 */
	private String currentCheckUserGroupId;
	
	/**
	 * 是否需要更新Modle的数据到原来的activity 防止再次绑定数据 
	 */
	private boolean isNeedUpdateUserGroup = false;
	
	/**
	 * Message code the add-user IQ callback posts, so that the success handling runs in
	 * handleMessage.
	 */
	private static final int HANDLER_ADD_USER_SUCCESS = 2;
	/**
	 * 选择人员的字段int
	 */
	private static final int CHOOSE_PEOPLE_RESULT = 1;
	/**
	 * 新创建UserGroup
	 */
	private static final int CREATE_USERGROUP_RESULT = 4;
	/**
	 * 监听器
	 */
	private Handler handler = new Handler(){
		// A Handler built with no arguments uses the Looper of the thread that creates it, here
		// the one constructing the activity.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLER_ADD_USER_SUCCESS:
				// The flag and the result Intent are set before finish() so that the caller
				// receives true.
				synchronized (this) {
					//增加完了 必须要更新 直接在这边更新信息
					//需要更新此时所在的 创建和编组页面必须要通知这个页面 否则再次进来好友列表没有动态的刷新
					isNeedUpdateUserGroup = true;
					// Flags the instance held in ContactActivity's static field that a user was
					// added to a group.
					ContactActivity.contactActivityInstance.isAddUserToUserGroup = true;

					Intent intent = new Intent();
					intent.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);
					setResult(Activity.RESULT_OK, intent);
				}
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_adduser_for_select_mygroup);
		ExitAppliation.getInstance().addActivity(this);
		
		// Starts from the caller's value, so an earlier true is passed back unchanged if nothing
		// new is added here.
		this.isNeedUpdateUserGroup = getIntent().getBooleanExtra("isNeedUpdateUserGroup",false);
		
		initContactAddSelectGroupTitleView();
		initContactAddSelectGroupView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume shows a group created in ContactCreateUserGroupActivity on
		// return; the selection map itself is kept across reloads.
		initMyGroupData();
		// Overwrites the single listener field on the shared imSmack, so add-user replies go to
		// this screen while it is resumed.
		registerIQListener();
	}

	@Override
	protected void registerIQListener() {
		ImService.imSmack.iIQForMyGroupInterface = new IIQForMyGroupAbstract() {
			@Override
			public void receiveIQForAddUser(boolean addUserResult) {
				// A false result is ignored, and the screen stays open.
				if(addUserResult){
					//添加成功 发送消息通知
					Message message = new Message();
					message.what = ContactAddSelectGroupActivity.HANDLER_ADD_USER_SUCCESS;
					handler.sendMessage(message);
				}
			}
		};
	}

	/**
	 * 出事化TitleView 
	 */
	private void initContactAddSelectGroupTitleView(){
		super.getNavAreaControl();
		nav_titleText.setVisibility(View.VISIBLE);
		nav_rightBt.setVisibility(View.VISIBLE);
		nav_text_left_btn.setVisibility(View.VISIBLE);
		nav_titleText.setText(getString(R.string.contact_add_select_usergroups));
		nav_text_left_btn.setText(getString(R.string.contact_add));
		nav_text_left_btn.setOnClickListener(this);
		nav_rightBt.setOnClickListener(this);
	}
	/**
	 * 
	 *功能描述 初始化选择群组的View 
	 */
	private void initContactAddSelectGroupView(){
		contact_adduser_mygroup_headerview = View.inflate(this, R.layout.contact_adduser_for_select_mygroup_headerview, null);
		
		pullToRefreshListView = (LZPullToRefreshListView)findViewById(R.id.contact_adduser_for_select_mygrouplistview);
		// Header and footer are added here in onCreate, before onResume first calls setAdapter.
		myGroupListView = pullToRefreshListView.getRefreshableView();
		myGroupListView.addHeaderView(contact_adduser_mygroup_headerview);
		
		//添加一个ImageView  用于显示Title headerview与listview的分割线
		ImageView imageViewFooter = new ImageView(this);
		// Footer is a 15dp strip in the body colour that separates the list from what follows.
		imageViewFooter.setMinimumHeight(LZPixelUtil.dp2px(15));
		imageViewFooter.setImageResource(R.drawable.body_color);
		imageViewFooter.setScaleType(ImageView.ScaleType.FIT_XY);
		myGroupListView.addFooterView(imageViewFooter);
		myGroupListView.setBackgroundResource(R.drawable.body_color);
		
		//查找控件
		contact_adduser_newcreate_group = (RelativeLayout)contact_adduser_mygroup_headerview.findViewById(R.id.contact_adduser_newcreate_group);
		
		//绑定监听器
		contact_adduser_newcreate_group.setOnClickListener(this);
		// Positions passed to onItemClick include the header and footer rows.
		myGroupListView.setOnItemClickListener(this);
		
	}
	/**
	 * 
	 * 功能描述 初始化数据 
	 */
	private void initMyGroupData(){
		userGroupDB = new UserGroupDB(this);
		userGroupModels = userGroupDB.getPublicGroupsList(true);
		myGroupAdapter = new ContactAddMyGroupAdapter(this,userGroupModels);
		// The same map object is passed, so selections made before a reload still show as checked.
		myGroupAdapter.setCheckUserGroupModelMap(checkUserGroupModelMap);
		myGroupListView.setAdapter(myGroupAdapter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			synchronized (this) {
				//终结该方法 注意调用finish方法 否则不会销毁取消的activity
				//为了替代finish方法来实现,结束 该activity adduser2mygroup 跟着结束的效果 必须用这种方法
				Intent intent = new Intent();
				intent.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			//取消当前的操作 返回结果并销毁这个activity
			Intent intent = new Intent();
			intent.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;

		case R.id.right_btn:
			// With no group selected, only a notice dialog is shown.
			if(checkUserGroupModelMap.size() == 0){
				LZDialog.showRadioDialog(ContactAddSelectGroupActivity.this, getString(R.string.public_dialog_title), getString(R.string.contact_add_select_groups_dialog), getString(R.string.public_ok), 0, null);
			}else{
				ArrayList<UserModel> userModels = new ArrayList<UserModel>();
				// currentCheckUserGroupId is set whenever the map gains an entry, so this finds
				// the one selected group; its members are copied into an ArrayList sent as
				// "selectedpeople", so the picker opens with them preselected.
				LinkedList<UserModel> userModelList = checkUserGroupModelMap.get(currentCheckUserGroupId).getUserList();
				for(UserModel userModel:userModelList){
					userModels.add(userModel);
				}
				//选择了Menber 跳转到参与者界面
				Intent intent_choosepeople = new Intent(this, ChoosePeopleActivity.class);
				intent_choosepeople.putExtra("selectedpeople", userModels);
				startActivityForResult(intent_choosepeople, CHOOSE_PEOPLE_RESULT);
			}
			break;
		case R.id.contact_adduser_newcreate_group:
			Intent intent_create = new Intent(this,ContactCreateUserGroupActivity.class);
			// "ContactAdd" marks which screen opened the create page, and the current flag is
			// passed along so it can be returned.
			intent_create.putExtra("intentKey", "ContactAdd");
			intent_create.putExtra("isNeedUpdateUserGroup", isNeedUpdateUserGroup);
			startActivityForResult(intent_create, CREATE_USERGROUP_RESULT);
			break;
		default:
			break;
		}		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requires the matching request code, RESULT_OK and a non-null Intent; other results are
		// ignored.
		if(requestCode == CHOOSE_PEOPLE_RESULT && resultCode == Activity.RESULT_OK && data != null){
			//组参与人员数据
			ArrayList<UserModel> checkedUserModelList = (ArrayList<UserModel>)data.getSerializableExtra("checkedUserModelList");
			//想群组里面添加成员
			if(checkedUserModelList.size() != 0){
				addUser(currentCheckUserGroupId,checkedUserModelList);
			}
		}else if(requestCode == CREATE_USERGROUP_RESULT && resultCode == Activity.RESULT_OK && data != null){
			// Takes whatever flag the create screen returns, replacing the current value.
			this.isNeedUpdateUserGroup = data.getBooleanExtra("isNeedUpdateUserGroup", false);
		}
	}
	/**
	 * 功能描诉 给选择的群组当中 增加好友 发送IQ
	 * @param groupid
	 * @param checkedUserModelList
	 */
	private void addUser(String groupid,ArrayList<UserModel> checkedUserModelList){
		// Packs the group id and the picked users as named parameters; the IQ type and procedure
		// are given as string resource ids. The outcome arrives later through receiveIQForAddUser.
		HashMap<String, Object> otherPara = new HashMap<String, Object>();
		otherPara.put("groupid", groupid);
		otherPara.put("checkedUserModelList", checkedUserModelList);
		imService.sendLZIQToXmppServer(R.string.iq_lztype_lzmygroup, R.string.iq_lztype_lzmygroup_proce_adduser, otherPara);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header and footer rows do not yield a UserGroupModel, so taps on them fail this check
		// and do nothing.
		if(myGroupListView.getItemAtPosition(position) instanceof UserGroupModel){
			UserGroupModel userGroupModel = (UserGroupModel)myGroupListView.getItemAtPosition(position);
			// Tapping the selected group clears the selection. currentCheckUserGroupId keeps its
			// old value, but with the map empty the right button only shows the dialog.
			if(checkUserGroupModelMap.containsKey(userGroupModel.getGroupID())){
				//取消选择的
				//强行删除所有 重新添加
				checkUserGroupModelMap.clear();
				myGroupAdapter.setCheckUserGroupModelMap(checkUserGroupModelMap);
				myGroupAdapter.notifyDataSetChanged();
			}else{
				// Single selection: clear, then put. For example, tapping A and then B leaves only
				// B in the map, and current id = B.
				checkUserGroupModelMap.clear();
				checkUserGroupModelMap.put(userGroupModel.getGroupID(), userGroupModel);
				myGroupAdapter.setCheckUserGroupModelMap(checkUserGroupModelMap);
				myGroupAdapter.notifyDataSetChanged();
				
				//将选择的groupid 映射出来
				currentCheckUserGroupId = userGroupModel.getGroupID();
			}
			
		}
	}

}
