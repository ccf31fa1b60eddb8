/*
 * Lists the user's contact groups for editing, one name per row. It reuses the row layout of the
 * add-contact group picker; the check mark view is looked up but its visibility is never changed,
 * so it stays as the layout sets it. Dividers vary by position as in the other list adapters, and
 * "我的好友" shows in English when the language setting is 1.
 */
package com.obrobex.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bean.UserGroupModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.LinkedList;

public class ContactEditMyGroupAdapter extends BaseAdapter {
	private LinkedList<UserGroupModel> userGroupModels;
	private LZSharePreferenceUtil spUtil;
	public ContactEditMyGroupAdapter(LinkedList<UserGroupModel> userGroupModels) {
		super();

		this.userGroupModels = userGroupModels;
		spUtil = LZImApplication.getInstance().getSpUtil();
	}
	
	/**
	 * Empties the caller's list itself. setUserGroupModels must supply a new list before the list
	 * is drawn again, because getCount reads the field.
	 */
	public void cleanAdapterData(){
		userGroupModels.clear();
		userGroupModels = null;
	}
	
	public void setUserGroupModels(LinkedList<UserGroupModel> userGroupModels) {
		this.userGroupModels = userGroupModels;
		this.notifyDataSetChanged();
	}


	@Override
	public int getCount() {// 获取所有组的数量
		return userGroupModels.size();
	}

	@Override
	public Object getItem(int position) {// 获取指定组的数据
		return userGroupModels.get(position);
	}

	@Override
	public long getItemId(int position) {// 获取指定组的ID，这个组ID必须是唯一的
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactAddUserMyGroupItemView groupItemView;
		// Rows are recycled here, so each per-position property below is set in both branches;
		// otherwise a reused row would keep the previous row's state.
		if (convertView == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(R.layout.contact_adduser_select_mygroup_item, null);
			groupItemView = new ContactAddUserMyGroupItemView();
			groupItemView.contact_adduser_groupname = (TextView) convertView.findViewById(R.id.contact_adduser_groupname);
			groupItemView.contact_adduser_check = (ImageView) convertView.findViewById(R.id.contact_adduser_check);
			groupItemView.topLine = convertView.findViewById(R.id.contact_adduser_line_top);
    	    groupItemView.bottomLine = convertView.findViewById(R.id.contact_adduser_line_bottom);
			convertView.setTag(groupItemView);			
		}else{
			groupItemView = (ContactAddUserMyGroupItemView) convertView.getTag();				
		}
		
		if(position == 0){
			groupItemView.topLine.setVisibility(View.VISIBLE);
		}else{
			groupItemView.topLine.setVisibility(View.GONE);
		}
		
		// The last row's bottom line spans the full width; the other rows are indented by 10 px.
		if(position == userGroupModels.size() - 1){	
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) groupItemView.bottomLine.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
			groupItemView.bottomLine.setLayoutParams(layoutParams);
		}else{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) groupItemView.bottomLine.getLayoutParams();
			layoutParams.setMargins(10, 0, 0, 0);
			groupItemView.bottomLine.setLayoutParams(layoutParams);
		}
		String groupName = ((UserGroupModel)getItem(position)).getGroupName();
		// Only the default group name is translated, and only when the language setting is 1.
		if(spUtil.getLZIMLanguage() == 1){
		    if(groupName.equals("我的好友"))
		    	groupName = "My Friends";
	        }
		groupItemView.contact_adduser_groupname.setText(groupName);
		
		return convertView;
	}
	
	/**
	 * This holder has the same fields as the one in ContactAddMyGroupAdapter but is a separate
	 * class. A recycled row's tag must be this type because getView casts it.
	 */
	public static class ContactAddUserMyGroupItemView{
		public TextView contact_adduser_groupname;
		public ImageView contact_adduser_check;
		View bottomLine;
		View topLine;
	}

	

}
