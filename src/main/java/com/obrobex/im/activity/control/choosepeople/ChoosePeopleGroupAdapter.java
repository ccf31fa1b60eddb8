/*
 * Expandable list adapter that draws contact groups as headers with an online/total count, and
 * each group's users as rows with a checkbox, a presence overlay and a head icon. The selection
 * lives in ChoosePeopleActivity. Checking a row adds the user through that host's group fragment.
 * Unchecking removes the user from the host's map and list and rebinds the host's chosen-icon row,
 * and either change posts UPDATE_BT_TEXT to the handler supplied by setHandler. Users whose ids
 * are in notCheckedIdsList are drawn as already chosen and cannot be toggled.
 * setCheckedUserModelMaps, setNotCheckedIdsList and setHandler must be called before rows are
 * drawn or toggled, because getChildView and its listener read them without null checks.
 */
package com.obrobex.im.activity.control.choosepeople;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.obrobex.im.R;
import com.obrobex.im.bean.UserGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZRecyclingCheckBox;
import com.obrobex.im.view.LZRecyclingImageView;
import com.obrobex.im.view.LZRecyclingTextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;

/**
 * 组联系人列表
 */
public class ChoosePeopleGroupAdapter extends BaseExpandableListAdapter {

	private static final String TAG = "ContactsGroupsAdapter";
	/**
	 * Value the receiving handler switches on to refresh its selection UI.
	 */
	private static final int UPDATE_BT_TEXT = 1;
	private ChoosePeopleHorizontalListViewAdapter choosePeopleCheckedAdapter;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	private Handler handler;

	private ChoosePeopleActivity activityInstance;

	/**
	 * Selected users keyed by user id; this map decides each checkbox's state and drawable.
	 */
	private Map<String, UserModel> checkedUserModelMaps;

	/**
	 * Ids drawn as already selected, locked and without a change listener.
	 */
	private LinkedList<String> notCheckedIdsList;

	public void setCheckedUserModelMaps(Map<String, UserModel> checkedUserModelMaps) {
		this.checkedUserModelMaps = checkedUserModelMaps;
		this.notifyDataSetChanged();
	}

	/**
	 * Group lists keyed by group name; groupnames supplies the key for each group position.
	 */
	Map<String, LinkedList<UserGroupModel>> userGroupModelMaps; // 分组
	private LinkedList<String> groupnames;

	public ChoosePeopleGroupAdapter(Context mContext,
			Map<String, LinkedList<UserGroupModel>> userGroupModelMaps, LinkedList<String> groupnames,
			LZImApplication lzImApplication, ExpandableListView mListView) {
		this.userGroupModelMaps = userGroupModelMaps;
		this.groupnames = groupnames;
		// Only the two collections and the host are kept; mContext, lzImApplication and mListView
		// are not stored.
		activityInstance = ChoosePeopleActivity.getActivityInstance();
	}

	public ChoosePeopleGroupAdapter(Context mContext,
			ChoosePeopleActivity activityInstance) {
	}

	public void setNotCheckedIdsList(LinkedList<String> notCheckedIdsList) {
		this.notCheckedIdsList = notCheckedIdsList;
	}

	/**
	 * The argument is not stored; the call only triggers a redraw.
	 */
	public void setCheckedUserModelList(ArrayList<UserModel> checkedUserModels) {
		notifyDataSetChanged();
	}

	public void setCheckedUserModelIds(LinkedList<String> checkedUserModelIds) {

	}

	public List<String> getGroupnames() {
		return groupnames;
	}

	public void setGroupnames(LinkedList<String> groupnames) {
		this.groupnames = groupnames;
	}

	public Map<String, LinkedList<UserGroupModel>> getLists() {
		return userGroupModelMaps;
	}

	public void setLists(Map<String, LinkedList<UserGroupModel>> userGroupModelMaps) {
		this.userGroupModelMaps = userGroupModelMaps;
		notifyDataSetChanged();
	}

