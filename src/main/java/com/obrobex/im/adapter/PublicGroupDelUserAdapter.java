/*
 * Shows the members of a public group as a list in which every member except the creator can be
 * deleted. The constructor and setPublicGroupUsers move the creator to the top of the list.
 * getView gives the creator a row with a fixed label and no delete control. Other members are
 * grouped under first-character headers, using the two char-code section lookups at the end.
 * Tapping a member's row swaps it for a delete button. Tapping that button passes the group ID and
 * user ID to the listener, so setDelGroupMemberListener must be called before any delete button is
 * pressed.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZImApplication;

import java.util.ArrayList;
import java.util.Collections;

import org.jivesoftware.smack.packet.Presence;

/**
 * 公共号删人适配器
 *
 */
public class PublicGroupDelUserAdapter extends LZBaseAdapter implements SectionIndexer {

    /** 用户集合 */
    private ArrayList<UserModel> userModels;
    /** 创建者ID */
    private String createID;
    /**群组ID*/
    private String publicGroupId;
    /**删除Item 淡入淡出属性*/
    private Animation   listCustomAnimIn;
    /**删除Item 淡入淡出属性*/
    private Animation 	listCustomAnimOut;
    /**  删除群成员事件监听 */
    private DelGroupMemberListener delGroupMemberListener;
    
    /**
     * 构造函数 
     * @param context 上下文
     * @param userModels   用户集合
     * @param publicGroupID 群组ID
     * @param createrID 创建人ID
     */
    public PublicGroupDelUserAdapter(Context context, ArrayList<UserModel> userModels, String publicGroupID, String createrID) {
        super();
        
        // createID is assigned before getCreaterPosition runs, because that scan compares each
        // user ID against it.
        this.createID = createrID;
        this.userModels = userModels;
        //将建群者移到首位
        int createrPosition = getCreaterPosition();
        // A result of -1 means the creator is not in the list, and the list is then kept exactly
        // as given.
        if(createrPosition != -1) {
        	// This changes the caller's list in place. The creator moves to index 0 and the users
        	// before it shift down by one, so the rest keeps its order. If the creator is already
        	// first, nothing changes.
        	this.userModels.add(0, this.userModels.remove(createrPosition));
        }
        
        this.publicGroupId = publicGroupID;
        // Both animations are loaded once and shared by the click handlers of every row.
        this.listCustomAnimOut = AnimationUtils.loadAnimation(context, R.anim.listview_custom_out_anim);
        this.listCustomAnimIn = AnimationUtils.loadAnimation(context, R.anim.listview_custom_in_anim);
    }

