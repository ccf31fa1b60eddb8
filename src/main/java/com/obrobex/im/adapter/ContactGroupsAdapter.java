/*
 * Feeds an expandable contact list: each group row shows a group name, an expand arrow and an
 * online/total count, and each child row shows one user with presence overlays, avatar and
 * signature. Data arrives through the setters, which store a list of group IDs and a map from
 * group ID to group models, then ask the list to redraw. Every lookup goes from position to group
 * ID through the list, then through the map to the group model. Child rows open the contact info
 * screen on tap and report the group and user IDs to a registered listener on long press. Both
 * data fields must be set before the list first queries the adapter, since the lookups dereference
 * them without null checks.
 */
package com.obrobex.im.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.contact.ChatUserContactInfoActivity;
import com.obrobex.im.bean.UserGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZImApplication;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Presence;

public class ContactGroupsAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "ContactsGroupsAdapter";
    private LinkedList<String> groupIdList;
    /**
     * Public flag written while group rows are bound: true when the group being drawn is expanded,
     * false when it is collapsed, so after a layout pass it reflects the last group bound.
     */
    public boolean isLoadUserHeadIcon = true;
    /**
     * Maps group ID to its group models; getGroupCount takes its size from this map, not from
     * groupIdList.
     */
    private ConcurrentHashMap<String, LinkedList<UserGroupModel>> userGroupModelMaps;
    private OnChildViewLongClickListener mOnChildViewLongClickListener;

    public ContactGroupsAdapter(Context context, ExpandableListView treeView) {
    }

    /**
     * Clears every pending callback and message on the handler shared statically through
     * LZBaseAdapter, since a null token matches all of them. Nothing happens when that handler has
     * not been created.
     */
    public void removeCallbacksAndMessagesForAdapter() {
        if (LZBaseAdapter.UserHeadIconDownLoadHandler != null) {
            LZBaseAdapter.UserHeadIconDownLoadHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Replaces only the ID list; callers that change both collections can use
     * setOnLoadUserGroupDataSuccess to redraw once instead of twice.
     */
    public void setGroupIds(LinkedList<String> groupIdList) {
        this.groupIdList = groupIdList;
        notifyDataSetChanged();
    }

    public void setGroupMapLists(ConcurrentHashMap<String, LinkedList<UserGroupModel>> lmap) {
        this.userGroupModelMaps = lmap;
        notifyDataSetChanged();
    }

    /**
     * Swaps both collections together and triggers a single redraw. It is synchronized against
     * other calls of this same method, so two loads cannot interleave their two assignments.
     */
    public synchronized void setOnLoadUserGroupDataSuccess(LinkedList<String> groupIdList, ConcurrentHashMap<String, LinkedList<UserGroupModel>> userGroupModels) {
        this.groupIdList = groupIdList;
        this.userGroupModelMaps = userGroupModels;
        notifyDataSetChanged();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Resolves the position to a group ID through groupIdList, fetches that ID's model list
        // from the map, then takes the element at the same position within it. For position 1 with
        // IDs [a, b], it returns element 1 of the list stored under b.
        return this.userGroupModelMaps.get(this.groupIdList.get(groupPosition)).get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are the users inside the group model that getGroup returns, indexed by
        // childPosition.
        return ((UserGroupModel) getGroup(groupPosition)).getUserList().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // IDs are plain positions, which is why hasStableIds reports false.
        return (long) childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Follows the same lookup path as getGroup, then returns the size of that group's user
        // list.
        return this.userGroupModelMaps.get(this.groupIdList.get(groupPosition)).get(groupPosition).getUserList().size();
    }

    @Override
    public int getGroupCount() {
        return this.userGroupModelMaps.size();
    }

    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; taps and long presses are handled by the listeners that
        // getChildView sets on the inner layout.
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        // New rows are inflated once and their subviews cached in a GroupHoldView tag; recycled
        // rows reuse that cache.
        GroupHoldView groupHoldView;
        if (convertView == null) {
            convertView = LZImApplication.getLayoutInflater().inflate(R.layout.contact_fragment_group_user, null);
            groupHoldView = new GroupHoldView();
            groupHoldView.iv_group_icon = (ImageView) convertView.findViewById(R.id.iv_group_icon);
            groupHoldView.tv_contact_friend = (TextView) convertView.findViewById(R.id.tv_contact_friend);
            groupHoldView.tv_online_offline = (TextView) convertView.findViewById(R.id.tv_online_offline);
            convertView.setTag(groupHoldView);
        } else {
            groupHoldView = (GroupHoldView) convertView.getTag();
        }
        UserGroupModel userGroupModel = (UserGroupModel) getGroup(groupPosition);
        String groupName = userGroupModel.getGroupName();
        // With language setting 1, which LanguageTypeAdapter pairs with the English option, the
        // fixed default group name literal is shown as My Friends. All other names pass through
        // unchanged.
        if (LZImApplication.getInstance().getSpUtil().getLZIMLanguage() == 1 && groupName.equals("我的好友")) {
            groupName = "My Friends";
        }
        // Expanding swaps in the down arrow, raises isLoadUserHeadIcon and asks the list to
        // redraw. Collapsing shows the right arrow and lowers the flag without a redraw.
        if (isExpanded) {
            groupHoldView.iv_group_icon.setImageDrawable(LZImApplication.expandableListViewDown);
            this.isLoadUserHeadIcon = true;
            notifyDataSetChanged();
        } else {
            groupHoldView.iv_group_icon.setImageDrawable(LZImApplication.expandableListViewRight);
            this.isLoadUserHeadIcon = false;
        }
        // setEms sizes the label to as many ems as the name has characters, so a 4-character name
        // gets a 4-em width. An empty or null name leaves the label's previous text in place.
        if (!TextUtils.isEmpty(groupName)) {
            groupHoldView.tv_contact_friend.setEms(groupName.length());
            groupHoldView.tv_contact_friend.setText(groupName);
        }
        // Shows online members over total members, so 3 online out of 12 renders as 3/12.
        groupHoldView.tv_online_offline.setText(new StringBuilder(String.valueOf(userGroupModel.getOnlinesCount())).append("/").append(userGroupModel.getAllUserCount()).toString());
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHoldView childHoldView;
        // The user is fetched before the view is bound so that the click listeners below can
        // capture it.
        final UserModel userModel = (UserModel) getChild(groupPosition, childPosition);
        View vi = convertView;
        if (vi == null) {
            vi = LZImApplication.getLayoutInflater().inflate(R.layout.contact_child_view, null);
            childHoldView = new ChildHoldView();
            childHoldView.rl_user_item_view = (RelativeLayout) vi.findViewById(R.id.rl_user_item_view);
            childHoldView.contact_usergroup_childview = (RelativeLayout) vi.findViewById(R.id.contact_usergroup_childview);
            childHoldView.user_head_icon = (ImageView) vi.findViewById(R.id.user_head_icon);
            childHoldView.user_head_icon_top = (ImageView) vi.findViewById(R.id.user_head_icon_top);
            childHoldView.user_head_icon_mode = (ImageView) vi.findViewById(R.id.user_head_icon_mode);
            childHoldView.user_name_text = (TextView) vi.findViewById(R.id.user_name_text);
            childHoldView.tv_signature = (TextView) vi.findViewById(R.id.tv_signature);
            childHoldView.btnDel = (Button) vi.findViewById(R.id.contact_group_item_del);
            vi.setTag(childHoldView);
        } else {
            childHoldView = (ChildHoldView) vi.getTag();
        }
        String userid = userModel.getUserID();
        boolean userModelIsOnLine = userModel.getIsOnline();
        String onLineMode = userModel.getOnlineMode();
        // Both status overlays are hidden first because the row view may be recycled from another
        // user.
        childHoldView.user_head_icon_top.setVisibility(View.GONE);
        childHoldView.user_head_icon_mode.setVisibility(View.GONE);
        // Offline users get the top overlay. Online users get a badge only for away or dnd; any
        // other mode, or none, leaves the badge hidden.
        if (!userModelIsOnLine) {
            childHoldView.user_head_icon_top.setVisibility(View.VISIBLE);
        } else {
            childHoldView.user_head_icon_top.setVisibility(View.GONE);
            if (Presence.Mode.away.toString().equals(onLineMode)) {
                childHoldView.user_head_icon_mode.setBackgroundResource(R.drawable.headicon_away);
                childHoldView.user_head_icon_mode.setVisibility(View.VISIBLE);
            } else if (Presence.Mode.dnd.toString().equals(onLineMode)) {
                childHoldView.user_head_icon_mode.setBackgroundResource(R.drawable.headicon_dnd);
                childHoldView.user_head_icon_mode.setVisibility(View.VISIBLE);
            }
        }
        // Both views are tagged with the user ID before the avatar and signature load, so each
        // carries the ID of the user it currently shows, even after the row is recycled.
        childHoldView.tv_signature.setTag(userid);
        childHoldView.user_head_icon.setTag(userid);
        ImageOperateBll.getInstance().loadUserHeadIconAndPersonalMsg(userid, childHoldView.user_head_icon, childHoldView.tv_signature, 100, 100);
        childHoldView.user_name_text.setText(userModel.getShowUserName_Ext());
        // Tapping a row opens the contact info screen for that user, except on the signed-in
        // user's own row.
        childHoldView.contact_usergroup_childview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!LZImApplication.getInstance().getSpUtil().getCurrentUserID().equals(userModel.getUserID())) {
                    Intent intent = new Intent(LZImApplication.getInstance().getApplicationContext(), ChatUserContactInfoActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the
                    // application context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("Chat_Key", "chat");
                    // The UserModel is passed as an extra, which requires it to be Serializable or
                    // Parcelable.
                    intent.putExtra("userModel", userModel);
                    LZImApplication.getInstance().getApplicationContext().startActivity(intent);
                }
            }
        });
        childHoldView.contact_usergroup_childview.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (ContactGroupsAdapter.this.mOnChildViewLongClickListener != null) {
                    // The group is looked up again by position when the long click happens, not
                    // when the row was bound. The event is consumed only when a listener handles it.
                    ContactGroupsAdapter.this.mOnChildViewLongClickListener.onChildViewLongClick(((UserGroupModel) ContactGroupsAdapter.this.getGroup(groupPosition)).getGroupID(), userModel.getUserID());
                    return true;
                }
                return false;
            }
        });
        return vi;
    }

    /**
     * Only one listener is held. A later call replaces it, and null turns off long-press handling.
     */
    public void setOnChildViewLongClickListener(OnChildViewLongClickListener onChildViewLongClickListener) {
        this.mOnChildViewLongClickListener = onChildViewLongClickListener;
    }

    /**
     * Cached subviews of one child row, stored in that row's tag.
     */
    public static class ChildHoldView {
        public Button btnDel;
        public RelativeLayout contact_usergroup_childview;
        public RelativeLayout rl_user_item_view;
        public TextView tv_signature;
        public ImageView user_head_icon;
        public ImageView user_head_icon_mode;
        public ImageView user_head_icon_top;
        public TextView user_name_text;
    }

    /**
     * Cached subviews of one group row, stored in that row's tag.
     */
    private static class GroupHoldView {
        ImageView iv_group_icon;
        TextView tv_contact_friend;
        TextView tv_online_offline;

        private GroupHoldView() {
        }
    }

    /**
     * Receives the group ID, looked up at long-press time, and the ID of the pressed user.
     */
    public interface OnChildViewLongClickListener {
        void onChildViewLongClick(String groupid, String userid);
    }
}
