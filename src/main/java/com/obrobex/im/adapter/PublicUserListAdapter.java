/*
 * Lists group members as contact rows with a letter header, head icon, name, personal message and
 * online-state overlays. When the list is set through the constructor or setAllUsers, the member
 * matching createID is moved to index 0. group_Key chooses the rules: "search_troop_member" and
 * "add_group_admin" give that member an owner header, while "searchTalkGroupModelUser" shows it
 * with no header. The SectionIndexer methods work on the first character of getFirstChar, and
 * getView uses them to show a letter header only on the first other member of each letter.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.view.LZRecyclingImageView;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;

public class PublicUserListAdapter extends LZBaseAdapter implements SectionIndexer{
	private static final String TAG = "UserModelListAdapter";
	private ArrayList<UserModel> userModelArrayList;
	/**
	 * User ID that getCreaterPosition matches against getUserID to pick the member moved to the
	 * front and given special header handling.
	 */
	private String createID;
	private String group_Key;
	
	public PublicUserListAdapter(Context context,
			ArrayList<UserModel> allUsers, String createID,String group_Key,
			ListView listView) {
		this.createID = createID;
		this.group_Key = group_Key;
		userModelArrayList = allUsers;
		// Moves the matching entry to index 0 of the list object passed in, so the caller's list
		// is reordered as well; with no match (-1) the order is left alone. For example, [B, C, D]
		// with C matching becomes [C, B, D].
		int index = getCreaterPosition();
		if(index!=-1){
			UserModel userModel = userModelArrayList.get(index);
			userModelArrayList.remove(index);
			userModelArrayList.add(0,userModel);
		}
	}
	/**
	 * Linear scan that returns the first index whose user ID equals createID, or -1 if none does.
	 */
	private int getCreaterPosition(){
		int index = -1;
		for(int i=0;i<userModelArrayList.size();++i){
			UserModel userModel = userModelArrayList.get(i);
			if(userModel.getUserID().equals(createID)){
				index = i;
				break;
			}
		}
		return index;
	}
	/**
	 * Unlike setAllUsers, this setter does not move the createID member to the front.
	 */
	public void setGroupUserList(ArrayList<UserModel> groupUserList) {
		userModelArrayList = groupUserList;
		notifyDataSetChanged();
	}
	public void setAllUsers(ArrayList<UserModel> allUsers){
		userModelArrayList = allUsers;
		int index = getCreaterPosition();
		if(index!=-1){
			UserModel userModel = userModelArrayList.get(index);
			userModelArrayList.remove(index);
			userModelArrayList.add(0,userModel);
		}
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return userModelArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return userModelArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Returns the first index whose first char equals the section value and whose user is not
	 * createID, or -1 if there is none. For example, with [creator "A", member "A", member "B"],
	 * section 'A' (65) gives 1, so the header goes on the member after the creator.
	 */
	@Override
	public int getPositionForSection(int section) {
		int index = -1;
		for(int i=0;i<userModelArrayList.size();++i){
			// Every item's getFirstChar must be non-empty, or charAt(0) throws
			// StringIndexOutOfBoundsException.
			char firstChar = userModelArrayList.get(i).getFirstChar().charAt(0);
				if (firstChar == section) {					
					String usrID=userModelArrayList.get(i).getUserID();
                    if(!createID.equals(usrID)){
                    	    index = i;
                    		break;
                    }				
				}
		}
		return index;
	}

	@Override
	public int getSectionForPosition(int position) {
		// The section is the first letter's char code; for example, 'B' gives 66, matching the
		// comparison in getPositionForSection.
		return userModelArrayList.get(position).getFirstChar().charAt(0);
	}

	@Override
	public Object[] getSections() {
		return null;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserModel userModel = (UserModel) getItem(position);
		HoldView holdView = null;

		// Rows replaced below by a plain View carry no tag, so a null tag forces a fresh inflate
		// instead of reusing a view without a HoldView.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LZImApplication.getLayoutInflater().inflate(R.layout.contact_org_allfragment_item, null);
			holdView = new HoldView();

			// 字母描述，表示好友分组
			holdView.userFirstCharTextWidget = (TextView) convertView
					.findViewById(R.id.tv_user_item_title);
			// 用户头像
			holdView.userHeadIconWidget = (LZRecyclingImageView) convertView
					.findViewById(R.id.iv_user_head_icon);
			holdView.userHeadIconTopWidget = (LZRecyclingImageView) convertView
					.findViewById(R.id.iv_user_head_icon_top);//离线用户头像上灰色层
			holdView.userOnLineModeWidget = (ImageView) convertView.findViewById(R.id.iv_user_head_icon_mode);//在线模式
			// 用户名称
			holdView.userNameTextWidget = (TextView) convertView.findViewById(R.id.contact_user_name);
			// 个人签名
			holdView.userPersonalMsgTextWidget = (TextView) convertView.findViewById(R.id.contact_user_personalmsg);
			convertView.setTag(holdView);

		} else {

			holdView = (HoldView) convertView.getTag();
		}
		int sectionNumber=getSectionForPosition(position);
		
		// Both overlays are hidden first because the row may be recycled; the branches below show
		// them again only where they apply.
		holdView.userHeadIconTopWidget.setVisibility(View.GONE);
		holdView.userOnLineModeWidget.setVisibility(View.GONE);
		
		String userid = userModel.getUserID();
		boolean userModelIsOnLine=userModel.getIsOnline();
		String onLineMode=userModel.getOnlineMode();
		holdView.userPersonalMsgTextWidget.setTag(userid);
		holdView.userHeadIconWidget.setTag(userid);
			// "search_troop_member" and "add_group_admin" go to the last branch, where the
			// createID member gets the owner header. "searchTalkGroupModelUser" takes this branch,
			// where that member's row has no header.
			if (!group_Key.equals("search_troop_member") && !group_Key.equals("add_group_admin")) {
					if(group_Key.equals("searchTalkGroupModelUser")){
						if(createID.equals(userid)){
							    holdView.userFirstCharTextWidget.setVisibility(View.GONE);			        	
						        // Online users get no grey overlay and show the away or dnd badge
						        // when onlineMode equals that Presence.Mode's string; any other
						        // mode shows no badge. Offline users get the grey overlay.
						        if(userModelIsOnLine){				        	 
						        	 holdView.userHeadIconTopWidget.setVisibility(View.GONE);		        	 
						        	 if(!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.away.toString()) ){
											holdView.userOnLineModeWidget.setBackgroundResource(R.drawable.headicon_away);
											holdView.userOnLineModeWidget.setVisibility(View.VISIBLE);
									}else if(!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.dnd.toString())){
										holdView.userOnLineModeWidget.setBackgroundResource(R.drawable.headicon_dnd);
										holdView.userOnLineModeWidget.setVisibility(View.VISIBLE);
									}
						       }else{
						        	holdView.userHeadIconTopWidget.setVisibility(View.VISIBLE);		        	 
						        }	
						        holdView.userNameTextWidget.setText(userModel.getShowUserName_Ext());
						        // ImageOperateBll loads the head icon and personal message for the
						        // user ID into the two views, with 100 by 100 as its size
						        // arguments.
						        ImageOperateBll.getInstance().loadUserHeadIconAndPersonalMsg(userid,holdView.userHeadIconWidget,holdView.userPersonalMsgTextWidget,100,100);		        
							
						}else if(!userModel.getFirstChar().equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.contact_chatinfo_publicgroup_deluser_createName))){
							    // The letter header appears only on the member
							    // getPositionForSection returns for this letter. For example, in
							    // [creator, Ann "A", Amy "A"], Ann at 1 shows "A" and Amy at 2
							    // hides it.
							    if(position==getPositionForSection(sectionNumber)){
							    	holdView.userFirstCharTextWidget.setVisibility(View.VISIBLE);
									holdView.userFirstCharTextWidget.setText(userModel.getFirstChar());
								}else{
									holdView.userFirstCharTextWidget.setVisibility(View.GONE);
								}
							    if(userModelIsOnLine){
									 holdView.userHeadIconTopWidget.setVisibility(View.GONE);		        	 
									 if(!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.away.toString()) ){
											holdView.userOnLineModeWidget.setBackgroundResource(R.drawable.headicon_away);
											holdView.userOnLineModeWidget.setVisibility(View.VISIBLE);
									}else if(!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.dnd.toString())){
										holdView.userOnLineModeWidget.setBackgroundResource(R.drawable.headicon_dnd);
										holdView.userOnLineModeWidget.setVisibility(View.VISIBLE);
									}
							    }else{
									holdView.userHeadIconTopWidget.setVisibility(View.VISIBLE);		        	 
								}	
						        holdView.userNameTextWidget.setText(userModel.getShowUserName_Ext());
						        ImageOperateBll.getInstance().loadUserHeadIconAndPersonalMsg(userid,holdView.userHeadIconWidget,holdView.userPersonalMsgTextWidget,100,100);
		                        	        
						}else{
							convertView = new View(parent.getContext());
						}
					}else{
						convertView = null;
					}

				
			} else {
				if(createID.equals(userid)){
					holdView.userFirstCharTextWidget.setVisibility(View.VISIBLE);
					// Here the createID member's header shows the publicgroupowner string in place
					// of a letter.
					holdView.userFirstCharTextWidget.setText(holdView.userFirstCharTextWidget.getContext().getString(R.string.contact_chatinfo_publicgroupowner));
					  if(userModelIsOnLine){
						 holdView.userHeadIconTopWidget.setVisibility(View.GONE);
						 if(!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.away.toString()) ){
								holdView.userOnLineModeWidget.setBackgroundResource(R.drawable.headicon_away);
								holdView.userOnLineModeWidget.setVisibility(View.VISIBLE);
						}else if(!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.dnd.toString())){
							holdView.userOnLineModeWidget.setBackgroundResource(R.drawable.headicon_dnd);
							holdView.userOnLineModeWidget.setVisibility(View.VISIBLE);
						}
			        }else{
				         holdView.userHeadIconTopWidget.setVisibility(View.VISIBLE);		        	 
				     }	
				     holdView.userNameTextWidget.setText(userModel.getShowUserName_Ext());
				     //获取个人头像和签名							    		    
				     ImageOperateBll.getInstance().loadUserHeadIconAndPersonalMsg(userid,holdView.userHeadIconWidget,holdView.userPersonalMsgTextWidget,100,100);
				}else if(!userModel.getFirstChar().equals(LZImApplication.getInstance().getApplicationContext().getString(R.string.contact_chatinfo_publicgroup_deluser_createName))){						
			      	    // Same header rule as in the search branch: only the first member of each
			      	    // letter other than the createID member shows it.
			      	    if(position==getPositionForSection(sectionNumber)){
					    	holdView.userFirstCharTextWidget.setVisibility(View.VISIBLE);
							holdView.userFirstCharTextWidget.setText(userModel.getFirstChar());
						}else{
							holdView.userFirstCharTextWidget.setVisibility(View.GONE);
						}
					     if(userModelIsOnLine){
							 holdView.userHeadIconTopWidget.setVisibility(View.GONE);		        	 
							 if(!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.away.toString()) ){
									holdView.userOnLineModeWidget.setBackgroundResource(R.drawable.headicon_away);
									holdView.userOnLineModeWidget.setVisibility(View.VISIBLE);
							}else if(!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.dnd.toString())){
								holdView.userOnLineModeWidget.setBackgroundResource(R.drawable.headicon_dnd);
								holdView.userOnLineModeWidget.setVisibility(View.VISIBLE);
							}
					    }else{
							holdView.userHeadIconTopWidget.setVisibility(View.VISIBLE);		        	 
						}	
				        holdView.userNameTextWidget.setText(userModel.getShowUserName_Ext());
				        ImageOperateBll.getInstance().loadUserHeadIconAndPersonalMsg(userid,holdView.userHeadIconWidget,holdView.userPersonalMsgTextWidget,100,100);
			         	
				}else{
					// Hidden members render as a tagless empty View, which later forces a fresh
					// inflate when this view is offered for reuse.
					convertView = new View(parent.getContext());
				}
				
			}
		return convertView;
	}

	/**
	 * 元素对象
	 */
	private static class HoldView {
		/**
		 * Child views are cached per inflated row through the view tag.
		 */
		TextView userFirstCharTextWidget;// 首字母
		LZRecyclingImageView userHeadIconWidget;// 用户头像
		LZRecyclingImageView userHeadIconTopWidget;//用户头像上层
		TextView userNameTextWidget;// 用户名称
		TextView userPersonalMsgTextWidget;// 个人签名
		ImageView userOnLineModeWidget;//在线模式
	}

}
