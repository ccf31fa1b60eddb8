/*
 * Fragment that shows the organization tree in a pull-to-refresh expandable list under a search
 * header, and keeps ChoosePeopleActivity's horizontal selection strip in sync. onCreate captures
 * the context and activity. onCreateView builds the list and then the data, which comes from the
 * application-wide organization list (loaded from OrgDB when empty) and is wrapped in a
 * ChooseOrgGroupAdapter. On each resume it pushes the activity's checked map and list into both
 * adapters and posts UPDATE_BT_TEXT. Tapping a user in the strip removes that user from the
 * selection and redraws both lists.
 */
package com.obrobex.im.activity.control.choosepeople;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.obrobex.im.R;
import com.obrobex.im.activity.FragmentSupport;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.OrgDB;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.view.LZPullToRefreshExpandableListView;

import loadimage.ImageLoader;

public class ChooseOrgGroupFragment extends FragmentSupport {
	private static final String TAG = "OrgGroupLayout";
	private Context context;
	private ChoosePeopleActivity activityInstance;
	private ChooseOrgGroupAdapter orgGroupAdapter;
	private static final int UPDATE_BT_TEXT = 1;

	private View orgAllCompanyView;
	private LZPullToRefreshExpandableListView pullToRefreshExpabdableListView;
	private ExpandableListView orgExpandableListView;
	private LZSharePreferenceUtil spUtil;
	private ChoosePeopleHorizontalListViewAdapter choosePeopleCheckedAdapter;
	private ChoosePeopleByOrgActivity chooseOrgActivityInstance;
	private View headerView;								//搜索栏

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this.getActivity();
		spUtil = LZImApplication.getInstance().getSpUtil();
		activityInstance = ChoosePeopleActivity.getActivityInstance();
		// The host activity must be a ChoosePeopleByOrgActivity, or the cast throws.
		chooseOrgActivityInstance = (ChoosePeopleByOrgActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		orgAllCompanyView = inflater.inflate(R.layout.choose_people_org_main_groupfragment, null);
		initChoosePeopleOrgGroupView(orgAllCompanyView);
		// Data setup runs after view setup because it sets the adapter on orgExpandableListView
		// and scrolls headerView, both of which the view setup creates.
		initChoosePeopleOrgGroupData();

		return orgAllCompanyView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 横向列表数据从ChoosePeopleActivity中获取
		updateCheckListData();
		String str = this.context.toString();
		// Takes the simple class name from the default toString. For example,
		// "a.b.MyActivity@1f2e" becomes "MyActivity".
		spUtil.setCurrentActiviry(str.substring(str.lastIndexOf(".") + 1, str.indexOf("@")));
	}

	protected void bindIMServiceFinish() {

	}

