/*
 * Fills a list of public groups with one check box per row so the user can pick groups to join.
 * The picked group IDs live in joinPublicGroupIdList on the activity instance that is fetched when
 * the adapter is created, and that list is shared with the activity. Each row reads the list to
 * draw its box, and the box listener adds or removes the row's ID and then redraws the whole list.
 * A group that is already joined, or that is at the member limit stored in shared preferences, is
 * drawn as taken and its box can't be clicked.
 */
package com.obrobex.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.contact.add.ContactAddToPublicGroupModelActivity;
import com.obrobex.im.bean.AllPublicGroupModel;
import com.obrobex.im.common.LZImApplication;

import java.util.LinkedList;

public class AddPublicGroupModelAdapter extends BaseAdapter{
	
	private LinkedList<AllPublicGroupModel> allPublicGroupList;
	/**
	 * The activity instance is read once, when the field is initialized, so the activity must have
	 * set its static instance before this adapter is built.
	 */
	private ContactAddToPublicGroupModelActivity activityInstance = ContactAddToPublicGroupModelActivity.getActivityInstance();
	public AddPublicGroupModelAdapter(LinkedList<AllPublicGroupModel> allPublicGroupList) {
		this.allPublicGroupList = allPublicGroupList; 
	}
	/**
	 * Empties the caller's list itself, not just this reference. getCount reads the field, so a
	 * new list must be set through setAllPublicGroupListData before the list is drawn again.
	 */
	public void cleanAdapterData(){
		allPublicGroupList.clear();
		allPublicGroupList = null;
	}
	public void setAllPublicGroupListData(LinkedList<AllPublicGroupModel> allPublicGroupList) {
		this.allPublicGroupList = allPublicGroupList; 
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return allPublicGroupList.size();
	}

	@Override
	public Object getItem(int position) {
		return allPublicGroupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AllPublicGroupModel publicGroupModel = (AllPublicGroupModel) getItem(position);
		AllPublicGroupItemView holdView;
        // A new row is inflated and its views are cached in the tag, while a recycled row reuses
        // them. The head icon is set only here because it is the same for every row.
        if (convertView == null) {
        	 convertView = LZImApplication.getLayoutInflater().inflate(R.layout.add_publicgroup_item_view, null);
        	 holdView  = new AllPublicGroupItemView();
        	 holdView.publicgroup_headicon = (ImageView) convertView.findViewById(R.id.publicgroup_headicon);
        	 holdView.add_publicgroup_checkbox = (CheckBox) convertView.findViewById(R.id.add_publicgroup_checkbox);
        	 holdView.publicgroup_name = (TextView) convertView.findViewById(R.id.publicgroup_name);
        	 holdView.publicgroup_headicon.setImageResource(R.drawable.list_groupheadx);
        	 convertView.setTag(holdView);
		}else{
			holdView = (AllPublicGroupItemView) convertView.getTag();
		}
		final String  groupid = publicGroupModel.getGroupID();
		holdView.add_publicgroup_checkbox.setButtonDrawable(LZImApplication.itemNotSelected);
		// The old listener is removed before setChecked, so restoring a recycled box's state does
		// not fire the previous row's listener and change the shared ID list.
		holdView.add_publicgroup_checkbox.setOnCheckedChangeListener(null);
		holdView.add_publicgroup_checkbox.setChecked(activityInstance.joinPublicGroupIdList.contains(groupid));
		
		// The drawable follows the picked state: blue when the ID is in the list, plain otherwise.
		if(activityInstance.joinPublicGroupIdList.contains(groupid)){
			holdView.add_publicgroup_checkbox.setButtonDrawable(LZImApplication.itemBlueSelected);
		}else {
			holdView.add_publicgroup_checkbox.setButtonDrawable(LZImApplication.itemNotSelected);
		}
		
		// A group counts as full when userCount is at or above the stored limit. For example, with
		// a limit of 50, a group of 50 members is drawn as taken and stays unclickable even if the
		// user has not joined it.
		if (publicGroupModel.getIsJoin() || publicGroupModel.getUserCount() >= LZImApplication.getInstance().getSpUtil().getPublicGroupPersonCount()){
			holdView.add_publicgroup_checkbox.setButtonDrawable(LZImApplication.itemHasSelected);
			holdView.add_publicgroup_checkbox.setClickable(false);
			holdView.publicgroup_name.setText(publicGroupModel.getGroupName());
		}else{			
			// a recycled row may have been made unclickable above
			holdView.add_publicgroup_checkbox.setClickable(true);
			// This setChecked runs before the listener below is attached, so it does not feed back
			// into the ID list.
			holdView.add_publicgroup_checkbox.setChecked(activityInstance.joinPublicGroupIdList.contains(groupid));
			holdView.add_publicgroup_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// The contains checks keep the ID list free of duplicates and turn repeated
					// events into no-ops. notifyDataSetChanged redraws the list so every drawable
					// matches the new state.
					if (isChecked){
						if(!activityInstance.joinPublicGroupIdList.contains(groupid)){
							activityInstance.joinPublicGroupIdList.add(groupid);
							AddPublicGroupModelAdapter.this.notifyDataSetChanged();
						}
					}else{
						if(activityInstance.joinPublicGroupIdList.contains(groupid)){
							activityInstance.joinPublicGroupIdList.remove(groupid);
							AddPublicGroupModelAdapter.this.notifyDataSetChanged();
						}
					}
				}
			});
			holdView.publicgroup_name.setText(publicGroupModel.getGroupName());
		} 				
		return convertView;
	}
	
	/**
	 * The holder is cached in each row's tag so that getView skips repeated findViewById lookups.
	 */
	public static class AllPublicGroupItemView{
		public ImageView publicgroup_headicon;
	    public CheckBox add_publicgroup_checkbox;
	    public TextView publicgroup_name;
	}
}
