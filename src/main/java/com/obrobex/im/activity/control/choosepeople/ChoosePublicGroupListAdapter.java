/*
 * Feeds a list view with PublicGroupModel rows. Each row shows an icon chosen by the key given at
 * construction, the group name, and an "online/all" member count. setPublicGroupModels swaps in a
 * new list and refreshes the view. cleanGroupListDataWithAdapter empties and drops the list.
 */
package com.obrobex.im.activity.control.choosepeople;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.view.LZRecyclingImageView;

import java.util.LinkedList;

/**
 * 显示群组页群组列表Adapter
 */
public class ChoosePublicGroupListAdapter extends BaseAdapter
{
	private LinkedList<PublicGroupModel> publicGroupModels = new LinkedList<PublicGroupModel>();

	private String groupModel_Key;

	/**
	 * The context argument is not stored; rows are inflated through
	 * LZImApplication.getLayoutInflater().
	 */
	public ChoosePublicGroupListAdapter(Context context, LinkedList<PublicGroupModel> publicGroupModels, String groupModel_Key)
	{
		this.publicGroupModels = publicGroupModels;
		this.groupModel_Key = groupModel_Key;
	}

	public void setPublicGroupModels(LinkedList<PublicGroupModel> publicGroupModelList)
	{
		this.publicGroupModels = publicGroupModelList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return publicGroupModels.size();
	}

	@Override
	public Object getItem(int position)
	{
		return publicGroupModels.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// A row's ID is its position, so IDs change whenever the list changes.
		return position;
	}

	public void cleanGroupListDataWithAdapter()
	{
		if (publicGroupModels != null)
		{
			if (publicGroupModels.size() > 0)
			{
				publicGroupModels.clear();
			}
			// After this the adapter holds no list. setPublicGroupModels must supply one before
			// the adapter is asked for its count or items again.
			publicGroupModels = null;
		}
		System.gc();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ChoosePublicGroupHoldView choosePublicGroupHoldView = null;
		final PublicGroupModel publicGroupModel = (PublicGroupModel) getItem(position);
		// A new row view is inflated only when no recycled view is given. Its holder is stored as
		// the tag so that later binds skip findViewById.
		if (convertView == null)
		{
			convertView = LZImApplication.getLayoutInflater().inflate(R.layout.choose_people_publicgroup_item_view, null);
			choosePublicGroupHoldView = new ChoosePublicGroupHoldView();
			choosePublicGroupHoldView.choosePublicGroupIconWidget = (LZRecyclingImageView) convertView.findViewById(R.id.choose_publicgroup_headicon);
			choosePublicGroupHoldView.choosePublicGroupNameWidget = (TextView) convertView.findViewById(R.id.choose_publicgroup_name);
			choosePublicGroupHoldView.choosePublicGroupUserOnlineCountAndAllUserCount = (TextView) convertView.findViewById(R.id.choose_publicgroup_num);
			convertView.setTag(choosePublicGroupHoldView);
		}
		else
		{
			choosePublicGroupHoldView = (ChoosePublicGroupHoldView) convertView.getTag();
		}
		// The key is compared with the public-group and mixed-group type strings. A key matching
		// neither leaves whatever image the reused view already shows.
		if (groupModel_Key.equals(LZImApplication.getInstance().getString(R.string.iq_lztype_lzpublicgroup)))
		{
			choosePublicGroupHoldView.choosePublicGroupIconWidget.setImageResource(R.drawable.list_groupheadx);
		}
		else if (groupModel_Key.equals(LZImApplication.getInstance().getString(R.string.iq_lztype_lzmixgroup)))
		{
			choosePublicGroupHoldView.choosePublicGroupIconWidget.setImageResource(R.drawable.list_chatheadx);
		}
		String groupModelName = publicGroupModel.getGroupName();
		// The width is set in ems equal to the name's length, so a 5-character name gets 5 ems.
		choosePublicGroupHoldView.choosePublicGroupNameWidget.setEms(groupModelName.length());
		choosePublicGroupHoldView.choosePublicGroupNameWidget.setText(groupModelName);
		// The count text is online members, a slash, then all members: 3 online out of 12 gives
		// "3/12".
		choosePublicGroupHoldView.choosePublicGroupUserOnlineCountAndAllUserCount.setText(new StringBuilder().append(publicGroupModel.getOnlinesCount()).append("/")
				.append(publicGroupModel.getAlluserCount()).toString());

		return convertView;
	}

	/**
	 * Holds one row's looked-up views and is stored as that row's tag.
	 */
	private static class ChoosePublicGroupHoldView
	{
		LZRecyclingImageView choosePublicGroupIconWidget;

		TextView choosePublicGroupNameWidget;

		TextView choosePublicGroupUserOnlineCountAndAllUserCount;
	}
}
