/*
 * Shows a flat list of users with a letter header above the first user of each run sharing a first
 * character, plus presence badges and head icons. Section numbers for SectionIndexer are the
 * numeric char code of each user's first character, so fast scrolling expects the list sorted by
 * that character. The current activity name and user ID are read once at construction and decide
 * whether rows respond to taps. Tapping another user opens the contact info screen.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.contact.ChatUserContactInfoActivity;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZRecyclingImageView;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;

public class OrgUsersListAdapter extends LZBaseAdapter implements SectionIndexer {

	// 写一个UserModel的子视图的ViewHolder
	public static class OrgAllUserHoldView {
		RelativeLayout userItemView;
		TextView userFirstCharTextWidget;
		LZRecyclingImageView iv_user_head_icon;
		LZRecyclingImageView iv_user_head_icon_top;
		ImageView userOnLineModeWidget;
		TextView userNameTextWidget;
		TextView userPersonalMsgTextWidget;
	}

	private ArrayList<UserModel> orgAllUserListData;// 数据源
	/**
	 * Read once in the constructor; later changes in stored preferences are not seen by this
	 * adapter.
	 */
	private String currentActivity, currentUserID;
	public boolean isLoadUserHeadIcon=true;

	private static final String TAG = "OrgUsersListAdapter";

	public OrgUsersListAdapter(Context context,
			ArrayList<UserModel> orgAllUserListData) {
		this.orgAllUserListData = orgAllUserListData;
		this.currentActivity = LZImApplication.getInstance()
				.getSpUtil().getCurrentActiviry();
		this.currentUserID = LZImApplication.getInstance()
				.getSpUtil().getCurrentUserID();
	}

	public void cleanUserHeadIconCache() {

	}

	/**
	 * Replaces the list reference and refreshes all rows.
	 */
	public void setAllUsers(ArrayList<UserModel> orgAllUserListData) {
		this.orgAllUserListData = orgAllUserListData;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return orgAllUserListData.size();
	}

	@Override
	public Object getItem(int position) {
		return orgAllUserListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Section的位置，根据FirstChar对list进行section
	@Override
	public int getPositionForSection(int section) {
		// Linear scan for the first user whose first character equals the section code, e.g.
		// section 66 matches the first user starting with 'B'; returns -1 when none does.
		for (int i = 0; i < orgAllUserListData.size(); i++) {
			char firstChar = orgAllUserListData.get(i).getFirstChar()
					.charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	public int getSectionForUserModel(UserModel userModel) {
		// Section is the char code itself, e.g. a first character of "Z" gives 90.
		return userModel.getFirstChar().charAt(0);
	}

	// Section的位置，根据FirstChar对list进行section
	@Override
	public int getSectionForPosition(int position) {
		return orgAllUserListData.get(position).getFirstChar().charAt(0);
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrgAllUserHoldView holdView;
		final UserModel userModel = orgAllUserListData.get(position);
		if (convertView == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(
					R.layout.contact_org_allfragment_item, null);
			holdView = new OrgAllUserHoldView();
			holdView.userItemView = (RelativeLayout) convertView
					.findViewById(R.id.rl_user_item_view);
			holdView.userFirstCharTextWidget = (TextView) convertView
					.findViewById(R.id.tv_user_item_title);

			holdView.iv_user_head_icon = (LZRecyclingImageView) convertView
					.findViewById(R.id.iv_user_head_icon);
			holdView.iv_user_head_icon_top = (LZRecyclingImageView) convertView
					.findViewById(R.id.iv_user_head_icon_top);

			holdView.userOnLineModeWidget = (ImageView) convertView
					.findViewById(R.id.iv_user_head_icon_mode);
			holdView.userNameTextWidget = (TextView) convertView
					.findViewById(R.id.contact_user_name);
			holdView.userPersonalMsgTextWidget = (TextView) convertView
					.findViewById(R.id.contact_user_personalmsg);
			convertView.setTag(holdView);

		} else {
			holdView = (OrgAllUserHoldView) convertView.getTag();
		}

		// Badges and header are hidden first so a recycled row starts clean.
		holdView.iv_user_head_icon_top.setVisibility(View.GONE);
		holdView.userOnLineModeWidget.setVisibility(View.GONE);

		// 用户姓名首字母隐藏
		holdView.userFirstCharTextWidget.setVisibility(View.GONE);

		final String UserId = userModel.userid;
		final boolean userModelIsOnLine = userModel.isonline;
		final String userOnLineMode = userModel.onlineMode;
		final String firstChar = userModel.firstchar;

		// The header shows on row 0 and wherever the first character changes, e.g. users A, A, B
		// show headers on rows 0 and 2 only.
		if (position == 0
				|| orgAllUserListData.get(position - 1)
						.getFirstChar().charAt(0) != firstChar
						.charAt(0)) {
			holdView.userFirstCharTextWidget.setVisibility(View.VISIBLE);
			holdView.userFirstCharTextWidget.setText(firstChar);

		}

		try {
			if (userModelIsOnLine) {
				if (!TextUtils.isEmpty(userOnLineMode)
						&& userOnLineMode.equals(Presence.Mode.away.toString())) {
					holdView.userOnLineModeWidget
							.setBackgroundResource(R.drawable.headicon_away);
					holdView.userOnLineModeWidget.setVisibility(View.VISIBLE);
				} else if (!TextUtils.isEmpty(userOnLineMode)
						&& userOnLineMode.equals(Presence.Mode.dnd.toString())) {
					holdView.userOnLineModeWidget
							.setBackgroundResource(R.drawable.headicon_dnd);
					holdView.userOnLineModeWidget.setVisibility(View.VISIBLE);
				}
			} else {
				holdView.iv_user_head_icon_top.setVisibility(View.VISIBLE);
			}

			// 用户头像
			ViewGroup.LayoutParams params=holdView.iv_user_head_icon.getLayoutParams();

			// 用户名称
			holdView.userNameTextWidget.setText(userModel
					.getShowUserName_Ext());
			ImageOperateBll.getInstance().loadUserHeadIconAndPersonalMsg(UserId,
					holdView.iv_user_head_icon,
					holdView.userPersonalMsgTextWidget,params.width,params.height);
			
			// No click listener is attached when the stored current activity is "searchactivity".
			if (!currentActivity.equals("searchactivity")) {
				final UserModel loadUserModel = userModel;
				holdView.userItemView
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								switch (v.getId()) {
								case R.id.rl_user_item_view:
									// 判断点击的条目是否为自己
									L.d(TAG, "判断点击的条目是否为自己");
									// Tapping your own entry does nothing.
									if (!UserId.equals(currentUserID)) {
										Intent gotoChatUI = new Intent(
												LZImApplication
														.getInstance()
														.getApplicationContext(),
												ChatUserContactInfoActivity.class);
										gotoChatUI
												.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										// Unlike the org group adapter, this launch also passes a
										// "chat" marker alongside the user.
										gotoChatUI.putExtra("Chat_Key",
												"chat");
										gotoChatUI.putExtra("userModel",
												loadUserModel);
										LZImApplication
												.getInstance()
												.getApplicationContext()
												.startActivity(gotoChatUI);
									}
									break;

								}
							}
						});
			}
		} catch (OutOfMemoryError m) {
			// 内存不足时跳过本条目的显示
		}

		return convertView;
	}

}
