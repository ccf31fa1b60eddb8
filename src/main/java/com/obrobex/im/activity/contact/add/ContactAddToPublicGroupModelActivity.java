/*
 * Lists every public group from a cached list and lets the user tick groups to join, then sends
 * one join IQ per ticked group once a server ping is answered. onCreate fills
 * LZImApplication.allPublicGroupList from AllPublicGroupDB when it is empty. onResume registers a
 * callback and asks the server for all public groups; when the server answers, the handler rereads
 * the database and rebinds the adapter. Taps on groups the user is not already in toggle ids in
 * joinPublicGroupIdList. Confirm snapshots those ids into pendingJoinGroupIdList, starts the ping
 * and finishes the screen; onAfterReceivePingIQ then sends the joins.
 */
package com.obrobex.im.activity.contact.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.adapter.AddPublicGroupModelAdapter;
import com.obrobex.im.bean.AllPublicGroupModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.AllPublicGroupDB;
import com.obrobex.im.db.PublicGroupFriendDB;
import com.obrobex.im.interfaces.IIQForPublicGroupAbstract;
import com.obrobex.im.util.L;
import com.obrobex.im.util.NetUtil;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 功能描诉 将 好友添加到群聊界面
 **/
public class ContactAddToPublicGroupModelActivity extends ActivitySupport
		implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Read again on every refresh message.
	 */
	private AllPublicGroupDB allPublicGroupDB;
	/**
	 * Membership lookup used to ignore taps on groups the current user already belongs to.
	 */
	private PublicGroupFriendDB publicGroupFriendDB;

	private ListView publicGroupModelListView;
	private LZPullToRefreshListView pullToRefreshListView;
	private AddPublicGroupModelAdapter checkGroupListAdapter;

	private View contactAddGroupView;
	private LinearLayout headerView;

	private static final String TAG = "ContactAddToPublicGroupModelActivity";
	/**
	 * Used as a Message.what; ADD_ADDTOPUBLICGROUP is also 1 but serves as a request code, so the
	 * two never meet.
	 */
	private static final int HANDLER_REFRESH_LISTVIEW = 1;
	/**
	 * Set in onCreate and cleared in onDestroy. The chosen group ids are read through this
	 * reference while the screen is open.
	 */
	private static ContactAddToPublicGroupModelActivity activityInstance;
	/**
	 * Created in onCreate and handed to isConnectedWithServer on confirm.
	 */
	private AddPublicGroupConnectWithServerListener addPublicGroupConnectWithServerListener;
	private static final int ADD_ADDTOPUBLICGROUP = 1;
	private final static String INTENT_KEY = "contactaddtopublicgroupactivity";

	/**
	 * Ticked ids in tap order; onItemClick adds an id only when it is absent, so there are no
	 * duplicates.
	 */
	public ArrayList<String> joinPublicGroupIdList = new ArrayList<String>();

	/** Ids captured on confirm, used when the server answers the ping. */
	private ArrayList<String> pendingJoinGroupIdList = new ArrayList<String>();

	// 用户监听
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLER_REFRESH_LISTVIEW:
				// Brings back the title bar that opening search hides.
				nav_TitleView.setVisibility(View.VISIBLE);// 刷新页面显示信息
				if (allPublicGroupDB != null) {
					// When called on the UI thread, runOnUiThread runs the Runnable at once.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Replaces the app-wide static list, so other readers of
							// LZImApplication.allPublicGroupList see the refreshed groups too.
							LZImApplication.allPublicGroupList = allPublicGroupDB
									.getAllGroupsList(null);
							checkGroupListAdapter
									.setAllPublicGroupListData(LZImApplication.allPublicGroupList);
						}
					});
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contactAddGroupView = View.inflate(this,
				R.layout.contact_add_to_publicgroup, null);
		setContentView(contactAddGroupView);
		ExitAppliation.getInstance().addActivity(this);
		// Assigned before the click handlers, which read selections through it.
		activityInstance = this;
		initAddToPublicGroupTitleView();
		initAddToPublicGroupView();
		nav_TitleView.setVisibility(View.VISIBLE);
		allPublicGroupDB = new AllPublicGroupDB(getApplicationContext());
		publicGroupFriendDB = new PublicGroupFriendDB(getApplicationContext());
		// The database is read only when the in-memory list is empty; otherwise the cached list is
		// shown until the server refresh arrives.
		if (LZImApplication.allPublicGroupList.size() == 0) {
			LZImApplication.allPublicGroupList = allPublicGroupDB
					.getAllGroupsList(null);
		}
		checkGroupListAdapter = new AddPublicGroupModelAdapter(
				LZImApplication.allPublicGroupList);
		publicGroupModelListView.setAdapter(checkGroupListAdapter);
		addPublicGroupConnectWithServerListener = new AddPublicGroupConnectWithServerListener();
	}

	// 返回当前实例
	public static ContactAddToPublicGroupModelActivity getActivityInstance() {
		return activityInstance;
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerIQListener();
		// Records this screen as the current activity in the shared preferences helper.
		getSpUtil().setCurrentActiviry(getCurrentActivityName());
		// The query IQ is sent only when both network checks pass.
		if (super.isConnectedWithNet(true)) {
			if (NetUtil.getNetWorkState(this) != 0) {
				//发送群聊获取IQ
				ImService.imSmack
						.sendLZIQToXmppServer(
								R.string.iq_lztype_lzpublicgroup,
								R.string.iq_lztype_lzpublicgroup_proce_getqueryallpublicgroup,
								null);
			}
		}
	}

	/**
	 * 功能描述 注册监听回调
	 */
	protected void registerIQListener() {
		// 注册监听
		ImService.imSmack.iIQForPublicGroupInterface = new IIQForPublicGroupAbstract() {
			@Override
			public void receiveIQForQueryAllPublicGroup() {
				L.d(TAG, "收到所有的群组信息，需要刷新页面");
				Message message = new Message();
				message.what = HANDLER_REFRESH_LISTVIEW;
				// A local copy is taken because onDestroy sets handler to null; the check stops a
				// late reply from posting after destroy.
				Handler currentHandler = handler;
				if (currentHandler != null) {
					currentHandler.sendMessage(message);
				}
			}
		};
	}

	// 初始化标题栏
	private void initAddToPublicGroupTitleView() {
		super.getNavAreaControl();
		nav_titleText.setVisibility(View.VISIBLE);
		nav_text_left_btn.setVisibility(View.VISIBLE);
		nav_text_right_btn.setVisibility(View.VISIBLE);
		nav_text_left_btn.setText(getResources()
				.getString(R.string.contact_add));
		nav_text_right_btn.setText(getResources().getString(R.string.public_ok));
		nav_titleText.setText(getResources().getString(
				R.string.contact_publicgroup));
		nav_text_left_btn.setOnClickListener(this);
		nav_text_right_btn.setOnClickListener(this);
	}

	/** 功能描述 初始化添加公共组的abslistView */
	private void initAddToPublicGroupView() {
		headerView = (LinearLayout) View.inflate(this,
				R.layout.search_view_layout, null);
		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.contact_add_to_publicgroup_listview);
		publicGroupModelListView = pullToRefreshListView.getRefreshableView();
		publicGroupModelListView.addHeaderView(headerView);
		publicGroupModelListView.setOnItemClickListener(this);
		// Header clicks reach onClick, where the search case matches by view id.
		headerView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			finish();
			break; // 结束这个页面
		case R.id.text_right_btn:
			// With nothing ticked, only a notice dialog is shown.
			if (activityInstance.joinPublicGroupIdList.size() == 0) {
				String please_select_groupmodel = getString(R.string.contact_add_select_groups_dialog);
				LZDialog.showRadioDialog(this,
						getString(R.string.public_dialog_title),
						please_select_groupmodel,
						getString(R.string.public_ok), 0, null);
			} else {
				// Copied because onDestroy clears and nulls joinPublicGroupIdList, while the joins
				// are sent later, when the ping is answered.
				pendingJoinGroupIdList = new ArrayList<String>(
						activityInstance.joinPublicGroupIdList);
				// The screen finishes right after starting the ping; the join IQs come from the
				// listener callback.
				super.isConnectedWithServer(addPublicGroupConnectWithServerListener);
				finish();
			}
			break;
		case R.id.search_view: {
			nav_TitleView.setVisibility(View.GONE);
			// 去搜索页面
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("Key", INTENT_KEY);
			startActivityForResult(intent, ADD_ADDTOPUBLICGROUP);
			break;
		}
		default:
			break;
		}
	}

	// 为listview绑定监听器
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String groupid = ((AllPublicGroupModel) publicGroupModelListView
				.getItemAtPosition(position)).getGroupID();// 得到了索引
		// Taps on groups the current user is already in change nothing.
		if (!publicGroupFriendDB.checkUserIsInGroup(groupid,
				getCurrentUserID())) {
			// The row's view holder is kept in its tag, which gives access to the checkbox.
			if (view.getTag() instanceof AddPublicGroupModelAdapter.AllPublicGroupItemView) {
				L.d(TAG, "点击了ListView");
				AddPublicGroupModelAdapter.AllPublicGroupItemView publicGroupItemView = (AddPublicGroupModelAdapter.AllPublicGroupItemView) view
						.getTag();// 未选中的添加 已选中的移除
				// An absent id is added only while the checkbox is unchecked; a present id is
				// removed. For example, tapping G1 gives [G1] checked, and tapping it again gives
				// [] unchecked.
				if (!activityInstance.joinPublicGroupIdList.contains(groupid)) {
					if (!publicGroupItemView.add_publicgroup_checkbox
							.isChecked()
							&& !activityInstance.joinPublicGroupIdList
									.contains(groupid)) {
						L.d(TAG, "执行添加");
						activityInstance.joinPublicGroupIdList.add(groupid);
						// Toggling the checkbox directly updates the tapped row at once, alongside
						// the adapter refresh.
						checkGroupListAdapter.notifyDataSetChanged();
						publicGroupItemView.add_publicgroup_checkbox.toggle();
					}
				} else {
					if (activityInstance.joinPublicGroupIdList
							.contains(groupid)) {
						L.d(TAG, "执行删除");
						activityInstance.joinPublicGroupIdList.remove(groupid);
						checkGroupListAdapter.notifyDataSetChanged();
						publicGroupItemView.add_publicgroup_checkbox.toggle();
					}
				}
			}
		}
	};

	/**
	 * 功能描述 加入指定的群组 发送加入IQ到服务器
	 */
	private void joinToPublicGroupModel() {
		// One IQ per pending id: three ids send three join IQs, each carrying the same user id.
		for (int i = 0; i < pendingJoinGroupIdList.size(); i++) {
			String userid = getSpUtil().getCurrentUserID();
			String groupid = pendingJoinGroupIdList.get(i);
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			otherPara.put("groupid", groupid);
			otherPara.put("userid", userid);
			imService.sendLZIQToXmppServer(R.string.iq_lztype_lzpublicgroup,
					R.string.iq_lztype_lzpublicgroup_proce_join, otherPara);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d(TAG, "收到回执----" + requestCode);
		// When the search screen returns RESULT_OK with data, the list and title bar are refreshed
		// through the handler.
		if (requestCode == ADD_ADDTOPUBLICGROUP
				&& resultCode == Activity.RESULT_OK && data != null) {
			// 显示头部标签栏
			Message message = new Message();
			message.what = HANDLER_REFRESH_LISTVIEW;
			handler.sendMessage(message);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops any queued refresh so it cannot run against the views nulled below.
		handler.removeMessages(HANDLER_REFRESH_LISTVIEW);// 移除Handler中的消息

		// Empties the selection; confirm has already copied it into pendingJoinGroupIdList.
		joinPublicGroupIdList.clear();
		joinPublicGroupIdList = null;

		publicGroupModelListView.setOnItemClickListener(null);
		headerView.setOnClickListener(null);

		publicGroupModelListView = null;
		contactAddGroupView = null;
		pullToRefreshListView = null;
		headerView = null;
		addPublicGroupConnectWithServerListener = null;
		allPublicGroupDB = null;

		checkGroupListAdapter.cleanAdapterData();
		checkGroupListAdapter = null;

		if (activityInstance != null) {
			activityInstance.finish();// 释放内存的时候也直接清空静态实例
			activityInstance = null;
		}

		// Cleared last; the IQ callback checks for null before posting.
		handler = null;
	}

	private class AddPublicGroupConnectWithServerListener implements
			ConnectWithServerListener {

		@Override
		public void onAfterReceivePingIQ(String pongID) {
			joinToPublicGroupModel();
		}
	}
}
