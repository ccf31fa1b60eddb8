/*
 * Shows the groups of type "1" loaded from PublicGroupDB as a list with a search header. Below the
 * list sit a strip of avatars and an OK button, and both reflect the selection held by
 * ChoosePeopleActivity. Tapping a group, or a group returned by SearchActivity, opens
 * ChoosePeopleListUserModelActivity, and a RESULT_OK back from it closes this screen too. Tapping
 * an avatar removes that user through the all-contacts fragment and posts UPDATE_BT_TEXT, so the
 * handler redraws the button and the strip. onResume redraws both from the shared selection each
 * time the screen returns.
 */
package com.obrobex.im.activity.control.choosepeople;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obrobex.im.R;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.view.ChoosePeopleHorizontalListView;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.util.LinkedList;

public class ChoosePeopleByMixGroupActivity extends ActivitySupport implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	/**
	 * Fetched in onCreate before any view setup. Its checked map, keyed by user ID, and its
	 * checked list drive the button count and the avatar strip.
	 */
	private ChoosePeopleActivity activityInstance;//选择人公共处理类

	/**
	 * Set in onCreate. onDestroy clears it only while it still points to this object, so
	 * destroying an older instance does not wipe a newer one.
	 */
	private static ChoosePeopleByMixGroupActivity mixGroupActivityInstance;//混合组活动实例

	private static final int UPDATE_BT_TEXT = 1;//更新确定按钮文本

	/**
	 * Request code for the member-list screen. onActivityResult finishes this screen when that
	 * screen returns RESULT_OK.
	 */
	private static final int LIST_ACTIVITY_FINISH = 2;//混合组成员选择页面请求码

	/**
	 * Request code for SearchActivity, whose result carries a group ID under "mixgroupid".
	 */
	private static final int LIST_ACTIVITY_SEARCH = 3;

	/** 我的选人下方的头像ListView 只控制头像 */
	private ChoosePeopleHorizontalListView headIconHListView;

	/** 我的选人下方的头像ListView 的适配器 */
	private ChoosePeopleHorizontalListViewAdapter choosePeopleCheckedAdapter;

	/** 混合组Listview */
	private ListView cPMixGroupListView;

	/** 混合组Listview的适配器 */
	private ChoosePublicGroupListAdapter mixGroupListAdapter;

	/** 选人页面确定按钮 */
	private Button choose_people_bt_ok;
	
	private LZPullToRefreshListView pullToRefreshListView;//混合组下拉刷新ListView
	private LinearLayout searchView;
	private PublicGroupDB publicGroupDB;
	/**
	 * Starts empty and is replaced by the DB query in onCreate. The adapter is built on this same
	 * list, and onDestroy clears it.
	 */
	private LinkedList<PublicGroupModel> publicGroupModels = new LinkedList<PublicGroupModel>();

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case UPDATE_BT_TEXT:
				// Example: with 3 users checked, the button reads the OK text plus "(3)", gets the
				// highlighted background and becomes clickable. With 0 checked, it shows the OK
				// text plus a space and the plain background, and it ignores taps.
				if (activityInstance.getCheckedUserModelMaps().size() <= 0) {
					choose_people_bt_ok.setText(getResources().getString(R.string.public_ok) + " ");
					choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg2x);
					choose_people_bt_ok.setClickable(false);
				} else {
					choose_people_bt_ok.setText(getResources().getString(R.string.public_ok) + "(" + activityInstance.getCheckedUserModelMaps().size() +")");
					choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl2x);
					choose_people_bt_ok.setClickable(true);
				}

				// 根据已选中集合 更新 头像下方的listview
				choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
				choosePeopleCheckedAdapter.notifyDataSetChanged();
				headIconHListView.setAdapter(choosePeopleCheckedAdapter);
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * 获取混合组活动实例
	 */
	public static ChoosePeopleByMixGroupActivity getMixGroupActivityInstance() {
		return mixGroupActivityInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the init methods, because the adapters and the button state all read
		// from the shared selection.
		activityInstance = ChoosePeopleActivity.getActivityInstance();
		mixGroupActivityInstance = this;
		setContentView(R.layout.choose_people_by_mixgroup);
		ExitAppliation.getInstance().addActivity(this);  // 加入Activity到程序中
		
		initChoosePeopleByMixGroupTitleView();
		
		initChoosePeopleByMixGroupView();
		
		// Data is loaded before the adapter is built, because the adapter is created on
		// publicGroupModels.
		initMixGroupListData();
		initMixGroupListAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// 初始化头像下面的listview;

		initCheckedUserModelData();
	
		// Both steps run on every resume, not just at creation, so users added or removed in the
		// member-list or search screens show in the count and strip on return.
		updateCheckedUserModelData();

		// Tapping search hides the title bar, so it is shown again here.
		nav_TitleView.setVisibility(View.VISIBLE);

		registerIQListener();
	}

	/**
	 * Overridden with an empty body, so the call in onResume registers nothing for this screen.
	 */
	@Override
	protected void registerIQListener() {
	}
	/**
	 * 创建混合组TitleView
	 * 
	 */
	private void initChoosePeopleByMixGroupTitleView() {
		getNavAreaControl();
		nav_TitleView = (RelativeLayout) this.findViewById(R.id.choose_people_title);
		nav_titleText.setVisibility(View.VISIBLE);
		nav_text_left_btn.setVisibility(View.VISIBLE);
		nav_titleText.setText(getResources().getString(R.string.contact_mixgroup));
		nav_text_left_btn.setText(getResources().getString(R.string.choose_contact));
		nav_text_left_btn.setTextSize(12f);
		nav_text_left_btn.setOnClickListener(this);
	}
	/**
	 * 创建混合组View和监听器
	 */
	private void initChoosePeopleByMixGroupView(){
		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.choose_people_mix_group_listview);
		cPMixGroupListView = pullToRefreshListView.getRefreshableView();							//混合组Listview
		headIconHListView = (ChoosePeopleHorizontalListView) this.findViewById(R.id.choose_people_headicon_listview); // 我的选人-头像-ListVIew
		choose_people_bt_ok = (Button) this.findViewById(R.id.choose_people_bt_ok); // 我的选人-下方确定按钮
		searchView = (LinearLayout) View.inflate(this, R.layout.search_view_layout, null);
		// The search layout is added as a list header, so it scrolls with the groups. Its clicks
		// reach onClick through the search_view id.
		cPMixGroupListView.addHeaderView(searchView);
		
		choose_people_bt_ok.setOnClickListener(this);
		searchView.setOnClickListener(this);
		cPMixGroupListView.setOnItemClickListener(this);
		headIconHListView
				.setOnItemClickListener(removeHorizontalUserModelListener); // 我的选人-头像-ListVIew-点击事件
	}
	/**
	 * 初始化混合组列表数据
	 */
	private void initMixGroupListData(){
		publicGroupDB = new PublicGroupDB(this);
		// Type "1" matches the GroupType extra sent to the member-list screen.
		publicGroupModels = publicGroupDB.getPublicGroupsByType("1",null);
	}
	/**
	 * 初始化混合组Adapter
	 */
	private void initMixGroupListAdapter() {
		/* 初始化我的选人列表*/
		mixGroupListAdapter = new ChoosePublicGroupListAdapter(this, publicGroupModels, getString(R.string.iq_lztype_lzmixgroup));
		cPMixGroupListView.setAdapter(mixGroupListAdapter);
		cPMixGroupListView.setOnItemClickListener(this);
		

		// 我的选人-头像-ListVIew-适配器
		choosePeopleCheckedAdapter = new ChoosePeopleHorizontalListViewAdapter(
				activityInstance.getCheckedUserModelMaps());
		// 我的选人-头像-ListVIew-适配器 设置 我的选人集合对象，目的是控制头像ListView
				
		choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
		headIconHListView.setAdapter(choosePeopleCheckedAdapter);
	}
	/**
	 * 根据已选人数更新确定按钮的文本、背景和可点击状态
	 */
	private void initCheckedUserModelData() {
		int dataSize = activityInstance.getCheckedUserModelMaps().size();
		if (dataSize > 0){
			choose_people_bt_ok.setText(getResources().getString(R.string.public_ok) + "(" + dataSize +")");
			choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl2x);
			choose_people_bt_ok.setClickable(true);
		}else {
			choose_people_bt_ok.setText(getResources().getString(R.string.public_ok) + " ");
			choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg2x);
			choose_people_bt_ok.setClickable(false);
		}
	}
	/**
	 * 根据"已选"集合刷新头像ListView
	 */
	private void updateCheckedUserModelData() {
		choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
		choosePeopleCheckedAdapter.notifyDataSetChanged();
		headIconHListView.setAdapter(choosePeopleCheckedAdapter);
		headIconHListView
				.setOnItemClickListener(removeHorizontalUserModelListener); // 我的选人-头像-ListVIew-点击事件
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			finish();
			break;
		case R.id.choose_people_bt_ok: // 我的选人TitileView-确定 按钮
			finish();
			activityInstance.resultSelectPeople(); // 返回选人结果
			break;
		case R.id.search_view:
			// Hidden while the search screen is open; onResume shows it again.
			nav_TitleView.setVisibility(View.GONE);
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("Key", "chooosepeoplemixgroupactivity");
			startActivityForResult(intent, LIST_ACTIVITY_SEARCH);
				
			break;
		default:
			break;
		}

	}
	/* ListView 点击 监听器 */
	// 头像ListView 点击 监听器 删除
	private AdapterView.OnItemClickListener removeHorizontalUserModelListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			UserModel userModel = (UserModel) headIconHListView
					.getItemAtPosition(position); // 获取当前所处在的Item内的人员模型对象
			
			Object tag = view.getTag();
			// Only cells whose view holder is the checked-avatar type can be removed. Other cells
			// in the strip are ignored, and so are users no longer in the checked map.
			if (tag instanceof ChoosePeopleHorizontalListViewAdapter.ChoosePeopleCheckedHoldView) { // 不是系统头像，而是有头像占位符的话
				if (activityInstance.getCheckedUserModelMaps().containsKey(
						userModel.getUserID())) { // 已选中的人员
					// Removal goes through ChoosePeopleActivity's all-contacts fragment; this
					// screen then only redraws.
					activityInstance.getChooseAllFragment()
							.removeCheckedUserModel(userModel); // 删除该人员数据
					Message removeCheckUser = new Message();
					removeCheckUser.what = UPDATE_BT_TEXT;
					handler.sendMessage(removeCheckUser); // 取消选中-状态改变-按钮数字-变化
				}
			}

		}
	};
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The group is the row's adapter item. Its model is passed whole in the intent, with
		// GroupType "1".
		PublicGroupModel publicGroupModel = (PublicGroupModel) cPMixGroupListView.getItemAtPosition(position);	
		Intent intent = new Intent(this, ChoosePeopleListUserModelActivity.class);
		intent.putExtra("publicGroupModel", publicGroupModel);
		intent.putExtra("GroupType", "1");
		startActivityForResult(intent, LIST_ACTIVITY_FINISH);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A confirmed choice in the member list closes this screen as well, so the user leaves
		// both screens.
		if (requestCode == LIST_ACTIVITY_FINISH && resultCode == RESULT_OK) {
			finish();
		}else if (requestCode == LIST_ACTIVITY_SEARCH && resultCode == RESULT_OK && data != null){
			// The searched group is read fresh from the DB by its ID. It is opened with the same
			// request code as a tapped row, so confirming there also finishes this screen.
			String publicGroupID = data.getStringExtra("mixgroupid");
			Intent intent = new Intent(this, ChoosePeopleListUserModelActivity.class);
			intent.putExtra("publicGroupModel", new PublicGroupDB(this).getPublicGroupModel(publicGroupID));
			intent.putExtra("GroupType", "1");
			startActivityForResult(intent, LIST_ACTIVITY_FINISH);
		}
	}

	@Override
	protected void onDestroy() {
		//清除线程池残留任务
		LZAsyncTask.BLOCKING_QUEUE.clear();
		// BLOCKING_QUEUE and sHandler are static on LZAsyncTask. Clearing them drops queued tasks
		// and pending messages for every user of that class, not just this screen.
		if (LZAsyncTask.sHandler != null) {
			LZAsyncTask.sHandler.removeCallbacksAndMessages(null);
		}
		if (publicGroupModels.size() > 0) {
			publicGroupModels.clear();
		}
		// Clears the adapter's group data as well as the list above.
		mixGroupListAdapter.cleanGroupListDataWithAdapter();
		ExitAppliation.getInstance().removeActivity(this);
		if (mixGroupActivityInstance == this) {
			mixGroupActivityInstance = null;
		}
		super.onDestroy();
	}

}
