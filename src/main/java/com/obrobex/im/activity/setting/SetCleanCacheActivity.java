/*
 * Lists cache-clearing actions, where each row click deletes one kind of locally stored data or
 * resets its md5 entry, clears shared in-memory org lists where needed and sets refresh flags for
 * other screens. After every click a dialog shows 成功 followed by the clicked row's text. Row
 * meaning is fixed by position, so the case numbers in onItemClick must follow the item order of
 * SetCleanCacheAdapter. The database helpers are created in onCreate and dropped in onDestroy
 * through recycleMemory.
 */
package com.obrobex.im.activity.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.contact.ContactActivity;
import com.obrobex.im.adapter.SetCleanCacheAdapter;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.ChatLogDB;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.db.OrgDB;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.db.UserGroupDB;
import com.obrobex.im.db.UserOrgMapDB;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;

/**
 * 设置-清除缓存
 */
public class SetCleanCacheActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private Button backBt; //标题栏-返回按钮
	private TextView titleTextWidget; //标题栏-标题信息文本连接
	private LZPullToRefreshListView pullToRefreshListView; //清缓存List容器
	private ListView listView; //清缓存List
	private SetCleanCacheAdapter cleanCacheAdapter; //清缓存列表数据适配器
	/**
	 * Holds records keyed by type names from string resources; each reset row deletes one type's
	 * record.
	 */
	private MD5DB md5db; //数据库-更新时间          
	private PublicGroupDB publicGroupDB; //数据库-公共群组（可查找）
	private UserGroupDB userGroupDB;      //数据库-用户自己私有群组（自己建的群组，不可查找）
	private UserOrgMapDB userOrgMapDB; //数据库-组织架构对应人员数据
	private UserDB userDB;      //数据库-人员
	private OrgDB orgDB;        //数据库-组织架构
	private ChatRecentDB chatRecentDB; //数据库-首页会话最近数据库操作实例
	private ChatLogDB chatLogDB; //数据库-全部的聊天记录数据库操作实例 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_clean_cache);
		// 把当前的activity添加到集合中
		ExitAppliation.getInstance().addActivity(this);
		this.initSetCleanCacheView(); //初始化基本界面
		this.initDB(); //初始化数据库相关操作
	}
	
	/**
	 * 初始化基本界面
	 * @Title: initSetCleanCacheView
	 * @return void
	 */
	private void initSetCleanCacheView(){
		this.backBt = (Button) this.findViewById(R.id.text_left_btn);
		this.titleTextWidget = (TextView) this.findViewById(R.id.title_text);
		this.titleTextWidget.setText(this.getString(R.string.set_clean_cache));
		this.backBt.setText(this.getString(R.string.public_back));
		this.backBt.setOnClickListener(this);
		
		this.pullToRefreshListView = (LZPullToRefreshListView) this.findViewById(R.id.set_cleancache_listview);
		// Row clicks are taken from the inner ListView returned by the pull-to-refresh wrapper.
		this.listView = this.pullToRefreshListView.getRefreshableView();
		this.pullToRefreshListView.setPullRefreshEnabled(true);
		this.cleanCacheAdapter = new SetCleanCacheAdapter();
		this.listView.setAdapter(this.cleanCacheAdapter);
		this.listView.setOnItemClickListener(this);
		
	}
	
	/**
	 * 初始化数据库相关操作
	 * @Title: initDB
	 * @return void
	 */
	private void initDB(){
		// Every helper is built with the application context rather than the activity.
		this.md5db = new MD5DB(this.getApplicationContext());
		this.publicGroupDB = new PublicGroupDB(this.getApplicationContext());
		this.userGroupDB = new UserGroupDB(this.getApplicationContext());
		this.userOrgMapDB = new UserOrgMapDB(this.getApplicationContext());
		this.userDB = new UserDB(this.getApplicationContext());
		this.orgDB = new OrgDB(this.getApplicationContext());
		this.chatRecentDB = new ChatRecentDB(this.getApplicationContext());
		this.chatLogDB = new ChatLogDB(this.getApplicationContext());
	}

	//销毁实例并进行资源回收操作
	@Override
	protected void onDestroy() {
		// Listeners and references are released before the framework's own teardown.
		this.recycleMemory();
		super.onDestroy();
	}
	
	/**
	 * 回收内存资源
	 * @Title: recycleMemory
	 * @return void
	 */
	private void recycleMemory(){
		// 把当前的activity从集合中移除
		ExitAppliation.getInstance().removeActivity(this);
		
		this.listView.setOnItemClickListener(null);
		this.backBt.setOnClickListener(null);
		
		this.titleTextWidget = null;
		this.backBt = null;
		this.pullToRefreshListView = null;
		this.listView = null;
		// Clears the adapter's data before the reference is dropped.
		this.cleanCacheAdapter.cleanChatAdapterData();
		this.cleanCacheAdapter = null;
		//数据库操作内存资源回收
		this.md5db = null;
		this.publicGroupDB = null;
		this.userGroupDB = null;
		this.userOrgMapDB = null;
		this.userDB = null;
		this.orgDB = null;
		this.chatRecentDB = null;
		this.chatLogDB = null;
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.text_left_btn: //返回按钮，结束当前Activity
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows from 3 on come in pairs of delete then reset: 3 and 4 org, 5 and 6 users, 7 and 8
		// org mapping, 9 and 10 user groups, 11 and 12 public groups, 13 and 14 application
		// groups. Any other position does nothing but still gets the dialog.
		switch(position){
		case 0: //删除所有
			this.deleteAllData();
			break;
			
		//会话缓存
		case 1: //删除所有
			// Recent sessions and the full chat log are cleared together; row 2 clears only the
			// log.
			//需要刷新最近会话列表界面数据
			LZDataManager.isNeedRefreshMsgListView = true;
			this.chatRecentDB.deleteAllRecentModelWithTest();
			this.chatLogDB.deleteAllChatLogWithTest();
			break;
			
		case 2: //删除所有聊天记录
			this.chatLogDB.deleteAllChatLogWithTest();
			break;
			
		//组织架构
		case 3: //删除所有
			// The two in-memory org lists in LZImApplication are cleared too, so other screens do
			// not keep showing the deleted rows.
			this.orgDB.deleteOrgWithTest();
			//组织机构缓存删除
			synchronized(LZImApplication.orgAllUserListLock){
				LZImApplication.orgAllUserList.clear();
			}
			synchronized(LZImApplication.orgGroupUserList){
				LZImApplication.orgGroupUserList.clear();
			}
			break;
			
		case 4: //重置
			this.md5db.deleteMd5WithType(this.getString(R.string.md5_name_org));
			break;
			
		//人员列表
		case 5: //删除所有
			this.userDB.deleteUserWithTest();
			//组织机构缓存删除
			synchronized(LZImApplication.orgAllUserListLock){
				LZImApplication.orgAllUserList.clear();
			}
			synchronized(LZImApplication.orgGroupUserList){
				LZImApplication.orgGroupUserList.clear();
			}
			// The contact screen is flagged only when its instance exists; row 9 sets the flag
			// unconditionally.
			if(ContactActivity.contactActivityInstance != null){
				ContactActivity.isNeedUpdateUserGroup = true;
			}
			break;
		
		case 6: //重置
			this.md5db.deleteMd5WithType(this.getString(R.string.md5_name_user));
			break;
		
		//组织机构人员对应表
		case 7: //删除所有
			this.userOrgMapDB.deleteUserOrgMapWithTest();
			//组织机构缓存删除
			synchronized(LZImApplication.orgAllUserListLock){
				LZImApplication.orgAllUserList.clear();
			}
			synchronized(LZImApplication.orgGroupUserList){
				LZImApplication.orgGroupUserList.clear();
			}
			
			break;
			
		case 8: //重置
			this.md5db.deleteMd5WithType(this.getString(R.string.md5_name_orgmap));
			
			break;
			
		//通用群
		case 9: //删除所有
			this.userGroupDB.deleteAllUserGroup();
			ContactActivity.isNeedUpdateUserGroup = true;
			break;
			
		case 10: //重置
			this.md5db.deleteMd5WithType(this.getString(R.string.md5_name_usergroup));
			
			break;
		
		//公共群
		case 11: //删除所有
			// Public and application groups share publicGroupDB, told apart by the type code 0
			// here and 1 in row 13.
			this.publicGroupDB.deletePublicGroupWithType("0");
			break;
			
		case 12: //重置
			this.md5db.deleteMd5WithType(this.getString(R.string.md5_name_publicgroup));
			
			break;
			
		//应用群
		case 13: //删除所有
			this.publicGroupDB.deletePublicGroupWithType("1");
			break;
			
		case 14: //重置
			this.md5db.deleteMd5WithType(this.getString(R.string.md5_name_mixgroup));
			break;
			
		default:
			break;
		}
		
		// Shown after every position, default included; a row whose item text is 清除聊天记录 produces
		// 成功清除聊天记录.
		LZDialog.showRadioDialog(this, this.getString(R.string.public_dialog_title), 
				"成功" + this.listView.getItemAtPosition(position).toString(), 
				this.getString(R.string.public_ok), 8, null);
		
	}
	
	/**
	 * 清除所有数据
	 * @Title: deleteAllData
	 * @return void
	 */
	private void deleteAllData(){
		//需要刷新最近会话列表界面数据
		LZDataManager.isNeedRefreshMsgListView = true;
		
		//会话缓存
		this.chatRecentDB.deleteAllRecentModelWithTest();
		// Together these calls cover the deletes of rows 1, 3, 5, 7, 9, 11 and 13; the log clear
		// for row 2 is part of row 1.
		this.chatLogDB.deleteAllChatLogWithTest();
		//删除整个组织架构数据
		this.orgDB.deleteOrgWithTest();
		//删除整个用户数据
		this.userDB.deleteUserWithTest();
		//删除组织机构人员对应数据
		this.userOrgMapDB.deleteUserOrgMapWithTest();
		//组织机构缓存删除
		synchronized(LZImApplication.orgAllUserListLock){
			// Cleared once here, although org, user and mapping deletions each cleared these lists
			// separately in onItemClick.
			LZImApplication.orgAllUserList.clear();
		}
		synchronized(LZImApplication.orgGroupUserList){
			LZImApplication.orgGroupUserList.clear();
		}
		
		//删除所有的通用群数据
		this.userGroupDB.deleteAllUserGroup();
		// Same conditional flag as row 5, unlike row 9 which always sets it.
		if(ContactActivity.contactActivityInstance != null){
			ContactActivity.isNeedUpdateUserGroup = true;
		}
		
		//删除所有的公共群数据
		this.publicGroupDB.deletePublicGroupWithType("0");
		
		//删除所有的应用群数据
		this.publicGroupDB.deletePublicGroupWithType("1");
		
		//删除所有的数据更新时间，下次升级默认全部更新
		this.md5db.deleteMd5WithType(this.getString(R.string.md5_name_user));
		// The six types reset here are the same ones reset by rows 4, 6, 8, 10, 12 and 14.
		this.md5db.deleteMd5WithType(this.getString(R.string.md5_name_orgmap));
		this.md5db.deleteMd5WithType(this.getString(R.string.md5_name_usergroup));
		this.md5db.deleteMd5WithType(this.getString(R.string.md5_name_publicgroup));
		this.md5db.deleteMd5WithType(this.getString(R.string.md5_name_org));
		this.md5db.deleteMd5WithType(this.getString(R.string.md5_name_mixgroup));
		
	}

}