    /**
     * 获得公共号中创建人的位置;
     * @return 创建人位置，未找到时为-1
     */
    private int getCreaterPosition() {
    	// This is a linear scan that returns the first match, so only the first entry with a
    	// duplicate creator ID is ever moved. Every UserModel needs a non-null user ID, because
    	// getUserID() is dereferenced.
    	for(int i = 0; i < this.userModels.size(); i ++) {
    		UserModel userModel = this.userModels.get(i);
    		if(userModel.getUserID().equals(this.createID)) {
    			return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * 设置用户集合，刷新列表
     * @param userModels 用户集合
     */
    public void setPublicGroupUsers(ArrayList<UserModel> userModels) {
        // This keeps the new list by reference and reorders it in place, the same way the
        // constructor does. notifyDataSetChanged then makes the list view rebind its rows.
        this.userModels = userModels;
        //将建群者移到首位
        int createrPosition = getCreaterPosition();
        if(createrPosition != -1) {
        	this.userModels.add(0, this.userModels.remove(createrPosition));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return userModels.size();
    }

    @Override
    public Object getItem(int position) {
        return userModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so IDs shift whenever the list is reordered.
        return position;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final UserModel userModel = (UserModel)getItem(position);
		DelGroupMemberHoldView holdView = null;
        // The tag check matters because of the blank View made near the end of getView. That view
        // has no tag, so it must never be reused as a holder row and is replaced by a freshly
        // inflated layout.
        if(convertView == null || convertView.getTag() == null){
            convertView = (LinearLayout)LZImApplication.getLayoutInflater().inflate(R.layout.del_troop_member_item_view, null);
            holdView = new DelGroupMemberHoldView();
            holdView.user_item_title = (LinearLayout)convertView.findViewById(R.id.user_item_title);
            holdView.tv_user_item_title = (TextView)convertView.findViewById(R.id.tv_user_item_title);
            holdView.del_troop_member   = (RelativeLayout)convertView.findViewById(R.id.del_troop_member);
            holdView.user_head_icon = (ImageView)convertView.findViewById(R.id.iv_user_head_icon);
            holdView.user_head_icon_top = (ImageView)convertView.findViewById(R.id.iv_user_head_icon_top);
            holdView.user_head_icon_mode = (ImageView)convertView.findViewById(R.id.iv_user_head_icon_mode);
            holdView.tv_user_name_text = (TextView)convertView.findViewById(R.id.contact_user_name);
            holdView.delGroupUserBtWidget = (Button)convertView.findViewById(R.id.bt_del);
            convertView.setTag(holdView);
        } else {
        	holdView = (DelGroupMemberHoldView)convertView.getTag();
        }
        
        //选定位置对应的Section(首字母)
        int section = getSectionForPosition(position);
        // Both status icons are hidden on every bind. Without this, a recycled row could keep the
        // away, busy or offline icon of the user shown in it before.
        holdView.user_head_icon_top.setVisibility(View.GONE);
        holdView.user_head_icon_mode.setVisibility(View.GONE);
        String userid = userModel.getUserID();
        boolean userModelIsOnLine = userModel.getIsOnline();
        String onLineMode = userModel.getOnlineMode();
        // The creator's row hides the member area and the delete button. It shows the header with
        // the fixed creator label, and it never gets a click handler.
        if(this.createID.equals(userid)) {
    		holdView.del_troop_member.setVisibility(View.GONE);
    		holdView.delGroupUserBtWidget.setVisibility(View.GONE);
    		holdView.user_item_title.setVisibility(View.VISIBLE);
    		holdView.tv_user_item_title.setText(holdView.tv_user_item_title.getContext().getString(R.string.contact_chatinfo_publicgroup_deluser_createName));
    		if(userModelIsOnLine) {
    			// Only the away and dnd presence modes get a badge. Any other mode, or an empty
    			// one, leaves the mode icon hidden.
    			if((!TextUtils.isEmpty(onLineMode)) && onLineMode.equals(Presence.Mode.away.toString())) {
    				holdView.user_head_icon_mode.setBackgroundResource(R.drawable.headicon_away);
    				holdView.user_head_icon_mode.setVisibility(View.VISIBLE);
    			} else if((!TextUtils.isEmpty(onLineMode)) && onLineMode.equals(Presence.Mode.dnd.toString())) {
    				holdView.user_head_icon_mode.setBackgroundResource(R.drawable.headicon_dnd);
    				holdView.user_head_icon_mode.setVisibility(View.VISIBLE);
    			}
    		} else {
    			holdView.user_head_icon_top.setVisibility(View.VISIBLE);
    		}
    		
    		holdView.tv_user_name_text.setText(userModel.getShowUserName_Ext());
    		holdView.user_head_icon.setTag(userid);
            ImageOperateBll.getInstance().loadUserHeadIcon(userid, holdView.user_head_icon, 100, 100);
        } else {
            holdView.del_troop_member.setVisibility(View.VISIBLE);
            // Members whose first-character string equals the creator label text are not drawn.
            // They get an empty placeholder View instead.
            if(!userModel.getFirstChar().equals(
            		LZImApplication.getInstance().getApplicationContext().getString(R.string.contact_chatinfo_publicgroup_deluser_createName))) {
            	// The header is shown only at the first non-creator row with this character.
            	// Example: for [creator 'A', Alice 'A', Bob 'B'], the lookup for 65 skips the
            	// creator at 0 and returns 1, so Alice gets header A. Bob at 2 gets header B.
            	if(position == getPositionForSection(section)){
                    holdView.user_item_title.setVisibility(View.VISIBLE);
                    holdView.tv_user_item_title.setText(userModel.getFirstChar());
                }else{
                	holdView.user_item_title.setVisibility(View.GONE);
                }
                
                //设置状态图片
                if(userModelIsOnLine) {
                	if((!TextUtils.isEmpty(onLineMode)) && onLineMode.equals(Presence.Mode.away.toString())) {
                	    holdView.user_head_icon_mode.setBackgroundResource(R.drawable.headicon_away);
                	    holdView.user_head_icon_mode.setVisibility(View.VISIBLE);
                	} else if((!TextUtils.isEmpty(onLineMode)) && onLineMode.equals(Presence.Mode.dnd.toString())) {
                		holdView.user_head_icon_mode.setBackgroundResource(R.drawable.headicon_dnd);
                		holdView.user_head_icon_mode.setVisibility(View.VISIBLE);
                	}
                } else {
                	holdView.user_head_icon_top.setVisibility(View.VISIBLE);
                }
                
                holdView.tv_user_name_text.setText(userModel.getShowUserName_Ext());
                
                ImageOperateBll.getInstance().loadUserHeadIcon(userid, holdView.user_head_icon, 100, 100);
                
                // These final locals tie the nested listeners to this row's own button and member
                // area.
                final Button bt_Del = holdView.delGroupUserBtWidget;
                final RelativeLayout del_MemberLayout = holdView.del_troop_member;
                // The click handler is set again on every bind, so a recycled row always acts on
                // the user it currently shows.
                holdView.del_troop_member.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The first tap fades the delete button in and the member area out. The
						// button then gets its own handler for the second tap.
						bt_Del.startAnimation(listCustomAnimIn);
						bt_Del.setVisibility(View.VISIBLE);
						del_MemberLayout.startAnimation(listCustomAnimOut);
						del_MemberLayout.setVisibility(View.GONE);
						bt_Del.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The hidden member layout is passed as the view, and the button
								// fades out right after the callback.
								delGroupMemberListener.onDelMemberClick(del_MemberLayout, publicGroupId, userModel.getUserID());
								bt_Del.startAnimation(listCustomAnimOut);
								bt_Del.setVisibility(View.GONE);
							}
						});
					}
				});
                // This resets the collapsed state on every bind, so a recycled row that was
                // showing its delete button returns to normal.
                holdView.del_troop_member.setVisibility(View.VISIBLE);
                holdView.delGroupUserBtWidget.setVisibility(View.GONE);
            }else{
                // This plain View has no tag, which makes the check at the top of getView inflate
                // a real row when it is reused.
                convertView = new View(parent.getContext());
            }
            
            
        }
		return convertView;
	}

    /**
     * One holder is stored in each inflated row's tag, so findViewById runs only once per row.
     */
    private static class DelGroupMemberHoldView{
        /** 用户头像*/
        private ImageView user_head_icon;
        /** 离线图标 */
        private ImageView user_head_icon_top;
        /** 在线状态图标(离开/忙碌) */
        private ImageView user_head_icon_mode;
        /** 用户昵称*/
        private TextView  tv_user_name_text;
        /** 用户信息区域*/
        private RelativeLayout del_troop_member;
        /** 标题*/
        private LinearLayout user_item_title;
        /** 标题内容*/
        private TextView tv_user_item_title;
        /**删除按钮*/
        private Button delGroupUserBtWidget;
    }
    
    /**
    * 选中Item 删除群成员Listener 方法
    */
    public interface DelGroupMemberListener {
    	/**
    	 * 选中Item 删除事件
    	 * @param v
    	 * @param groupid
    	 * @param userid
    	 */
        void onDelMemberClick(View v, String groupid, String userid);
    }
    
    public void setDelGroupMemberListener(DelGroupMemberListener delGroupMemberListener) {
    	this.delGroupMemberListener = delGroupMemberListener;
    }

    
    @Override
    public int getPositionForSection(int section) {
        // Creator rows are skipped even when their character matches. The method returns -1 if no
        // other member starts with that character.
        for (int i = 0; i < userModels.size(); i++) {             
            // Each getFirstChar() must be non-empty, because charAt(0) is taken on it.
            char firstChar = userModels.get(i).getFirstChar().charAt(0);
            if (firstChar == section) {   
            	if(!this.createID.equals(userModels.get(i).getUserID())) {
            		return i;
            	}
            } 
        }
        
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return userModels.get(position).getFirstChar().charAt(0);
    }

    @Override
    public Object[] getSections() {
        // No section array is given; only the two char-code lookups above are used.
        return null;
    }

}
