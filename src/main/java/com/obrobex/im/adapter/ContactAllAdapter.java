/*
 * Shows all contacts in one list with name, presence and head icon, and acts as the section
 * indexer for an A-Z index. Sections are just the character codes of each user's first char, so
 * getPositionForSection finds the first row of a letter only when the list is grouped by that
 * char. The head icon and personal message are loaded through ImageOperateBll into views tagged
 * with the user's ID. The inherited UserHeadIconDownLoadHandler can be emptied with
 * removeCallbacksAndMessagesForAdapter.
 */
package com.obrobex.im.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;

public class ContactAllAdapter extends LZBaseAdapter implements SectionIndexer{

	private static final String TAG = "ContactAllAdapter";
	private ArrayList<UserModel> allUsers;
	public ContactAllAdapter(Context context, ArrayList<UserModel> allUsers) {
		super();
		this.allUsers = allUsers;
	}
	
	/**
	 * Passing null to removeCallbacksAndMessages drops every pending callback and message on the
	 * handler, so queued work stops running for this list.
	 */
	public void removeCallbacksAndMessagesForAdapter(){
		if(UserHeadIconDownLoadHandler != null){
			UserHeadIconDownLoadHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public int getCount() {
		return allUsers.size();
	}


	@Override
	public Object getItem(int position) {
		return allUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private int selectionPosition;// 点击列表条目-索引A-Z-时选中的条目position
	public void setSelectionPosition(int selection) {
		this.selectionPosition = selection;
	}
	public int getSelectionPosition() {
		return selectionPosition;
	}

	// 首字母索引的下标值 直接转换成asc码值
	@Override
	public int getSectionForPosition(int position) {
		// For example, a first char of "B" gives section 66. getFirstChar must not be empty, or
		// charAt(0) throws.
		return allUsers.get(position).getFirstChar().charAt(0);
	}

	// 首字母索引相对应的position
	@SuppressLint("DefaultLocale")
	@Override
	public int getPositionForSection(int section) {
		// A linear scan that returns the first row whose first char equals the section. It returns
		// -1 when no user starts with that char, for example section 'Q' with no Q names. It logs
		// every char it checks.
		for (int i = 0; i < allUsers.size(); i++) {
			// 该索引item对应的UserModel的firstChar和section相等
			char firstChar = allUsers.get(i).getFirstChar().charAt(0);
			L.d(TAG, "firstChar为:" + firstChar);
			if (firstChar == section) {
				// 返回指定索引的值对应的position
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		// Returns null, so this adapter supplies no section label objects.
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final UserModel userModel = (UserModel)this.getItem(position);
		HoldView holdView;
		if (convertView == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(R.layout.contact_fragment_all_user, null);
			
			holdView= new HoldView();
			holdView.iv_user_head_icon = (ImageView) convertView.findViewById(R.id.iv_user_head_icon);
			holdView.iv_user_head_icon_top = (ImageView) convertView.findViewById(R.id.iv_user_head_icon_top);
			holdView.iv_user_head_icon_mode = (ImageView) convertView.findViewById(R.id.iv_user_head_icon_mode);
			holdView.tv_user_name_text = (TextView) convertView.findViewById(R.id.contact_user_name);
			holdView.tv_contact_child_targe = (TextView)convertView.findViewById(R.id.contact_user_personalmsg);
			convertView.setTag(holdView);
		}else{			
			holdView = (HoldView) convertView.getTag();
		}
		//重置上线状态标志
		holdView.iv_user_head_icon_top.setVisibility(View.GONE);
		//重置模式icon标识
		holdView.iv_user_head_icon_mode.setVisibility(View.GONE);
		// Both icons were hidden just above, so a recycled row never keeps the previous user's
		// presence marks.
		String userid = userModel.getUserID();
		boolean userModelIsOnLine = userModel.getIsOnline();
		//如果在线
		if(userModelIsOnLine){

			holdView.iv_user_head_icon_top.setVisibility(View.GONE);		
			//显示模式icon	
			if(!TextUtils.isEmpty(userModel.getOnlineMode()) && userModel.getOnlineMode().equals(Presence.Mode.away.toString())){
				holdView.iv_user_head_icon_mode.setImageResource(R.drawable.headicon_away);		
				holdView.iv_user_head_icon_mode.setVisibility(View.VISIBLE);
			}else if(!TextUtils.isEmpty(userModel.getOnlineMode()) && userModel.getOnlineMode().equals(Presence.Mode.dnd.toString())){
				holdView.iv_user_head_icon_mode.setImageResource(R.drawable.headicon_dnd);		
				holdView.iv_user_head_icon_mode.setVisibility(View.VISIBLE);
			}
				
		}else{
			// The top overlay on the head icon is shown only for users who are offline.
			holdView.iv_user_head_icon_top.setVisibility(View.VISIBLE);
		}
		
		// Both views are tagged with the current user's ID before loading, so a recycled row
		// carries the ID of the user it now shows.
		holdView.tv_contact_child_targe.setTag(userid);
		holdView.iv_user_head_icon.setTag(userid);
		ImageOperateBll.getInstance().loadUserHeadIconAndPersonalMsg(userid, holdView.iv_user_head_icon, holdView.tv_contact_child_targe,100,100);
		holdView.tv_user_name_text.setText(userModel.getShowUserName_Ext());
		return convertView;
	}
	
	
	/**
	 * Swaps in the new list by reference and redraws the list at once.
	 */
	public void setAllUsers(ArrayList<UserModel> allUsers) {
		this.allUsers = allUsers;
		this.notifyDataSetChanged();
	}


	public static class HoldView{
		public ImageView iv_user_head_icon;
		public ImageView iv_user_head_icon_top;
		public ImageView iv_user_head_icon_mode;
		public TextView tv_contact_child_targe;
	    public RelativeLayout contact_all_useritem_view;
	    public TextView	tv_user_name_text;
	}
	
	
	
	
}
