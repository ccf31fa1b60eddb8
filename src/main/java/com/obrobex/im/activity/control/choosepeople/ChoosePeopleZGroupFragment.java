/*
 * Lets the user pick people from a list of groups inside ChoosePeopleActivity, keeping the picks
 * in the activity's checked-user map and list. onCreateView loads the groups from UserGroupDB and
 * builds an expandable list with a header of shortcut rows. Child clicks add or remove a user
 * through addCheckedUserModel or removeCheckedUserModel. Each pick then posts UPDATE_BT_TEXT to
 * the handler, which relabels the activity's OK button and refreshes both adapters. onResume
 * re-applies the activity's list of users who cannot be picked.
 */
package com.obrobex.im.activity.control.choosepeople;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.bean.UserGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.UserGroupDB;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZPullToRefreshExpandableListView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import loadimage.ImageLoader;

public class ChoosePeopleZGroupFragment extends Fragment implements ExpandableListView.OnChildClickListener, View.OnClickListener
{
	private static final String TAG = "ChoosePeopleZGroupFragment";

	private View choosePeopleGroupView;

	private LinearLayout choosePeopleHeadView;

	private LinearLayout choosePeopleSearchView;

	private LinearLayout choose_people_by_org;

	private LinearLayout choose_people_by_publicgroup;

	private LinearLayout choose_people_by_mixgroup;

	private ExpandableListView cPExpListView;

	private LZPullToRefreshExpandableListView pullToRefreshExpabdableListView;

	private ChoosePeopleGroupAdapter contactsGroupsAdapter;

	private ChoosePeopleHorizontalListViewAdapter checkedUserModelListAdapter;

	private UserGroupDB userGroupDB;

	private Map<String, LinkedList<UserGroupModel>> userGroupModelMaps = new HashMap<String, LinkedList<UserGroupModel>>();

	private LinkedList<String> contactUserGroupIDs = new LinkedList<String>();

	private LinkedList<UserGroupModel> userGroupModels = new LinkedList<UserGroupModel>();

	private Context context;

	private ChoosePeopleActivity activityInstance;

	private TextView chooseNavText;

	private RelativeLayout contact_main_separate;

	private static final int UPDATE_BT_TEXT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The fragment is not kept across activity re-creation, so each new instance rebuilds its
		// views and reloads its groups in onCreateView.
		this.setRetainInstance(false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		L.d(TAG, "视图对用户可见");
		// This runs on every resume, including a return from the activities started in onClick.
		// The adapter then shows the current set of users who cannot be picked.
		initFromIntentData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		L.d(TAG, "被创建");
		context = getActivity();
		// context and activityInstance must be set first, because initView inflates with context
		// and initAdapter reads the checked maps and list view from the activity.
		activityInstance = (ChoosePeopleActivity) getActivity();
		choosePeopleGroupView = inflater.inflate(R.layout.choose_people_group_fragment, null);
		initView();
		// The data must be loaded before initAdapter, which hands userGroupModelMaps and
		// contactUserGroupIDs to the group adapter.
		initUserGroupModelData();
		initAdapter();
		return choosePeopleGroupView;
	}

