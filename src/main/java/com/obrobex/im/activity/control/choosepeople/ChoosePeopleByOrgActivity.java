/*
 * Hosts two fragments for picking people from the organization, a grouped view and an all-users
 * view, in one container and switches between them with two tab buttons. Selection state lives in
 * ChoosePeopleActivity, and this screen mirrors it in an avatar strip and an OK button whose count
 * shows how many users are checked. Tapping an avatar removes that user through the all-contacts
 * fragment and posts UPDATE_BT_TEXT. The handler then redraws the button, both fragments' adapters
 * and the strip. OK hands the result back through resultSelectPeople and closes the screen.
 */
package com.obrobex.im.activity.control.choosepeople;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obrobex.im.R;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.util.L;
import com.obrobex.im.view.ChoosePeopleHorizontalListView;

import loadimage.ImageLoader;

public class ChoosePeopleByOrgActivity extends FragmentActivity implements View.OnClickListener{
	
	private static final String TAG = "ChoosePeopleByOrgActivity";
	
	/**
	 * Must be fetched before initChoosePeopleByOrgView, which reads its checked list.
	 */
	private ChoosePeopleActivity activityInstance;
	
	/**
	 * Set in onCreate and returned by getActivityInstance.
	 */
	private static ChoosePeopleByOrgActivity chooseOrgActivityInstance;
	
	private String fromIntentKey;
	
	/** 更新确定按钮文本 */
	private static final int UPDATE_BT_TEXT = 1;
	
	/** 标题栏中左侧的文本按钮 */
	private Button text_left_btn;
	/** 标题栏中父布局 */
	private RelativeLayout contactTitleView;
	
	/**头像 ListView */
	private ChoosePeopleHorizontalListView headIconHListView;
	
	/** 我的选人下方的头像ListView 的适配器 */
	private ChoosePeopleHorizontalListViewAdapter horizontalListViewAdapter;
	
	/** 所有用户界面 */
	private ChooseOrgAllUserFragment orgAllUserLayout;
	/** 分组用户界面 */
	private ChooseOrgGroupFragment orgGroupLayout;
	
	/** 选人页面确定按钮 */
	private Button choose_people_bt_ok;
	
	private LinearLayout bt_view;
	/**切换按钮 全部*/
	private Button bt_all;
	/**切换按钮 分组*/
	private Button bt_group;
	/**按钮集*/
	private Button[] buttons;
	/**
	 * Index of the fragment currently shown. onClick compares it with fragmentIndex to decide
	 * whether to switch.
	 */
	private int buttonIndex = 0;
	/**
	 * Fragment the last click asked for: 0 is the grouped view and 1 is the all-users view,
	 * matching the order in fragments and buttons.
	 */
	private int fragmentIndex = 0;
	private Fragment[] fragments;
	
