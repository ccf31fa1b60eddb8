/*
 * Shows each PublicGroupModel as a group_item_view row with the group name, online and total user
 * counts, and a creator label. A missing group name is looked up in PublicGroupDB by group ID. The
 * creator's name is read from UserDB and cached per group ID in LZImApplication, so the database
 * is read for a group only until some name, even an empty one, has been cached. Rows are recycled
 * through a HoldView kept in the view tag.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.obrobex.im.R;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.view.LZRecyclingImageView;
import com.obrobex.im.view.LZRecyclingTextView;

import java.util.LinkedList;

/**
 * 
 * 群组适配器
 * 
 */
public class PublicGroupListAdapter extends BaseAdapter {

	private static final String TAG = "PublicGroupListAdapter";
	private LinkedList<PublicGroupModel> publicGroupModels;
	private UserDB userDB;
	private PublicGroupDB publicGroupDB;

	public PublicGroupListAdapter(Context context,
			LinkedList<PublicGroupModel> publicGroupModels) {
		this.publicGroupModels = publicGroupModels;
		// The database helpers are built once per adapter and queried from getView, which runs on
		// the UI thread.
		this.userDB = new UserDB(context);
		this.publicGroupDB = new PublicGroupDB(context);
	}

	/**
	 * Replaces the list reference and redraws the list.
	 */
	public void setUserGroupModels(LinkedList<PublicGroupModel> publicGroupModels) {
		this.publicGroupModels = publicGroupModels;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return publicGroupModels.size();
	}

	@Override
	public Object getItem(int position) {
		return publicGroupModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PublicGroupModel publicGroupModel = (PublicGroupModel) getItem(position);
		HoldView holdView = null;
		if (convertView == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(
					R.layout.group_item_view, null);
			holdView = new HoldView();

			// 线条
			holdView.group_line_bottom = convertView
					.findViewById(R.id.group_line_bottom);

			// 用户头像
			holdView.iv_group_head_icon = (LZRecyclingImageView) convertView
					.findViewById(R.id.iv_group_head_icon);
			holdView.tv_group_name_text = (LZRecyclingTextView) convertView
					.findViewById(R.id.tv_group_name_text);
			holdView.tv_group_text = (LZRecyclingTextView) convertView
					.findViewById(R.id.tv_group_text);
			holdView.tv_number = (LZRecyclingTextView) convertView
					.findViewById(R.id.tv_number);
			// The default head icon is set only when a row is inflated; getView never changes it
			// afterwards, so recycled rows keep it.
			holdView.iv_group_head_icon.setImageResource(R.drawable.list_groupheadx);
			convertView.setTag(holdView);
		} else {
			holdView = (HoldView) convertView.getTag();
		}
		// The last row's bottom line spans the full width, and the others get a left margin of 10
		// pixels, since setMargins takes pixels. Both branches set the params because a recycled
		// row may have been the last row before.
		if (position == publicGroupModels.size() - 1) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holdView.group_line_bottom
					.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			holdView.group_line_bottom.setLayoutParams(layoutParams);
		} else {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holdView.group_line_bottom
					.getLayoutParams();
			layoutParams
					.setMargins(
							10,
							0, 0, 0);
			holdView.group_line_bottom.setLayoutParams(layoutParams);
		}

		String groupid = publicGroupModel.getGroupID();

		String groupName = publicGroupModel.getGroupName();

		// Falls back to the stored group record when the model has no name. If neither has one,
		// the name text is cleared below. The record is fetched twice, once for the null check and
		// once for the name.
		if (TextUtils.isEmpty(groupName)) {
			if (this.publicGroupDB.getPublicGroupModel(groupid) != null)
				groupName = this.publicGroupDB.getPublicGroupModel(groupid)
						.getGroupName();
		}
		if (!TextUtils.isEmpty(groupName)) {
			// setEms sizes the text view to the name's character count; for example, a 6-character
			// name gets a width of 6 ems.
			holdView.tv_group_name_text.setEms(groupName.length());
			holdView.tv_group_name_text.setText(groupName);
		} else {
			holdView.tv_group_name_text.setText("");
		}

		// Shows the counts as online/all; for example, 3 online out of 12 gives "3/12".
		holdView.tv_number.setText(new StringBuilder().append(
				publicGroupModel.getOnlinesCount()).append("/").append(
				publicGroupModel.getAlluserCount()).toString());

		String createrId = publicGroupModel.getCreater();
		String createrName = "";
		// Any exception from the cache or database lookups is caught and ignored, and the row is
		// still returned.
		try {

			// On the first bind for a group, the creator is read from UserDB. If the user is
			// missing, the name stays empty, and that empty name is still cached, so later binds
			// show the owner label followed by a space and nothing else.
			if (!LZImApplication.getInstance()
					.isContainsKeyPublicGroupModelCreaterNameWithCache(groupid)) {
				UserModel createrUserModel = this.userDB
						.getUserModel(createrId);
				if (createrUserModel != null) {
					createrName = createrUserModel.getShowUserName();
					
				}
				LZImApplication.getInstance()
						.addPublicGroupCreaterNameToCache(groupid, createrName);

				holdView.tv_group_text.setText(new StringBuilder().append(
						holdView.tv_group_text.getContext().getString(
								R.string.contact_chatinfo_publicgroup_owner))
						.append(" ").append(createrName).toString());

			} else {
				String createrName1 = LZImApplication.getInstance()
						.getPublicGroupModelCreaterNameWithCache(groupid);
				holdView.tv_group_text.setText(new StringBuilder().append(
						holdView.tv_group_text.getContext().getString(
								R.string.contact_chatinfo_publicgroup_owner))
						.append(" ").append(createrName1).toString());

			}
		} catch (Exception e) {
		}
		return convertView;
	}

	/**
	 * 元素对象
	 */
	private static class HoldView {
		/**
		 * Child views are found once when a row is inflated and reused through the view tag.
		 */
		View group_line_bottom;
		View group_line_top;
		LZRecyclingImageView iv_group_head_icon;
		LZRecyclingTextView tv_group_name_text;
		LZRecyclingTextView tv_group_text;
		LZRecyclingTextView tv_number;
	}

}