	public Object getChild(int groupPosition, int childPosition) {
		// The lookup runs in four steps. The name at groupPosition in groupnames selects a list
		// from the map, then the element at groupPosition inside that list is taken, then its user
		// list, then childPosition. Example: group 2, child 0 uses key groupnames[2], element 2,
		// user 0.
		return userGroupModelMaps.get(groupnames.get(groupPosition))
				.get(groupPosition).getUserList().get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final UserModel userModel = (UserModel) getChild(groupPosition, childPosition);
		ChooseExpHoldView chooseHoldView = null;
		// Holder pattern: a new row is inflated and its views cached in the tag only when no
		// recycled view is passed in.
		if (convertView == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(R.layout.choose_people_list_item, null);
			chooseHoldView = new ChooseExpHoldView();
			chooseHoldView.choose_people_checkbox = (LZRecyclingCheckBox) convertView.findViewById(R.id.choose_people_checkbox);
			// 在线好友头像
			chooseHoldView.choose_people_headicon = (LZRecyclingImageView) convertView.findViewById(R.id.choose_people_headicon);
			// 离线好友头像
			chooseHoldView.choose_people_headicon_top = (LZRecyclingImageView) convertView.findViewById(R.id.choose_people_headicon_top);
			// 忙碌隐身在线勿扰状态
			chooseHoldView.choose_people_headicon_mode = (LZRecyclingImageView) convertView.findViewById(R.id.choose_people_headicon_mode);
			chooseHoldView.choose_people_username = (LZRecyclingTextView) convertView.findViewById(R.id.choose_people_username);
			convertView.setTag(chooseHoldView);
		} else {
			chooseHoldView = (ChooseExpHoldView) convertView.getTag();
		}
		// Overlays are reset because a recycled row may still show another user's presence.
		chooseHoldView.choose_people_headicon_top.setVisibility(View.GONE);
		chooseHoldView.choose_people_headicon_mode.setVisibility(View.GONE);

		final String userid = userModel.getUserID();
		boolean userModelIsOnLine = userModel.getIsOnline();

		// 初始化checkbox化 开始
		chooseHoldView.choose_people_checkbox.setButtonDrawable(R.drawable.cellnotselected);
        // The old listener is detached before setChecked, so restoring the state of a recycled row
        // does not fire the previous user's listener and alter the selection.
        chooseHoldView.choose_people_checkbox.setOnCheckedChangeListener(null);
		chooseHoldView.choose_people_checkbox.setChecked(checkedUserModelMaps.containsKey(userid));

        if(checkedUserModelMaps.containsKey(userid)){
			chooseHoldView.choose_people_checkbox.setButtonDrawable(R.drawable.cellblueselected);
        }else{
            chooseHoldView.choose_people_checkbox.setButtonDrawable(R.drawable.cellnotselected);
        }

		// 初始化checkbox化 结束
        try {
            if (userModelIsOnLine) {//在线好友
                chooseHoldView.choose_people_headicon_top.setVisibility(View.GONE);
                // 在线状态def，dnd
                if(!TextUtils.isEmpty(userModel.getOnlineMode()) && userModel.getOnlineMode().equals(Presence.Mode.away.toString())){
                    chooseHoldView.choose_people_headicon_mode.setImageResource(R.drawable.headicon_away);
                    chooseHoldView.choose_people_headicon_mode.setVisibility(View.VISIBLE);
                }else if(!TextUtils.isEmpty(userModel.getOnlineMode()) && userModel.getOnlineMode().equals(Presence.Mode.dnd.toString())){
                    chooseHoldView.choose_people_headicon_mode.setImageResource(R.drawable.headicon_dnd);
                    chooseHoldView.choose_people_headicon_mode.setVisibility(View.VISIBLE);
                }
            } else {
                chooseHoldView.choose_people_headicon_top.setVisibility(View.VISIBLE);
            }
        }catch (OutOfMemoryError e){}
		// 头像
		ImageOperateBll.getInstance().loadUserHeadIcon(userid, chooseHoldView.choose_people_headicon, 100, 100);

		// Locked rows get the cellhasselected drawable and no listener, because it was cleared at
		// the top of the method.
		if (notCheckedIdsList.contains(userModel.getUserID())) {
			chooseHoldView.choose_people_checkbox.setClickable(false);
            try {
                chooseHoldView.choose_people_checkbox.setButtonDrawable(R.drawable.cellhasselected);
            }catch (OutOfMemoryError e){}
			chooseHoldView.choose_people_username.setText(userModel.getShowUserName_Ext());
		} else {
			chooseHoldView.choose_people_checkbox.setClickable(true);
			// 显示名称
			chooseHoldView.choose_people_username.setText(userModel.getShowUserName_Ext());
			// 选择框
			chooseHoldView.choose_people_checkbox.setChecked(checkedUserModelMaps
					.containsKey(userModel.getUserID()));
			chooseHoldView.choose_people_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton,
						boolean isChecked) {
					// The user is added only if absent from both the host's map and its list, so
					// repeated check events never add the same user twice.
					if (isChecked) {
						// 选中
						if (!activityInstance.getCheckedUserModelMaps()
								.containsKey(userModel.getUserID())
								&& !activityInstance.getCheckedUserModelList()
										.contains(userModel)) {
							activityInstance.getChooseGroupFragment()
									.addCheckedUserModel(userModel);

							Message addUserModel = new Message();
							addUserModel.what = UPDATE_BT_TEXT;
							handler.sendMessage(addUserModel);

							L.d(TAG, "更新数据");
						}
					} else {
						// 取消选中
						if (activityInstance.getCheckedUserModelMaps()
								.containsKey(userModel.getUserID())) {
							activityInstance.getCheckedUserModelMaps()
									.remove(userModel.getUserID());
							// The list is indexed by position, so the user's index is found by id
							// before calling remove(int).
							activityInstance.getCheckedUserModelList().remove(findCheckedPositionByUserId(userModel.getUserID()));

							activityInstance
									.getChoosePeopleCheckedAdapter()
									.setCheckedUserModelList(
											activityInstance
													.getCheckedUserModelList());
							activityInstance.getChoosePeopleCheckedAdapter()
									.notifyDataSetChanged();
							activityInstance
									.getCheckedListView()
									.setAdapter(
											activityInstance
													.getChoosePeopleCheckedAdapter());

							// 更新单选已选择状态UI
                            Message removeUserModel = new Message();
                            removeUserModel.what = UPDATE_BT_TEXT;
                            handler.sendMessage(removeUserModel);
							L.d(TAG, "更新数据");
						}
					}
					// 更新数据
					checkedUserModelMaps = activityInstance.getCheckedUserModelMaps();
					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}

    private int findCheckedPositionByUserId(String userId) {
        // Example: for the list [A, B, C] and userId "B", i becomes 0 at A and 1 at B, so the
        // result is 1. An id that is not found gives -1.
        int i = -1;
        for (UserModel userModel : activityInstance.getCheckedUserModelList()) {
            i++;
            if (userId.equals(userModel.getUserID())) {
                return i;
            }
        }
        return -1;
    }

	public int getChildrenCount(int groupPosition) {
		// Uses the same two-step lookup as getChild.
		return userGroupModelMaps.get(groupnames.get(groupPosition)).get(groupPosition).getUserList().size();
	}

	public Object getGroup(int groupPosition) {
		return userGroupModelMaps.get(groupnames.get(groupPosition)).get(groupPosition);
	}

	public int getGroupCount() {
		// The count comes from the map's size while getGroup indexes groupnames, so groupnames
		// needs at least that many entries.
		return userGroupModelMaps.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final UserGroupModel userGroupModel = (UserGroupModel) getGroup(groupPosition);
		GroupHoldView groupHoldView = null;
		if (convertView == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(R.layout.choose_people_usergroup_groupitem, null);
			groupHoldView = new GroupHoldView();
			groupHoldView.iv_group_icon = (LZRecyclingImageView) convertView.findViewById(R.id.iv_group_icon);
			groupHoldView.tv_contact_friend = (LZRecyclingTextView) convertView.findViewById(R.id.tv_contact_friend);
			groupHoldView.tv_online_offline = (LZRecyclingTextView) convertView.findViewById(R.id.tv_online_offline);
			convertView.setTag(groupHoldView);
		} else {
			groupHoldView = (GroupHoldView) convertView.getTag();
		}
		String groupName = userGroupModel.getGroupName();
		// When the stored language setting equals 1, the built-in group name "我的好友" is displayed
		// as "My Friends".
		if(LZImApplication.getInstance().getSpUtil().getLZIMLanguage() == 1){
			if (groupName.equals("我的好友")) {
				groupName = "My Friends";
			}
		}
		if(!TextUtils.isEmpty(groupName)){
			// Width is set in ems equal to the character count; for example, "My Friends" has 10
			// characters and gets 10 ems.
			groupHoldView.tv_contact_friend.setEms(groupName.length());
			groupHoldView.tv_contact_friend.setText(groupName);
		}
		groupHoldView.tv_contact_friend.setTextSize(16);
		// Example: 3 online users out of 10 shows "3/10".
		groupHoldView.tv_online_offline.setText(userGroupModel.getOnlinesCount() + "/" + userGroupModel.getAllUserCount());
        try {
            if (isExpanded) {//ture is Expanded or false is not isExpanded
                // A down arrow marks an expanded group and a right arrow a collapsed one.
                groupHoldView.iv_group_icon.setImageResource(R.drawable.qb_down);
                notifyDataSetChanged();
            } else {
                groupHoldView.iv_group_icon.setImageResource(R.drawable.qb_right);
            }
        }catch (OutOfMemoryError e){}

		return convertView;
	}

	public boolean hasStableIds() {
		// Ids are plain positions, so they are not stable when the data changes.
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private static class GroupHoldView {
		LZRecyclingImageView iv_group_icon;
		LZRecyclingTextView tv_contact_friend;
		LZRecyclingTextView tv_online_offline;
	}

	/**
	 * Public so that other classes can recognise rows from this adapter by their tag.
	 */
	public static class ChooseExpHoldView {
		// 选择
		public LZRecyclingCheckBox choose_people_checkbox;
		// 用户在线头像
		public LZRecyclingImageView choose_people_headicon;
		// 用户离线头像
		public LZRecyclingImageView choose_people_headicon_top;
		// 用户忙碌等其他状态
		public LZRecyclingImageView choose_people_headicon_mode;
		// 选择页面用户名称
		public LZRecyclingTextView choose_people_username;
	}
}
