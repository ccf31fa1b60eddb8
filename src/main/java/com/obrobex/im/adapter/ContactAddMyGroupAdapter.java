/*
 * Lists the user's contact groups so that groups can be chosen while adding a contact. A group
 * gets a check mark when its ID is a key in the map given to setCheckUserGroupModelMap. Row
 * dividers follow position as in the other list adapters. The group named "我的好友" shows an English
 * name when the stored language setting is 1.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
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
import java.util.Map;

public class ContactAddMyGroupAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Map<String, UserGroupModel> checkUserGroupModelMap;
	private LinkedList<UserGroupModel> userGroupModels;
	private Context context;
	private LZSharePreferenceUtil spUtil;
	public ContactAddMyGroupAdapter(Context context, LinkedList<UserGroupModel> userGroupModels) {
		super();
		this.context = context;
		this.userGroupModels = userGroupModels;
		// The inflater is taken from the context passed in, not from the application.
		this.layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.spUtil = LZImApplication.getInstance().getSpUtil();
	}
	/**
	 * This must be called before the first getView, which reads the map without a null check. The
	 * map is held by reference, so the caller changes the selection in it and then calls
	 * notifyDataSetChanged to redraw.
	 */
	public void setCheckUserGroupModelMap(
			Map<String, UserGroupModel> checkUserGroupModelMap) {
		this.checkUserGroupModelMap = checkUserGroupModelMap;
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
		UserGroupModel userGroupModel = (UserGroupModel)this.getItem(position);
		View groupView;
			// convertView is not reused. Each call inflates a fresh row, so no state carries over
			// from another row.
			groupView = layoutInflater.inflate(R.layout.contact_adduser_select_mygroup_item, null);
			ContactAddUserMyGroupItemView groupItemView = new ContactAddUserMyGroupItemView();
			groupItemView.contact_adduser_groupname = (TextView) groupView.findViewById(R.id.contact_adduser_groupname);
			groupItemView.topLine = groupView.findViewById(R.id.contact_adduser_line_top);
    	    groupItemView.bottomLine = groupView.findViewById(R.id.contact_adduser_line_bottom);
    	    groupItemView.contact_adduser_check = (ImageView) groupView.findViewById(R.id.contact_adduser_check);
    		String groupName = userGroupModel.getGroupName();
    		// Only this one default group name is translated. Other names, and any language value
    		// other than 1, are shown as stored.
    		if(spUtil.getLZIMLanguage() == 1){
    			if(groupName.equals("我的好友"))
    				groupName = "My Friends";
    		}
    	    groupItemView.contact_adduser_groupname.setText(groupName);
			groupView.setTag(groupItemView);
			// The tag is read back right after being set, so itemView is the same holder object as
			// groupItemView.
			ContactAddUserMyGroupItemView itemView = (ContactAddUserMyGroupItemView) groupView.getTag();				
			if(position == 0){
				itemView.topLine.setVisibility(View.VISIBLE);
			}else{
				itemView.topLine.setVisibility(View.GONE);
			}
			
			// The last row's bottom line has no left margin and spans the full width; every other
			// row is indented by 10 px.
			if(position == userGroupModels.size() - 1){
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) itemView.bottomLine.getLayoutParams();
				layoutParams.setMargins(0, 0, 0, 0);
				itemView.bottomLine.setLayoutParams(layoutParams);
			}else{
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) itemView.bottomLine.getLayoutParams();
				layoutParams.setMargins(10, 0, 0, 0);
				itemView.bottomLine.setLayoutParams(layoutParams);
			}
			
			// Selection is keyed by group ID, so a group is marked as long as its ID is a key in
			// the map, whatever model object is stored under that key.
			if(checkUserGroupModelMap.containsKey(userGroupModel.getGroupID())){
				itemView.contact_adduser_check.setVisibility(View.VISIBLE);
			}else{
				itemView.contact_adduser_check.setVisibility(View.GONE);
			}

		return groupView;
	}
	
	public static class ContactAddUserMyGroupItemView{
		public TextView contact_adduser_groupname;
		public ImageView contact_adduser_check;
		View bottomLine;
		View topLine;
	}

	

}