	/**
	 * Gives outside code the handler that processes UPDATE_BT_TEXT.
	 */
	public Handler getHandler() {
		return handler;
	}
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case UPDATE_BT_TEXT:
				// Example: with 2 users checked, the button reads the OK text plus "(2)", is
				// highlighted and can be clicked. With none checked, it shows the OK text plus a
				// space and cannot be clicked.
				if (activityInstance.getCheckedUserModelMaps().size() > 0) // 已选用户数大于0
				{
					choose_people_bt_ok.setText(getResources().getString(R.string.public_ok) + "(" + activityInstance.getCheckedUserModelMaps().size() +")");
					choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl2x);
					choose_people_bt_ok.setClickable(true);
				} else {
					choose_people_bt_ok.setText(getResources().getString(R.string.public_ok) + " ");
					choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg2x);
					choose_people_bt_ok.setClickable(false);
				}

				// 更新"所有"人员集合所有信息
				orgAllUserLayout.getChoosePeopleListAdapter()
						.notifyDataSetChanged();
				// Both fragments are refreshed whether or not they are visible, so the hidden one
				// already shows the change when the tabs switch.
				orgGroupLayout.getChoosePeopleOrgExpAdapter().notifyDataSetChanged();

				// 根据已选中集合 更新 头像下方的listview
				horizontalListViewAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
				horizontalListViewAdapter.notifyDataSetChanged();
				headIconHListView.setAdapter(horizontalListViewAdapter);
				break;

			default:
				break;
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		L.d(TAG, "组织机构被创建");
		
		//保存当前活动实例
		chooseOrgActivityInstance = this;
		
		//初始化Fragment
		activityInstance = ChoosePeopleActivity.getActivityInstance();
		// Both fragments are created here but are only added to the container in initFragmentView.
		orgAllUserLayout = new ChooseOrgAllUserFragment();
		orgGroupLayout = new ChooseOrgGroupFragment();
		
		setContentView(R.layout.choose_people_by_org);
        ExitAppliation.getInstance().addActivity(this);  // 加入Activity到程序中
        
		// 创建-nav-title-view
        initChoosePeopleByOrgTitleView();
		
		// 初始化页面内元素
        initChoosePeopleByOrgView();
        
        //初始化碎片view
        initFragmentView();
		
		// Runs once at creation; later changes update the button through the handler.
		initCheckedUserModelData();
	}
	
	/**
	 * 初始化碎片view
	 */
	private void initFragmentView() {
		// This order makes index 0 the grouped view and 1 all users, matching buttons. Both are
		// added at once with the grouped view shown, so later switches only hide and show.
		fragments = new Fragment[]{orgGroupLayout, orgAllUserLayout};
		getSupportFragmentManager().beginTransaction()
				.add(R.id.choose_people_org_fl,orgGroupLayout)
				.add(R.id.choose_people_org_fl,orgAllUserLayout)
				.hide(orgAllUserLayout)
				.show(orgGroupLayout).commit();
		L.d(TAG, "向碎片容器中添加分组和全部");
	}
	
	public static ChoosePeopleByOrgActivity getActivityInstance() {
		return chooseOrgActivityInstance;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onActivityPause in onPause.
		ImageLoader.getInstance().onActivityResume();
		// Shows the title bar again in case setTitleViewVisibility hid it.
		contactTitleView.setVisibility(View.VISIBLE);
	}
	/**
	 * 创建选人 TitleView
	 * 
	 */
	private void initChoosePeopleByOrgTitleView() {
		bt_view = (LinearLayout) this.findViewById(R.id.bt_view);
		contactTitleView = (RelativeLayout) this.findViewById(R.id.choose_people_title);
		text_left_btn = (Button) findViewById(R.id.text_left_btn);
		bt_view.setVisibility(View.VISIBLE);
		text_left_btn.setVisibility(View.VISIBLE);
		text_left_btn.setText(getResources().getString(R.string.public_back));
		text_left_btn.setTextSize(14);
		// If the back text is longer than 8 characters, it is replaced by the first 8 characters
		// of the choose_contact string plus "...".
		if (text_left_btn.getText().toString().length() > 8) {
			text_left_btn.setText(getString(R.string.choose_contact).toString().substring(0, 8) + "...");
		}
	}
	/**
	 * 初始化选人View
	 */
	private void initChoosePeopleByOrgView() {
		
		headIconHListView = (ChoosePeopleHorizontalListView) this.findViewById(R.id.choose_people_headicon_listview); // 我的选人-头像-ListVIew
		choose_people_bt_ok = (Button) this.findViewById(R.id.choose_people_bt_ok); // 我的选人-下方确定按钮
		bt_all = (Button) findViewById(R.id.bt_all);
		bt_group = (Button) findViewById(R.id.bt_group);
		
		// 我的选人-头像-ListVIew-适配器
		horizontalListViewAdapter = new ChoosePeopleHorizontalListViewAdapter();
		// 我的选人-头像-ListVIew-适配器 设置 我的选人集合对象，目的是控制头像ListView
		horizontalListViewAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList()); 
		headIconHListView.setAdapter(horizontalListViewAdapter);
		headIconHListView.setOnItemClickListener(removeHorizontalUserModelListener); // 我的选人-头像-ListVIew-点击事件
		
		// buttons[0] is the group tab and starts selected, matching the grouped fragment shown
		// first.
		buttons = new Button[2];
		buttons[0] = bt_group;
		buttons[1] = bt_all;
		buttons[0].setSelected(true);
		
		// text_left_btn is found in initChoosePeopleByOrgTitleView, so that method must run before
		// this one.
		text_left_btn.setOnClickListener(this);
		bt_all.setOnClickListener(this);
		bt_group.setOnClickListener(this);
		choose_people_bt_ok.setOnClickListener(this);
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
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.text_left_btn:
			finish();
			break;
		case R.id.bt_group:
			fragmentIndex = 0;
			// The fragments' own onResume and onPause are called directly on each tab tap, as well
			// as the show and hide below.
			fragments[0].onResume();
			fragments[1].onPause();
			break;
		case R.id.bt_all:
			fragmentIndex = 1;
			fragments[1].onResume();
			fragments[0].onPause();
			break;
		case R.id.choose_people_bt_ok: // 我的选人TitileView-确定 按钮
			// The selection is handed back before this screen finishes.
			activityInstance.resultSelectPeople(); // 返回选人结果
			finish();
			
			break;

		}
		// Example: while groups (index 0) are shown, tapping All sets fragmentIndex to 1. The code
		// then hides fragments[0], shows fragments[1], moves the selected state from the group
		// button to the All button and stores 1. Back and OK leave fragmentIndex unchanged, so no
		// transaction runs.
		if(buttonIndex != fragmentIndex){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(fragments[buttonIndex]);
			// Both fragments are added in initFragmentView, so this add only runs if a fragment is
			// not attached.
			if (!fragments[fragmentIndex].isAdded()) {
				ft.add(R.id.choose_people_org_fl, fragments[fragmentIndex]);
			}
			ft.show(fragments[fragmentIndex]).commit();
		}
		buttons[buttonIndex].setSelected(false);
		buttons[fragmentIndex].setSelected(true);
		buttonIndex = fragmentIndex;
		
		System.gc();

	}
	/**
	 * 
	 * 头像ListView 点击 监听器 删除
	 */
	private AdapterView.OnItemClickListener removeHorizontalUserModelListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			UserModel userModel = (UserModel) headIconHListView
					.getItemAtPosition(position); // 获取当前所处在的Item内的人员模型对象
			
			Object tag = view.getTag();
			// Only cells whose view holder is the checked-avatar type, and only users still in the
			// checked map, lead to a removal.
			if (tag instanceof ChoosePeopleHorizontalListViewAdapter.ChoosePeopleCheckedHoldView) { // 不是系统头像，而是有头像占位符的话
				if (activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())) { // 已选中的人员
					activityInstance.getChooseAllFragment().removeCheckedUserModel(userModel); // 删除该人员数据
					Message removeCheckUser = new Message();	
					removeCheckUser.what = UPDATE_BT_TEXT;//1
					handler.sendMessage(removeCheckUser); // 取消选中-状态改变-按钮数字-变化
				}
			}
		}
	};
	/**
	 * 设置标题栏状况
	 */
	public void setTitleViewVisibility(){
		// Hides the title bar; onResume makes it visible again.
		contactTitleView.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().onActivityPause();
	}
	@Override
	protected void onDestroy() {
		//清除线程池残留任务
		LZAsyncTask.BLOCKING_QUEUE.clear();
		// Both fields are static, so this clears queued tasks and pending messages for every user
		// of LZAsyncTask.
		if (LZAsyncTask.sHandler != null) {
			LZAsyncTask.sHandler.removeCallbacksAndMessages(null);
		}
		
		super.onDestroy();
	}
}
