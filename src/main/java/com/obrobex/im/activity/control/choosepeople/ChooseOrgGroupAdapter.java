/*
 * Shows organizations as expandable groups with their users as children, and lets the user tick
 * people into a selection owned by ChoosePeopleActivity. A group's child count comes from the
 * application's per-organization cache and is stored back into the OrgModel, which getChild then
 * reads. Ticking a row goes through addCheckedUserModel or removeCheckedUserModel, which update
 * the activity's checked map and list, refresh the horizontal checked strip, and post
 * UPDATE_BT_TEXT to the ChoosePeopleByOrgActivity handler. setNotCheckedUserModelIds and
 * setCheckedUserModelMaps must be called before any child row is drawn, because getChildView reads
 * both without null checks.
 */
package com.obrobex.im.activity.control.choosepeople;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.obrobex.im.R;
import com.obrobex.im.bean.OrgModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.OrgDB;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.view.LZRecycleLinearLayout;
import com.obrobex.im.view.LZRecyclingCheckBox;
import com.obrobex.im.view.LZRecyclingImageView;
import com.obrobex.im.view.LZRecyclingTextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;

public class ChooseOrgGroupAdapter extends BaseExpandableListAdapter {
    /**
     * Message code posted to the by-org activity's handler after every add or remove; it has the
     * same value as the fragment's constant.
     */
    private static final int UPDATE_BT_TEXT = 1;

    private List<OrgModel> orgModels;
    private ChoosePeopleHorizontalListViewAdapter choosePeopleCheckedAdapter;
    private ChoosePeopleActivity activityInstance;
    /**
     * Static, so every adapter instance uses whatever context the most recent constructor call
     * received.
     */
    private static ChoosePeopleByOrgActivity chooseOrgActivityInstance;

    /**
     * Keyed by user ID. After each toggle it is replaced with the activity's current map so that
     * the next bind draws the checkbox state from the shared selection.
     */
    private Map<String, UserModel> checkedUserModelMaps;

    private LZSharePreferenceUtil spUtil;
    private OrgDB orgDB;
    /**
     * IDs of users drawn with the "already selected" icon and made unclickable.
     */
    private LinkedList<String> notCheckedUserModelIds;
    private Handler handler;

