/*
 * Lists mixed groups, showing each group's name and an "online/all" count such as "3/10" for 3
 * online users out of 10. Rows reuse convertView and keep their child views in a HoldView tag. The
 * list is held by reference, and setUserGroupModels replaces it and refreshes the view.
 * cleanMixGroupListData empties and nulls the list, so the adapter must not be drawn afterwards.
 */
package com.obrobex.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.common.LZImApplication;

import java.util.LinkedList;

/**
 * 混合组列表自定义Adapter
 * 
 * 
 */
public class MixGroupListAdapter extends BaseAdapter {

	/**
	 * Built once per inflated row and read back from the tag when the row is reused.
	 */
	private static class HoldView {

		ImageView iv_talk_head_icon;
		TextView tv_talk_name_text;
		TextView tv_number;
	}

	private LinkedList<PublicGroupModel> publicGroupModels;

	public MixGroupListAdapter(LinkedList<PublicGroupModel> publicGroupModels) {
		this.publicGroupModels = publicGroupModels;
	}

	/**
	 * Returns the live list, so changes made by the caller show only after notifyDataSetChanged.
	 */
	public LinkedList<PublicGroupModel> getUserGroupModels() {
		return this.publicGroupModels;
	}

	public void setUserGroupModels(LinkedList<PublicGroupModel> publicGroupModels) {
		this.publicGroupModels = publicGroupModels;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.publicGroupModels.size();
	}

	@Override
	public Object getItem(int position) {
		return this.publicGroupModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Afterwards getCount throws NullPointerException, and a second call throws here on size(), so
	 * call this only once.
	 */
	public void cleanMixGroupListData() {
		if (this.publicGroupModels.size() > 0) {
			this.publicGroupModels.clear();
		}
		this.publicGroupModels = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView holdView;
		PublicGroupModel mixGroupModel = (PublicGroupModel) this.getItem(position);
		if (convertView == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(R.layout.mixgroup_item_view, null);
			holdView = new HoldView();
			holdView.iv_talk_head_icon = (ImageView) convertView.findViewById(R.id.mixgroup_icon);
			holdView.tv_talk_name_text = (TextView) convertView.findViewById(R.id.mixgroup_name);
			holdView.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
			// The icon is set only when the row is inflated, since nothing in getView changes it
			// later.
			holdView.iv_talk_head_icon.setImageResource(R.drawable.list_chatheadx);
			convertView.setTag(holdView);
		} else {
			holdView = (HoldView) convertView.getTag();
		}
		String mixGroupName = mixGroupModel.getGroupName();
		// Ems equals the name's length, so the label's width follows the character count.
		holdView.tv_talk_name_text.setEms(mixGroupName.length());
		holdView.tv_talk_name_text.setText(mixGroupName);
		holdView.tv_number.setText(new StringBuilder().append(mixGroupModel.getOnlinesCount()).append("/").append(mixGroupModel.getAlluserCount()).toString());
		return convertView;
	}

}
