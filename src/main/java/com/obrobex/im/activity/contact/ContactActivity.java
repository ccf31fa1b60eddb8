/*
 * Contacts tab screen that holds two fragments in one container, an all-contacts list and a
 * grouped list, and switches between them with the title bar's two buttons. Both fragments are
 * added in onCreate with the group list visible, and they are then hidden and shown rather than
 * replaced, so each keeps its state. Each fragment is set as the other's refresh callback, and
 * both use the presence map and the OnlineUserDB held here. The Edit and Add buttons open
 * sub-screens, and their result can set the static isNeedUpdateUserGroup flag. A static instance
 * field lets other classes reach the live activity between onCreate and onDestroy.
 */
package com.obrobex.im.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obrobex.im.R;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.FragmentActivitySupport;
import com.obrobex.im.activity.MainActivity;
import com.obrobex.im.activity.contact.add.ContactAddActivity;
import com.obrobex.im.activity.contact.edit.ContactEditUserGroupManageActivity;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.OnlineUserDB;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 联系人页签：标题栏的“全部”“分组”按钮在 ContactZAllFragment 与 ContactZGroupFragment 之间切换
 */
public class ContactActivity extends FragmentActivitySupport implements View.OnClickListener {

	/**
	 * Static handle to the live activity, set in onCreate and cleared in onDestroy, so it is null
	 * whenever no instance exists.
	 */
	public static ContactActivity contactActivityInstance = null;

	/**
	 * 用户分组有变化，分组界面onResume时重新加载
	 */
	public static boolean isNeedUpdateUserGroup = false;

	public boolean isAddUserToUserGroup = false;

	/**
	 * 收到的好友在线状态 userid -> status，两个Fragment共用
	 */
	public ConcurrentHashMap<String, String> receivePresenceUserModel = new ConcurrentHashMap<String, String>();

	/**
	 * 全部联系人界面调用分组界面
	 */
	public OnContactZFragmentRefreshListener mCallBackForAllFragment;

	/**
	 * 分组界面调用全部联系人界面
	 */
	public OnContactZFragmentRefreshListener mCallBackForGroupFragment;

	private ContactZAllFragment contactAllFragment;
	private ContactZGroupFragment contactGroupFragment;
	private OnlineUserDB onlineUserDB;

	private RelativeLayout titleView;
	private Button btAll, btGroup;

	public interface OnContactZFragmentRefreshListener {
		public void onRefreshAllFragment();

		public void onRefreshGroupFragment();

		public int onGetGroupFragmentHeaderHeight();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_main);
		ExitAppliation.getInstance().addActivity(this);
		contactActivityInstance = this;
		// Created once per activity and handed out through getOnlineUserDB.
		onlineUserDB = new OnlineUserDB(this);

		titleView = (RelativeLayout) findViewById(R.id.titleview);
		btAll = (Button) findViewById(R.id.bt_all);
		btGroup = (Button) findViewById(R.id.bt_group);
		btAll.setOnClickListener(this);
		btGroup.setOnClickListener(this);
		// 左侧“编辑”进入分组管理，右侧“添加”进入添加联系人
		Button btEdit = (Button) findViewById(R.id.text_left_btn), btAdd = (Button) findViewById(R.id.add_btn);
		btEdit.setText(R.string.contact_edit);
		btAdd.setText(R.string.contact_add);
		btAdd.setVisibility(View.VISIBLE);
		btEdit.setOnClickListener(this);
		btAdd.setOnClickListener(this);

		// Both fragments must exist before the next two lines, because each one is stored as the
		// other's refresh callback.
		contactAllFragment = new ContactZAllFragment();
		contactGroupFragment = new ContactZGroupFragment();
		mCallBackForAllFragment = contactGroupFragment;
		mCallBackForGroupFragment = contactAllFragment;
		// 分组界面先显示：全部联系人界面的下拉头部高度取自分组界面
		getSupportFragmentManager().beginTransaction().add(R.id.fl_contact_show, contactAllFragment)
				.add(R.id.fl_contact_show, contactGroupFragment).hide(contactAllFragment).commit();
		// Marks the Group button as selected to match the group fragment, which the transaction
		// above leaves visible.
		btGroup.setSelected(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		titleView.setVisibility(View.VISIBLE);
		// Records this tab's name as the current activity, both in preferences and in the
		// application, each time the tab comes to the front.
		spUtil.setCurrentActiviry(getCurrentActivityName());
		LZImApplication.getInstance().setNowTabString(getCurrentActivityName());
	}

	@Override
	public void onClick(View v) {
		// Edit and Add both start a sub-screen with request code 0, and its answer comes back
		// through onActivityResult.
		if (v.getId() == R.id.text_left_btn || v.getId() == R.id.add_btn) {
			startActivityForResult(new Intent(this, v.getId() == R.id.add_btn ? ContactAddActivity.class
					: ContactEditUserGroupManageActivity.class), 0);
			return;
		}
		// Any other click is treated as a tab button: bt_all shows the all-contacts list, and any
		// other id shows the group list. The two buttons' selected states are always set to
		// opposite values.
		boolean isAll = v.getId() == R.id.bt_all;
		btAll.setSelected(isAll);
		btGroup.setSelected(!isAll);
		if (isAll) {
			// Both fragments stay added; hide and show only change which one is visible.
			getSupportFragmentManager().beginTransaction().hide(contactGroupFragment).show(contactAllFragment).commit();
		} else {
			getSupportFragmentManager().beginTransaction().hide(contactAllFragment).show(contactGroupFragment).commit();
		}
	}

	/**
	 * 分组管理、添加联系人界面返回：分组有变化时，分组界面onResume时重新加载
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The flag is set only when the returned Intent carries a true extra. A null Intent, for
		// example after Back, leaves any earlier true value in place, and this method never clears
		// it.
		if (data != null && data.getBooleanExtra("isNeedUpdateUserGroup", false)) {
			isNeedUpdateUserGroup = true;
		}
	}

	/**
	 * 进入搜索界面前隐藏标题栏，onResume时恢复
	 */
	public void setTitleViewVisibility() {
		titleView.setVisibility(View.GONE);
	}

	public OnlineUserDB getOnlineUserDB() {
		return onlineUserDB;
	}

	public ContactZAllFragment getContactAllFragment() {
		return contactAllFragment;
	}

	public ContactZGroupFragment getContactGroupFragment() {
		return contactGroupFragment;
	}

	public View getContactAllHeaderView() {
		return contactAllFragment.getContactAllHeaderView();
	}

	public View getContactGroupExpandListHeaderView() {
		return contactGroupFragment.getExpadnListHeaderView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key event is forwarded to MainActivity.mainInstance, and its return value is
		// passed back.
		return MainActivity.mainInstance.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Cleared so that other classes cannot reach a destroyed activity through the static
		// field.
		contactActivityInstance = null;
		super.onDestroy();
	}
}