    public ChooseOrgGroupAdapter(Context context, List<OrgModel> groups, ChoosePeopleHorizontalListViewAdapter choosePeopleCheckedAdapter) {
        this.orgModels = groups;
        this.choosePeopleCheckedAdapter = choosePeopleCheckedAdapter;
        activityInstance = ChoosePeopleActivity.getActivityInstance();
        // The context must be a ChoosePeopleByOrgActivity; any other context throws
        // ClassCastException here.
        chooseOrgActivityInstance = (ChoosePeopleByOrgActivity) context;
        spUtil = LZImApplication.getInstance().getSpUtil();
        orgDB = new OrgDB(context);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setNotCheckedUserModelIds(LinkedList<String> notCheckedUserModelIds) {
        this.notCheckedUserModelIds = notCheckedUserModelIds;
    }

    public void setCheckedUserModelMaps(Map<String, UserModel> checkedUserModelMaps) {
        this.checkedUserModelMaps = checkedUserModelMaps;
    }

    @Override
    public int getGroupCount() {
        return orgModels.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when the cache has no entry for the org and leaves the org's old user list in
        // place. Otherwise it stores the cached list on the OrgModel, and getChild depends on that
        // store having happened for the group.
        OrgModel org = (OrgModel) getGroup(groupPosition);
        ArrayList<UserModel> users = LZImApplication.getInstance().getOrgGroupChildForCache(org.getOrgID());
        if (null == users) {
            return 0;
        }
        orgModels.get(groupPosition).setUserList(users);
        return users.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return orgModels.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        OrgModel org = orgModels.get(groupPosition);
        ArrayList<UserModel> users = org.getUserList();
        return users.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions double as IDs, which matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        OrgModel orgModel = (OrgModel) getGroup(groupPosition);
        OrgModelView holdView;
        if (convertView == null) {
            convertView = LZImApplication.getLayoutInflater().inflate(R.layout.choose_people_orggroup_item, null);
            holdView = new OrgModelView();
            holdView.rl_parent = (LZRecycleLinearLayout) convertView.findViewById(R.id.choose_people_rl_parent);
            holdView.space = (LZRecycleLinearLayout) convertView.findViewById(R.id.choose_people_space);
            holdView.iv_company_tag = (LZRecyclingImageView) convertView.findViewById(R.id.choose_people_contact_org_group_orgmodel_tag);
            holdView.tv_company_name = (LZRecyclingTextView) convertView.findViewById(R.id.choose_people_contact_org_group_orgmodel_name);
            convertView.setTag(holdView);
        } else {
            holdView = (OrgModelView) convertView.getTag();
        }

        if (isExpanded) {
            holdView.iv_company_tag.setImageDrawable(LZImApplication.expandableListViewDown);
        } else {
            holdView.iv_company_tag.setImageDrawable(LZImApplication.expandableListViewRight);
        }

        // 设置其填充位置
        int level = orgModel.getOrgLevel();
        ViewGroup.LayoutParams viewGroup = holdView.space.getLayoutParams();
        // Indents the row by its depth: a level 3 org gets a spacer 60 pixels wide, and level 0
        // gets none.
        viewGroup.width = level * 20;
        holdView.space.setLayoutParams(viewGroup);

        String allCompanyName = orgModel.getOrgName();
        // Widens the text view to one em per character, so "Sales" is given 5 ems.
        holdView.tv_company_name.setEms(allCompanyName.length());
        holdView.tv_company_name.setText(allCompanyName);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final UserModel userModel = (UserModel) getChild(groupPosition, childPosition);

        final ChooseHoldView holdView;
        if (convertView == null) {
            convertView = LZImApplication.getLayoutInflater().inflate(R.layout.choose_people_list_item, null);

            holdView = new ChooseHoldView();
            holdView.userItemTitleView = convertView.findViewById(R.id.user_item_title);
            holdView.title = (LZRecyclingTextView) holdView.userItemTitleView.findViewById(R.id.tv_user_item_title);

            holdView.choose_people_listitem = (LinearLayout) convertView.findViewById(R.id.choose_people_userlistitem);
            holdView.choose_people_checkbox = (LZRecyclingCheckBox) convertView.findViewById(R.id.choose_people_checkbox);
            holdView.choose_people_headicon = (LZRecyclingImageView) convertView.findViewById(R.id.choose_people_headicon);
            holdView.choose_people_headicon_top = (LZRecyclingImageView) convertView.findViewById(R.id.choose_people_headicon_top);
            holdView.choose_people_headicon_mode = (LZRecyclingImageView) convertView.findViewById(R.id.choose_people_headicon_mode);
            holdView.choose_people_username = (LZRecyclingTextView) convertView.findViewById(R.id.choose_people_username);

            convertView.setTag(holdView);
        } else {
            holdView = (ChooseHoldView) convertView.getTag();
        }

        String userid = userModel.getUserID();

        boolean userModelIsOnLine = userModel.getIsOnline();

        holdView.choose_people_checkbox.setButtonDrawable(R.drawable.cellnotselected);
        // The listener is cleared before setChecked. Otherwise a recycled row's listener, bound to
        // the previous user, would fire on this programmatic change and add or remove the wrong
        // person.
        holdView.choose_people_checkbox.setOnCheckedChangeListener(null);
        holdView.choose_people_checkbox.setChecked(checkedUserModelMaps.containsKey(userid));

        if (checkedUserModelMaps.containsKey(userid)) {
            holdView.choose_people_checkbox.setButtonDrawable(R.drawable.cellblueselected);
        } else {
            holdView.choose_people_checkbox.setButtonDrawable(R.drawable.cellnotselected);
        }

        holdView.choose_people_headicon_top.setVisibility(View.GONE);
        holdView.choose_people_headicon_mode.setVisibility(View.GONE);

        // Hides the title strip only when the stored current-activity name equals this exact
        // string. The fragment's onResume writes that value.
        if(spUtil.getCurrentActiviry().equals("choosepeoplebyorgactivity")){
            holdView.userItemTitleView.setVisibility(View.GONE);
        }

        //已经存在的讨论组的用户前加灰色标识，并且是灰色的不能点击
        if (notCheckedUserModelIds.contains(userModel.getUserID())) {
            if (userModelIsOnLine) {
                holdView.choose_people_headicon_top.setVisibility(View.GONE);
                // Presence mode is compared with the Smack mode names. Only away and dnd get an
                // overlay; other modes leave the overlay hidden by the reset above.
                if (!TextUtils.isEmpty(userModel.getOnlineMode()) && userModel.getOnlineMode().equals(Presence.Mode.away.toString())) {
                    holdView.choose_people_headicon_mode.setImageResource(R.drawable.headicon_away);
                    holdView.choose_people_headicon_mode.setVisibility(View.VISIBLE);
                } else if (!TextUtils.isEmpty(userModel.getOnlineMode()) && userModel.getOnlineMode().equals(Presence.Mode.dnd.toString())) {
                    holdView.choose_people_headicon_mode.setImageResource(R.drawable.headicon_dnd);
                    holdView.choose_people_headicon_mode.setVisibility(View.VISIBLE);
                }
            } else {
                // The top overlay marks offline users.
                holdView.choose_people_headicon_top.setVisibility(View.VISIBLE);
            }

            holdView.choose_people_checkbox.setButtonDrawable(R.drawable.cellhasselected);
            ImageOperateBll.getInstance().loadUserHeadIcon(userid, holdView.choose_people_headicon, 100, 100);
            holdView.choose_people_checkbox.setClickable(false);
            holdView.choose_people_listitem.setOnClickListener(null);

            holdView.choose_people_username.setText(userModel.getShowUserName_Ext());
        } else {
            // Selectable users: the row click and the checkbox each toggle membership in the
            // shared selection.
            holdView.choose_people_checkbox.setClickable(true);
            //每次listeview滑动都会全部重绘，在重绘的时候判断其是否选中，如果选中就需要将蓝色的选中框加上
            if (checkedUserModelMaps.containsKey(userModel.getUserID())) {
                holdView.choose_people_checkbox.setChecked(true);
            } else {
                holdView.choose_people_checkbox.setChecked(false);
            }

            if (userModelIsOnLine) {
                holdView.choose_people_headicon_top.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(userModel.getOnlineMode()) && userModel.getOnlineMode().equals(Presence.Mode.away.toString())) {
                    holdView.choose_people_headicon_mode.setBackgroundResource(R.drawable.headicon_away);
                    holdView.choose_people_headicon_mode.setVisibility(View.VISIBLE);
                } else if (!TextUtils.isEmpty(userModel.getOnlineMode()) && userModel.getOnlineMode().equals(Presence.Mode.dnd.toString())) {
                    holdView.choose_people_headicon_mode.setBackgroundResource(R.drawable.headicon_dnd);
                    holdView.choose_people_headicon_mode.setVisibility(View.VISIBLE);
                }
            } else {
                holdView.choose_people_headicon_top.setVisibility(View.VISIBLE);
            }

            ImageOperateBll.getInstance().loadUserHeadIcon(userid, holdView.choose_people_headicon, 100, 100);

            holdView.choose_people_username.setText(userModel.getShowUserName_Ext());
            //点击整行时切换该用户的选中状态
            holdView.choose_people_listitem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The activity instance is fetched again at click time instead of using the
                    // one captured in the constructor.
                    activityInstance = ChoosePeopleActivity.getActivityInstance();
                    if (!checkedUserModelMaps.containsKey(userModel.getUserID())) {
                        addCheckedUserModel(userModel);
                        // The map is picked up from the activity after the change, then
                        // notifyDataSetChanged redraws every row so the checkbox icons follow the
                        // new selection.
                        checkedUserModelMaps = activityInstance.getCheckedUserModelMaps();
                        notifyDataSetChanged();
                    } else {
                        removeCheckedUserModel(userModel);
                        checkedUserModelMaps = activityInstance.getCheckedUserModelMaps();
                        notifyDataSetChanged();
                    }

                }
            });

            final CheckBox checkBox = holdView.choose_people_checkbox;

            // The listener is attached after the checked state has been set for this bind, so
            // binding itself never triggers an add or remove.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Both the map and the list are checked, so a user who is already selected
                        // is not added a second time.
                        if (!activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())
                                && !activityInstance.getCheckedUserModelList().contains(userModel)) {
                            addCheckedUserModel(userModel);
                            checkedUserModelMaps = activityInstance.getCheckedUserModelMaps();
                            notifyDataSetChanged();
                        }
                    } else {
                        // Removes only when the user is still in the map, so an uncheck on a user
                        // who is no longer selected does nothing.
                        if (activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())) {
                            removeCheckedUserModel(userModel);
                            checkedUserModelMaps = activityInstance.getCheckedUserModelMaps();
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }

        return convertView;
    }

    //选中add
    private void addCheckedUserModel(UserModel userModel) {
        // Adding is delegated to the activity's choose-all fragment. The update-button message is
        // then posted so the by-org activity can refresh its button.
        activityInstance.getChooseAllFragment().addCheckedUserModel(userModel);

        Message message = new Message();
        message.what = UPDATE_BT_TEXT;
        chooseOrgActivityInstance.getHandler().sendMessage(message);
    }

    //移除选中的user
    public void removeCheckedUserModel(UserModel userModel) {
        // The user is removed from the map by ID, and then from the list by the index that
        // findCheckedPositionByUserId finds in that same list. The map and list are therefore
        // expected to hold the same users.
        activityInstance.getCheckedUserModelMaps().remove(userModel.getUserID());
        checkedUserModelMaps = activityInstance.getCheckedUserModelMaps();

        activityInstance.getCheckedUserModelList().remove(findCheckedPositionByUserId(userModel.getUserID()));
        choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
        choosePeopleCheckedAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
        // Setting the adapter on the horizontal list again makes it redraw with the updated list
        // and map.
        activityInstance.getCheckedListView().setAdapter(choosePeopleCheckedAdapter);

        Message message = new Message();
        message.what = UPDATE_BT_TEXT;
        chooseOrgActivityInstance.getHandler().sendMessage(message);

    }

    //根据userid寻找要移除的user
    private int findCheckedPositionByUserId(String userId) {
        // The index starts at -1 and is incremented before each comparison, so the first element
        // is 0. A match on the third user returns 2, and no match returns -1.
        int index = -1;

        for (UserModel user : activityInstance.getCheckedUserModelList()) {
            ++index;
            if (userId.equals(user.getUserID())) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are never selectable through the list. Their own row and checkbox listeners
        // handle taps instead.
        return false;
    }

    /**
     * Holds the child row's views so recycled rows skip findViewById. The title views are used
     * only to hide the title strip.
     */
    public static class ChooseHoldView {
        public LinearLayout choose_people_listitem;
        public LZRecyclingCheckBox choose_people_checkbox;
        public LZRecyclingImageView choose_people_headicon, choose_people_headicon_top, choose_people_headicon_mode;
        public LZRecyclingTextView choose_people_username;

        private LZRecyclingTextView title;
        private View userItemTitleView;
    }


    /**
     * Holds the group row's views: the arrow, the name and the indent spacer.
     */
    private static class OrgModelView {
        LZRecyclingImageView iv_company_tag;
        LZRecyclingTextView tv_company_name;
        LZRecycleLinearLayout rl_parent;
        LZRecycleLinearLayout space;
    }

}