	// 公司群组页面初始化
	private void initChoosePeopleOrgGroupView(View orgAllCompanyView) {
		pullToRefreshExpabdableListView = (LZPullToRefreshExpandableListView) orgAllCompanyView
				.findViewById(R.id.choose_people_show_company_organization);
		orgExpandableListView  = pullToRefreshExpabdableListView.getRefreshableView();
		
		// Built-in indicators are removed because the group row draws its own expand arrow.
		orgExpandableListView.setGroupIndicator(null);
		orgExpandableListView.setDivider(null);
		orgExpandableListView.setChildDivider(null);

		headerView = View.inflate(context, R.layout.search_view_layout, null);
		orgExpandableListView.addHeaderView(headerView);
		
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChoosePeopleByOrgActivity organizationActivityInstance=(ChoosePeopleByOrgActivity) getActivity();
				// Hides the activity's title view before starting SearchActivity, passing an extra
				// that identifies the caller.
				organizationActivityInstance.setTitleViewVisibility();
		        //put a extra 
		        Intent searchIntent=new Intent(context, SearchActivity.class);
		        searchIntent.putExtra("Key", "chooosepeopleorgactivity");
		        startActivity(searchIntent);
		        
			}
		});
		orgExpandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		        // The values are the AbsListView scroll states idle, touch scroll and fling. Image
		        // loading pauses only during a fling; on idle it resumes and the adapter redraws
		        // so that deferred head icons load.
		        switch(scrollState) {  
		        case 0:  
		                ImageLoader.getInstance().setPauseWork(false); 
		                if(orgGroupAdapter!=null){
		                	orgGroupAdapter.notifyDataSetChanged(); 
		                }
		                break;  
		        case 1:  
		                ImageLoader.getInstance().setPauseWork(false); 
		                break;  
		        case 2:  
		                ImageLoader.getInstance().setPauseWork(true); 
		                break;  
		        default:  
		                break;  
		        }  
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
			
		});
	}

	public ChooseOrgGroupAdapter getChoosePeopleOrgExpAdapter() {
		return orgGroupAdapter;
	}

	// 公司群组数据初始化
	private void initChoosePeopleOrgGroupData() {
		synchronized (LZImApplication.orgGroupUserList) {
			// The organization list is read from the database only when the shared list is empty,
			// and the adapter is given that same shared list.
			if (LZImApplication.orgGroupUserList.size() == 0) {
				LZImApplication.orgGroupUserList = new OrgDB(context).getAllOrgsInfoList(true, null);
			}

			choosePeopleCheckedAdapter = new ChoosePeopleHorizontalListViewAdapter();
			orgGroupAdapter = new ChooseOrgGroupAdapter(context, LZImApplication.orgGroupUserList, choosePeopleCheckedAdapter);
		}
		
		// The activity's notCheckedUserIdsList is passed by reference, so later changes to it show
		// up on the next redraw.
		orgGroupAdapter.setNotCheckedUserModelIds(activityInstance.notCheckedUserIdsList);

		orgExpandableListView.setAdapter(orgGroupAdapter);
		headerView.scrollTo(0, 0);
		
	}

	// 刷新时获取最新数据
	private void updateCheckListData() {

		// Gives the adapter the activity's current map, so ticks made elsewhere show up after
		// returning here.
		orgGroupAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
		choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());

		activityInstance.getCheckedListView().setAdapter(choosePeopleCheckedAdapter);
		// The strip's adapter and click listener are attached again on every resume, replacing
		// whatever another screen set.
		activityInstance.getCheckedListView().setOnItemClickListener(
				removeHorizontalUserModelListener);

		Message message = new Message();
		message.what = UPDATE_BT_TEXT;
		chooseOrgActivityInstance.getHandler().sendMessage(message);
	}

	private AdapterView.OnItemClickListener removeHorizontalUserModelListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			UserModel userModel = (UserModel) activityInstance.getCheckedListView().getItemAtPosition(position);
			// Acts only when the tapped view carries the horizontal adapter's holder and the user
			// is still in the checked map.
			if (view.getTag() instanceof ChoosePeopleHorizontalListViewAdapter.ChoosePeopleCheckedHoldView
					&& activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())) {
				removeCheckedUserModel(userModel);
				Message message = new Message();
				message.what = UPDATE_BT_TEXT;
				chooseOrgActivityInstance = (ChoosePeopleByOrgActivity) context;
				chooseOrgActivityInstance.getHandler().sendMessage(message);
			}
		}
	};

	//删除选中的user
	private void removeCheckedUserModel(UserModel userModel) {
		// Removes the user by ID from the map, then by index from the list, and redraws both the
		// org list and the strip.
		activityInstance.getCheckedUserModelMaps().remove(userModel.getUserID());
		orgGroupAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
		orgGroupAdapter.notifyDataSetChanged();

		activityInstance.getCheckedUserModelList().remove(findCheckedPositionByUserId(userModel.getUserID()));
		choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
		choosePeopleCheckedAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
		activityInstance.getCheckedListView().setAdapter(choosePeopleCheckedAdapter);

		orgGroupAdapter.notifyDataSetChanged();
	}

	/**
	 * Same scan as the adapter's: a zero-based position in the checked list, or -1 when the user
	 * is not there.
	 */
	private int findCheckedPositionByUserId(String userId) {
		int index = -1;

		for (UserModel user : activityInstance.getCheckedUserModelList()) {
			++index;
			if (userId.equals(user.getUserID())) {
				return index;
			}
		}
		return -1;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