	private void initFromIntentData()
	{
		// This relies on contactsGroupsAdapter having been built in onCreateView, which the
		// fragment lifecycle runs before onResume.
		contactsGroupsAdapter.setNotCheckedIdsList(activityInstance.notCheckedUserIdsList);
		contactsGroupsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	public void initView()
	{

		choosePeopleHeadView = (LinearLayout) View.inflate(context, R.layout.choose_people_list_headview, null);
		choosePeopleSearchView = (LinearLayout) choosePeopleHeadView.findViewById(R.id.search_view);
		contact_main_separate = (RelativeLayout) choosePeopleHeadView.findViewById(R.id.contact_main_separate);
		choose_people_by_org = (LinearLayout) choosePeopleHeadView.findViewById(R.id.choose_people_by_org);
		chooseNavText = (TextView) choosePeopleHeadView.findViewById(R.id.tv_contact_group_title);
		choose_people_by_publicgroup = (LinearLayout) choosePeopleHeadView.findViewById(R.id.choose_people_by_publicgroup);
		choose_people_by_mixgroup = (LinearLayout) choosePeopleHeadView.findViewById(R.id.choose_people_by_mixgroup);

		pullToRefreshExpabdableListView = (LZPullToRefreshExpandableListView) choosePeopleGroupView.findViewById(R.id.choose_people_group_expandablelistview);
		cPExpListView = pullToRefreshExpabdableListView.getRefreshableView();
		chooseNavText.setText(getResources().getString(R.string.contact_group_friends));
		// The header is added here, before initAdapter calls setAdapter, since older platform
		// versions reject addHeaderView after an adapter is set.
		cPExpListView.addHeaderView(choosePeopleHeadView);
		// A null indicator removes the default expand arrow from group rows.
		cPExpListView.setGroupIndicator(null);

		contact_main_separate.setOnClickListener(this);
		choosePeopleSearchView.setOnClickListener(this);
		choose_people_by_org.setOnClickListener(this);
		choose_people_by_publicgroup.setOnClickListener(this);
		choose_people_by_mixgroup.setOnClickListener(this);
		cPExpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				if (parent.isGroupExpanded(groupPosition))
				{
					parent.collapseGroup(groupPosition);
					parent.collapseGroup(groupPosition);
				}
				else
				{
					L.d(TAG, "执行了此处");
					parent.expandGroup(groupPosition);
				}
				// Returning true consumes the click, so the list's own expand or collapse handling
				// does not run as well.
				return true;
			}
		});
		cPExpListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				switch (scrollState)
				{
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						// Image loading pauses during a fling and resumes on touch scroll or idle.
						ImageLoader.getInstance().setPauseWork(true);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						ImageLoader.getInstance().setPauseWork(false);
						if (contactsGroupsAdapter != null)
						{
							// On idle the adapter is refreshed so that rows bound while loading
							// was paused are drawn again.
							contactsGroupsAdapter.notifyDataSetChanged();
						}
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						ImageLoader.getInstance().setPauseWork(false);
						break;
					default:

						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});
	}

	private void initUserGroupModelData()
	{
		userGroupDB = new UserGroupDB(context);
		// The argument true is passed through to UserGroupDB unchanged.
		userGroupModels = userGroupDB.getPublicGroupsList(true);
		for (int i = 0; i < userGroupModels.size(); i++)
		{
			UserGroupModel userGroupModel = userGroupModels.get(i);
			contactUserGroupIDs.add(userGroupModel.getGroupID());
			// contactUserGroupIDs.get(i) is the ID just added, as long as the list started empty.
			// Every ID key maps to the same full userGroupModels list, not to a single model.
			userGroupModelMaps.put(contactUserGroupIDs.get(i), userGroupModels);
		}
	}

	private void initAdapter()
	{
		contactsGroupsAdapter = new ChoosePeopleGroupAdapter(context, userGroupModelMaps, contactUserGroupIDs, LZImApplication.getInstance(), cPExpListView);
		contactsGroupsAdapter.setHandler(handler);
		// The group adapter is given the activity's checked map so that it can show which users
		// are already picked.
		contactsGroupsAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
		cPExpListView.setAdapter(contactsGroupsAdapter);
		cPExpListView.setOnChildClickListener(this);
		checkedUserModelListAdapter = new ChoosePeopleHorizontalListViewAdapter(activityInstance.getCheckedUserModelMaps());
		activityInstance.getCheckedListView().setAdapter(checkedUserModelListAdapter);
	}

	@Override
	public void onDestroy()
	{
		if (userGroupModelMaps.size() > 0)
		{
			userGroupModelMaps.clear();
		}
		if (contactUserGroupIDs.size() > 0)
		{
			contactUserGroupIDs.clear();
		}
		if (userGroupModels.size() > 0)
		{
			userGroupModels.clear();
		}
		super.onDestroy();
		L.d(TAG, "碎片被回收");
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		L.d(TAG, "视图被回收");

	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
	{
		UserModel userModel = (UserModel) contactsGroupsAdapter.getChild(groupPosition, childPosition);
		// A user on the activity's list of users who cannot be picked is ignored, and returning
		// true consumes the click.
		if (activityInstance.notCheckedUserIdsList.contains(userModel.getUserID()))
		{
			return true;
		}
		// Only rows whose tag is a ChooseExpHoldView carry a checkbox, so clicks on any other row
		// change nothing.
		if (view.getTag() instanceof ChoosePeopleGroupAdapter.ChooseExpHoldView)
		{
			checkedUserModel(view, userModel);
		}
		return false;
	}

	// 选人的方法
	private void checkedUserModel(View view, UserModel userModel)
	{
		ChoosePeopleGroupAdapter.ChooseExpHoldView chooseHoldView = (ChoosePeopleGroupAdapter.ChooseExpHoldView) view.getTag();
		if (!chooseHoldView.choose_people_checkbox.isChecked())
		{
			if (!activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID()))
			{
				addCheckedUserModel(userModel);
				chooseHoldView.choose_people_checkbox.toggle();
			}
		}
		else if (activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID()))
		{
			removeCheckedUserModel(userModel);
			chooseHoldView.choose_people_checkbox.toggle();
		}
	}

	public void addCheckedUserModel(UserModel checkedUserModel)
	{
		// The map is keyed by user ID, so picking the same user again replaces the entry instead
		// of adding a second one.
		activityInstance.getCheckedUserModelMaps().put(checkedUserModel.getUserID(), checkedUserModel);
		contactsGroupsAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
		activityInstance.getCheckedUserModelList().add(checkedUserModel);
		checkedUserModelListAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
		checkedUserModelListAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
		// The horizontal adapter is set on the activity's list view again so that the strip of
		// picked users is rebuilt.
		activityInstance.getCheckedListView().setAdapter(checkedUserModelListAdapter);
		Message addCheckUser = new Message();
		addCheckUser.what = UPDATE_BT_TEXT;
		// The OK button is updated through the handler's queue, not inline.
		handler.sendMessage(addCheckUser);
		L.d(TAG, "更新数据");
	}

	public void removeCheckedUserModel(UserModel leasseCheckedUserModel)
	{
		activityInstance.getCheckedUserModelMaps().remove(leasseCheckedUserModel.getUserID());
		contactsGroupsAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
		// The position is an int, so List.remove(int) removes by index, not by object.
		activityInstance.getCheckedUserModelList().remove(findCheckedPositionByUserId(leasseCheckedUserModel.getUserID()));
		checkedUserModelListAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
		checkedUserModelListAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
		activityInstance.getCheckedListView().setAdapter(checkedUserModelListAdapter);
		Message removeCheckUser = new Message();
		removeCheckUser.what = UPDATE_BT_TEXT;
		handler.sendMessage(removeCheckUser);
	}

	/**
	 * Scans the activity's checked list and returns the index of the first user with a matching
	 * ID, or -1 when there is none. The counter starts at -1 and is incremented before each test,
	 * so the first element is 0. For example, with the list [a, b, c] and userId b, the result is
	 * 1.
	 */
	private int findCheckedPositionByUserId(String userId)
	{
		int position = -1;
		for (UserModel checkedUserModel : activityInstance.getCheckedUserModelList())
		{
			position++;
			if (userId.equals(checkedUserModel.getUserID()))
			{
				return position;
			}
		}
		return -1;
	}

	public ChoosePeopleGroupAdapter getChooseGroupAdapter()
	{
		return contactsGroupsAdapter;
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case UPDATE_BT_TEXT:
					L.d(TAG, "收到数据更新消息");
					// With nothing picked, the label is the plain OK text followed by a space, the
					// dimmed background is used and the button is not clickable.
					if (activityInstance.getCheckedUserModelMaps().size() <= 0)
					{
						activityInstance.getOKButton().setText(context.getResources().getString(R.string.public_ok) + " ");
						activityInstance.getOKButton().setBackgroundResource(R.drawable.rightbarbuttonbkg2x);
						activityInstance.getOKButton().setClickable(false);
					}
					else
					{
						activityInstance.getOKButton().setText(
								context.getResources().getString(R.string.public_ok) + "(" + activityInstance.getCheckedUserModelMaps().size() + ")");
						activityInstance.getOKButton().setBackgroundResource(R.drawable.rightbarbuttonbkg_hl2x);
						activityInstance.getOKButton().setClickable(true);
					}
					checkedUserModelListAdapter.notifyDataSetChanged();
					// Both adapters are refreshed so that checkboxes and the strip of picked users
					// match the new map.
					contactsGroupsAdapter.notifyDataSetChanged();
					activityInstance.getCheckedListView().setAdapter(checkedUserModelListAdapter);
					break;
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.search_view:
				// The activity's title view is changed first, then SearchActivity is started with
				// a "Key" extra.
				activityInstance.setTitleViewVisibility();
				Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtra("Key", "chooosepeoplecontactactivity");
				startActivity(intent);
				break;
			case R.id.choose_people_by_org:
				Intent choosePeopleByOrgIntent = new Intent(context, ChoosePeopleByOrgActivity.class);
				startActivity(choosePeopleByOrgIntent);
				break;
			case R.id.choose_people_by_publicgroup:
				Intent choosePeopleByPublicGroupIntent = new Intent(context, ChoosePeopleByPublicGroupActivity.class);
				startActivity(choosePeopleByPublicGroupIntent);
				break;
			case R.id.choose_people_by_mixgroup:
				Intent choosePeopleByMixGroupIntent = new Intent(context, ChoosePeopleByMixGroupActivity.class);
				startActivity(choosePeopleByMixGroupIntent);
				break;
			default:
				break;
		}
	}
}
