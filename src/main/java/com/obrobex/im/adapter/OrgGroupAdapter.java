/*
 * Backs an expandable list of organisations: each group row shows an org name indented by its
 * level with an expand/collapse arrow, and each child row shows one member with presence badges.
 * Members come from an application-wide cache keyed by org ID. getChildrenCount copies that cached
 * list into the OrgModel, and getChild reads it back from there, so a group's count must be asked
 * for before its children are read. Tapping a member other than the current user opens the contact
 * info screen.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.contact.ChatUserContactInfoActivity;
import com.obrobex.im.bean.OrgModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.OrgDB;
import com.obrobex.im.util.LZPixelUtil;

import java.util.ArrayList;
import java.util.LinkedList;

import org.jivesoftware.smack.packet.Presence;

public class OrgGroupAdapter extends BaseExpandableListAdapter {

	/**
	 * Group rows index straight into this list; setOrgData swaps it for a new one.
	 */
	private LinkedList<OrgModel> mOrgModels; // 组织列表信息

	/**
	 * Held only so cleanAdapterData can drop the reference; nothing else here reads it.
	 */
	private OrgDB mOrgDB;
	/**
	 * Scratch field for the indent spacer's layout params, filled and cleared within each
	 * getGroupView call.
	 */
	private ViewGroup.LayoutParams params;

	/**
	 * The context argument is not kept; views are inflated through the application's shared
	 * inflater instead.
	 */
	public OrgGroupAdapter(Context mContext, LinkedList<OrgModel> mOrgModels,
			OrgDB mOrgDB) {
		this.mOrgModels = mOrgModels;
		this.mOrgDB = mOrgDB;
	}
	
	/**
	 * 设置适配器组织数据源
	 * @param mOrgModels
	 */
	public void setOrgData(LinkedList<OrgModel> mOrgModels) {
		this.mOrgModels = mOrgModels;
		// Makes the list re-query group counts and views against the new data.
		notifyDataSetChanged();
	}

	/**
	 * 获取父元素个数
	 */
	@Override
	public int getGroupCount() {
		return mOrgModels.size();// 多少个父元素
	}
	
	public void cleanAdapterData(){
		if (mOrgDB != null) {
			mOrgDB = null;
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// 得到每个组下面的子项个数
		OrgModel orgModel = (OrgModel) getGroup(groupPosition);
		// A null result means the org has no cached members, so the group shows zero children.
		ArrayList<UserModel> userList=LZImApplication.getInstance().getOrgGroupChildForCache(orgModel.getOrgID());
		if(userList==null)
			return 0;
		else{
			// Storing the cached list in the model is what lets getChild find users; without it
			// getChild would read a stale or empty list.
			mOrgModels.get(groupPosition).setUserList(userList);
			return userList.size();
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		// 得到每个组
		return mOrgModels.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// 得到每个子项
		return mOrgModels.get(groupPosition).getUserList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// 获得每个父元素中每个子元素的view
		final UserModelView userModelView;
		final UserModel userModel = (UserModel) this.getChild(groupPosition,
				childPosition);
		// Inflate and look up child widgets only for a fresh row; recycled rows reuse the holder
		// kept in the view tag.
		if (convertView == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(
					R.layout.orgmodel_useritem_view, null);
			userModelView = new UserModelView();
			userModelView.orgmodel_useritem_view = (RelativeLayout) convertView
					.findViewById(R.id.orgmodel_useritem_view);

			userModelView.iv_user_head_icon = (ImageView) convertView
					.findViewById(R.id.iv_user_head_icon);
			userModelView.iv_user_head_icon_top = (ImageView) convertView
					.findViewById(R.id.iv_user_head_icon_top);
			userModelView.iv_user_head_icon_mode = (ImageView) convertView
					.findViewById(R.id.iv_user_head_icon_mode);

			userModelView.tv_user_name_text = (TextView) convertView
					.findViewById(R.id.contact_user_name);
			userModelView.tv_contact_child_targe = (TextView) convertView
					.findViewById(R.id.contact_user_personalmsg);

			convertView.setTag(userModelView);

		} else {
			userModelView = (UserModelView) convertView.getTag();
		}

		// Both badges are reset on every bind because a recycled row still shows the previous
		// user's state.
		userModelView.iv_user_head_icon_top.setVisibility(View.GONE);
		userModelView.iv_user_head_icon_mode.setVisibility(View.GONE);

		final String userid = userModel.userid;
		boolean userModelIsOnLine = userModel.isonline;
		String onLineMode = userModel.onlineMode;

		// Online users get an away or do-not-disturb badge only for those two modes; offline users
		// get the top overlay on the head icon instead.
		if (userModelIsOnLine) {
			if (!TextUtils.isEmpty(onLineMode)
					&& onLineMode.equals(Presence.Mode.away.toString())) {
				userModelView.iv_user_head_icon_mode
						.setImageResource(R.drawable.headicon_away);
				userModelView.iv_user_head_icon_mode.setVisibility(View.VISIBLE);
			} else if (!TextUtils.isEmpty(onLineMode)
					&& onLineMode.equals(Presence.Mode.dnd.toString())) {
				userModelView.iv_user_head_icon_mode
						.setImageResource(R.drawable.headicon_dnd);
				userModelView.iv_user_head_icon_mode.setVisibility(View.VISIBLE);
			}
		} else {
			userModelView.iv_user_head_icon_top.setVisibility(View.VISIBLE);
		}

		// 用户姓名
		String userName_Ext = userModel.getShowUserName_Ext();
		// Sizing the text view in ems to the name length keeps its width close to the text, e.g. a
		// 4-character name gets 4 ems.
		userModelView.tv_user_name_text.setEms(userName_Ext.length());
		userModelView.tv_user_name_text.setText(userName_Ext);

		// Both target views carry the user ID as their tag when handed to the loader, which is
		// asked for a 100 by 100 image.
		userModelView.iv_user_head_icon.setTag(userid);
		userModelView.tv_contact_child_targe.setTag(userid);

		ImageOperateBll.getInstance().loadUserHeadIconAndPersonalMsg(
				userid, userModelView.iv_user_head_icon,
				userModelView.tv_contact_child_targe, 100, 100);

		// The listener is rebuilt on each bind so it captures this row's userModel rather than the
		// one the recycled row last showed.
		userModelView.orgmodel_useritem_view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.orgmodel_useritem_view:
							// Tapping your own entry does nothing.
							if (!userModel.getUserID().equals(
									LZImApplication.getInstance()
											.getSpUtil().getCurrentUserID())) {
								Intent gotoChatUI = new Intent(LZImApplication.getInstance()
										.getApplicationContext(), ChatUserContactInfoActivity.class);
								// Required because the activity is started from the application
								// context rather than an Activity.
								gotoChatUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								gotoChatUI.putExtra("userModel", userModel);
								LZImApplication.getInstance().getApplicationContext().startActivity(gotoChatUI);
							}
							break;
						}
					}
				});

		return convertView;

	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ID derives from the org ID's hash, so the same org keeps its ID when the list is
		// rebuilt.
		return mOrgModels.get(groupPosition).getOrgID().hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final OrgModelView orgModelView;

		final OrgModel orgModel = (OrgModel) this.getGroup(groupPosition);
		if (convertView == null) {
			// Styling (background, padding, single-line ellipsis, colour, size) is applied once at
			// inflation; recycled rows keep it.
			convertView = LZImApplication.getLayoutInflater().inflate(
					R.layout.contact_org_group_item, null);
			orgModelView = new OrgModelView();

			orgModelView.rl_parent = (LinearLayout) convertView
					.findViewById(R.id.contact_org_rl_parent);
			orgModelView.rl_parent
					.setBackgroundResource(R.drawable.groupitem_view_bg);
			orgModelView.rl_parent.setGravity(Gravity.CENTER);

			orgModelView.space = (LinearLayout) convertView
					.findViewById(R.id.contact_org_space);

			orgModelView.orgModelTag = (ImageView) convertView
					.findViewById(R.id.contact_org_group_orgmodel_tag);
			ViewGroup.LayoutParams orgModelTagLayoutParams = orgModelView.orgModelTag
					.getLayoutParams();
			orgModelView.orgModelTag.setScaleType(ImageView.ScaleType.FIT_XY);
			orgModelView.orgModelTag
					.setPadding(14, 0, 0, 0);
			orgModelView.orgModelTag.setLayoutParams(orgModelTagLayoutParams);

			orgModelView.orgModelName = (TextView) convertView
					.findViewById(R.id.contact_org_group_orgmodel_name);
			orgModelView.orgModelName.setPadding(1, 0, 0, 0);
			orgModelView.orgModelName.setEllipsize(TextUtils.TruncateAt.END);
			orgModelView.orgModelName.setSingleLine(true);
			orgModelView.orgModelName.setTextColor(orgModelView.orgModelName
					.getContext().getResources()
					.getColor(R.color.lz_public_listview_titletext_color));
			// The dimension resource is in pixels while setTextSize takes sp, hence the px2sp
			// conversion.
			orgModelView.orgModelName
					.setTextSize(LZPixelUtil.px2sp(orgModelView.orgModelName
							.getContext()
							.getResources()
							.getDimension(
									R.dimen.lz_public_listview_item_titletext_textSize)));

			convertView.setTag(orgModelView);
		} else {
			orgModelView = (OrgModelView) convertView.getTag();
		}

		if (isExpanded) {
			orgModelView.orgModelTag
					.setImageDrawable(LZImApplication.expandableListViewDown);
			// An expanded group asks the list to refresh, which re-runs getChildrenCount and so
			// pulls the latest cached members for it.
			notifyDataSetChanged();
		} else {
			orgModelView.orgModelTag
					.setImageDrawable(LZImApplication.expandableListViewRight);
		}

		params = orgModelView.space.getLayoutParams();
		// Indent is 20 px per org level, e.g. level 3 gives a 60 px spacer.
		params.width = orgModel.orglevel * 20;
		orgModelView.space.setLayoutParams(params);

		String orgName = orgModel.orgname;
		orgModelView.orgModelName.setEms(orgName.length());
		orgModelView.orgModelName.setText(orgName);
		
		// Cleared so the field holds no view's params between calls.
		params=null;

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holder for a group row's widgets, stored as the row view's tag.
	 */
	private static class OrgModelView {
		// 父元素
		LinearLayout rl_parent;
		/**
		 * 组织架构名称
		 */
		TextView orgModelName;

		/**
		 * 组织架构展开或者伸缩状态图标
		 */
		ImageView orgModelTag;
		
		LinearLayout space;
	}

	/**
	 * Holder for a member row's widgets, stored as the row view's tag.
	 */
	private static class UserModelView {
		// 子元素
		private RelativeLayout orgmodel_useritem_view;
		private ImageView iv_user_head_icon;
		private ImageView iv_user_head_icon_top;
		private ImageView iv_user_head_icon_mode;
		private TextView tv_user_name_text;
		private TextView tv_contact_child_targe;
	}
}
