/*
 * Lists the public groups of type "0" from the local database, lets the user open one to pick
 * members, and mirrors the selection held by ChoosePeopleActivity. That host activity is fetched
 * statically in onCreate and owns the checked-user map and list. This screen only reads them to
 * label the OK button and fill the horizontal row of chosen head icons, and it refreshes both in
 * onResume so that choices made in child screens show on return. Tapping a group or a search
 * result starts ChoosePeopleListUserModelActivity for a result, and an OK result closes this
 * screen too. Tapping a chosen head icon removes that user through the host's all-contacts
 * fragment and posts UPDATE_BT_TEXT to the handler.
 */
package com.obrobex.im.activity.control.choosepeople;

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

/**
 * 按公共组查看用户列表界面Activity
 */
public class ChoosePeopleByPublicGroupActivity extends ActivitySupport implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private static final String TAG = "ChoosePeopleByPublicGroupActivity";
	private LZPullToRefreshListView pullToRefreshListView;
	private ListView cPPublicGroupListView;
	private LinearLayout searchView;
	private PublicGroupDB publicGroupDB;
	/**
	 * Replaced by the database result in initPublicGroupData and emptied in onDestroy.
	 */
	private LinkedList<PublicGroupModel> publicGroupModels = new LinkedList<PublicGroupModel>();

	/**
	 * Host that owns the checked-user map and list; every selection read on this screen goes
	 * through it.
	 */
	private ChoosePeopleActivity activityInstance;
	private Button choose_people_bt_ok;

	/**
	 * Message code that the handler switches on to redraw the OK button and the head-icon row.
	 */
	private static final int UPDATE_BT_TEXT = 1;
	private ChoosePeopleHorizontalListView headIconHListView;
    private ChoosePeopleHorizontalListViewAdapter choosePeopleCheckedAdapter;

    private ChoosePublicGroupListAdapter groupAdapter;
    
    private static ChoosePeopleByPublicGroupActivity publicGroupActivityInstance;
	
	public static ChoosePeopleByPublicGroupActivity getPublicGroupActivityInstance(){
		return publicGroupActivityInstance;
	}
	
	/**
	 * Request codes that tell onActivityResult which child screen is reporting back.
	 */
	private static final int LIST_ACTIVITY_FINISH = 2;
	private static final int LIST_ACTIVITY_SEARCH = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Fetched before the views are set up, because initPublicGroupData builds the head-icon
        // adapter from this host's checked map.
        activityInstance = ChoosePeopleActivity.getActivityInstance();

		setContentView(R.layout.choose_people_by_publicgroup);
		ExitAppliation.getInstance().addActivity(ChoosePeopleByPublicGroupActivity.this);

		// The order matters: the title view needs the nav fields, and initPublicGroupData needs
		// the list and head-icon views found by initChoosePeopleByPublicGroupView.
		initChoosePeopleByPublicGroupTitleView();
		
        initChoosePeopleByPublicGroupView();
		
        initPublicGroupData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs after onCreate and again on return from a child screen, so selections made
		// there reach the button and the icon row.
		initCheckedUserModelData();
		updateCheckedUserModelData();
		nav_TitleView.setVisibility(View.VISIBLE);
		registerIQListener();
	}
	
	@Override
	protected void registerIQListener() {}
	
	/**
	 * 初始化按照公共组显示的列表已选择的
	 */
	private void initCheckedUserModelData() {
		// Example: with 3 checked users the text is the public_ok string plus "(3)", with the
		// highlighted background and clickable. With 0 users it is the string plus a space, with
		// the plain background and not clickable.
		int dataSize = activityInstance.getCheckedUserModelMaps().size();
		if(dataSize > 0){
			choose_people_bt_ok.setText(getResources().getString(R.string.public_ok)+"("+dataSize+")");
			choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl2x);
			choose_people_bt_ok.setClickable(true);
		}else{
			choose_people_bt_ok.setText(getResources().getString(R.string.public_ok)+" ");
			choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg2x);
			choose_people_bt_ok.setClickable(false);
		}
	}

	/**
	 * 初始化按照公共组显示的列表已选择的更新UI
	 */
	private void updateCheckedUserModelData() {
		// The list is passed again before notifying, and the adapter is set again to rebind the
		// horizontal row.
		choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
		choosePeopleCheckedAdapter.notifyDataSetChanged();
		headIconHListView.setAdapter(choosePeopleCheckedAdapter);
		headIconHListView.setOnItemClickListener(removeHorizontalUserModelListener);
	}
	
	private void initChoosePeopleByPublicGroupTitleView() {
		// 左俩导航按钮，右两按钮显示隐藏
		super.getNavAreaControl();
		nav_TitleView = (RelativeLayout) findViewById(R.id.choose_people_title);
		
        // 标题栏
		nav_titleText.setVisibility(View.VISIBLE);
		// 左侧按钮
		nav_text_left_btn.setVisibility(View.VISIBLE);
        
		nav_titleText.setText(getResources().getString(R.string.contact_publicgroup));
		
		nav_text_left_btn.setText(getResources().getString(R.string.choose_contact));
		nav_text_left_btn.setTextSize(12.0F);
		nav_text_left_btn.setOnClickListener(this);
	}

	private void initChoosePeopleByPublicGroupView() {
		pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.choose_people_public_group_listview);
		// The header view and the item click listener attach to the inner ListView, not to the
		// pull-to-refresh wrapper.
		cPPublicGroupListView = pullToRefreshListView.getRefreshableView();
		// 已选择的头像列表
		headIconHListView = (ChoosePeopleHorizontalListView) findViewById(R.id.choose_people_headicon_listview);
		choose_people_bt_ok = (Button) findViewById(R.id.choose_people_bt_ok);
		// 搜索查询点
		searchView = (LinearLayout) View.inflate(this, R.layout.search_view_layout, null);
        // The search header sits at position 0 and shifts the group rows down by one. That is why
        // onItemClick reads the item through the ListView rather than the adapter.
        cPPublicGroupListView.addHeaderView(searchView);
        
        choose_people_bt_ok.setOnClickListener(this);
        searchView.setOnClickListener(this);
        cPPublicGroupListView.setOnItemClickListener(this);
	}
	
	private void initPublicGroupData() {
		publicGroupDB = new PublicGroupDB(ChoosePeopleByPublicGroupActivity.this);
		// Only groups of type "0" are loaded, and the same "0" is sent as GroupType to the member
		// list.
		publicGroupModels = publicGroupDB.getPublicGroupsByType("0", null);
		groupAdapter = new ChoosePublicGroupListAdapter(ChoosePeopleByPublicGroupActivity.this, publicGroupModels, getString(R.string.iq_lztype_lzpublicgroup));
		cPPublicGroupListView.setAdapter(groupAdapter);

        // 已选择的头像列表
        choosePeopleCheckedAdapter = new ChoosePeopleHorizontalListViewAdapter(activityInstance.getCheckedUserModelMaps());
        choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
        headIconHListView.setAdapter(choosePeopleCheckedAdapter);
        headIconHListView.setOnItemClickListener(removeHorizontalUserModelListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_left_btn:
			ChoosePeopleByPublicGroupActivity.this.finish();
			break;
		case R.id.choose_people_bt_ok:
			// finish only schedules the close, so the host still receives resultSelectPeople
			// afterwards.
			ChoosePeopleByPublicGroupActivity.this.finish();
			activityInstance.resultSelectPeople();
			break;
		case R.id.search_view:// 搜索
			// The title bar is hidden while search is open, and onResume makes it visible again on
			// return.
			nav_TitleView.setVisibility(View.GONE);
			Intent intent = new Intent(ChoosePeopleByPublicGroupActivity.this, SearchActivity.class);
			// 传递值区分二级界面
			intent.putExtra("Key", "chooosepeoplepublicgroupactivity");
			startActivityForResult(intent, LIST_ACTIVITY_SEARCH);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Going through the ListView accounts for the search header offset.
		PublicGroupModel publicGroupModel = (PublicGroupModel) cPPublicGroupListView.getItemAtPosition(position);
		Intent intent = new Intent(ChoosePeopleByPublicGroupActivity.this, ChoosePeopleListUserModelActivity.class);
		intent.putExtra("publicGroupModel", publicGroupModel);
		intent.putExtra("GroupType", "0");
		startActivityForResult(intent, LIST_ACTIVITY_FINISH);
		
	}
	/**
	 * 请求结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//好友详情处理
		if (requestCode == LIST_ACTIVITY_FINISH && resultCode == RESULT_OK) {
			// An OK result from the member list closes this screen as well.
			ChoosePeopleByPublicGroupActivity.this.finish();
		}else if (requestCode == LIST_ACTIVITY_SEARCH && resultCode == RESULT_OK &&
				data != null) {
			//搜索回调
			String publicGroupID = data.getStringExtra("publicgroupid");
			
			//按公共组查询用户列表后，查看其好友详情
			Intent intent = new Intent(ChoosePeopleByPublicGroupActivity.this, ChoosePeopleListUserModelActivity.class);
			// Search returns only a group id, so the model is reloaded from the database before
			// taking the same path as a tapped group.
			intent.putExtra("publicGroupModel", new PublicGroupDB(ChoosePeopleByPublicGroupActivity.this).getPublicGroupModel(publicGroupID));
			intent.putExtra("GroupType", "0");
			startActivityForResult(intent, LIST_ACTIVITY_FINISH);
		}
	}
	
	// 已选择的头像列表点击事件
	private AdapterView.OnItemClickListener removeHorizontalUserModelListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			UserModel userModel = (UserModel)headIconHListView.getItemAtPosition(position);
			//单击删除已选择数据集中人员
			if(view.getTag() instanceof ChoosePeopleHorizontalListViewAdapter.ChoosePeopleCheckedHoldView){
				if(activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())){
					// The fragment performs the removal; the posted message then refreshes the
					// button and the icon row here.
					activityInstance.getChooseAllFragment().removeCheckedUserModel(userModel);
					
					Message removeCheckUser = new Message();
					removeCheckUser.what = UPDATE_BT_TEXT;
					handler.sendMessage(removeCheckUser);
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// These are static members of LZAsyncTask, so clearing them drops queued work and pending
		// callbacks for every user of that class, not just this screen.
		LZAsyncTask.BLOCKING_QUEUE.clear();
		if (LZAsyncTask.sHandler != null) {
			LZAsyncTask.sHandler.removeCallbacksAndMessages(null);
		}
		if (publicGroupModels.size() > 0) {
			publicGroupModels.clear();
		}
		//清除数据表刷新适配器
		groupAdapter.cleanGroupListDataWithAdapter();
		super.onDestroy();
	}
	
	/**
	 * 更新数据
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_BT_TEXT:
				// Same labelling rule as initCheckedUserModelData, followed by a rebind of the
				// head-icon row.
				if(activityInstance.getCheckedUserModelMaps().size() <= 0){
					choose_people_bt_ok.setText(getResources().getString(R.string.public_ok)+" ");
					choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg2x);
					choose_people_bt_ok.setClickable(false);
				}else{
					// 点击完成更改底色
					choose_people_bt_ok.setText(getResources().getString(R.string.public_ok)+"("+activityInstance.getCheckedUserModelMaps().size()+")");
					choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl2x);
					choose_people_bt_ok.setClickable(true);
				}
                
                choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
                choosePeopleCheckedAdapter.notifyDataSetChanged();
                headIconHListView.setAdapter(choosePeopleCheckedAdapter);
				break;
			default:
				break;
			}

		};
	};
	
}
