/*
 * Feeds a horizontal strip of users who have already been chosen. Each row shows the user's head
 * icon, a mask when the user is offline, and an away or do-not-disturb badge when the user is
 * online. Rows come only from the list handed in through setCheckedUserModelList, which must be
 * set before the list view asks for a count. The map given to the constructor or setter is stored
 * but not read here. Row views are recycled through a holder kept in each view's tag.
 */
package com.obrobex.im.activity.control.choosepeople;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.obrobex.im.R;
import com.obrobex.im.adapter.LZBaseAdapter;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.view.LZRecyclingImageView;

import java.util.ArrayList;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;

/**
 * 已选人员的列表适配器
 *
 */
public class ChoosePeopleHorizontalListViewAdapter extends LZBaseAdapter {
    private Map<String, UserModel> checkedUserModelMaps;// 已选人员
    /**
     * Backs getCount, getItem and getView. ChoosePeopleListAdapter appends to this list on each
     * new check, so rows appear in the order users were chosen.
     */
    private ArrayList<UserModel> checkedUserModels;// 已选人员

    /**
     * @see 初始化已选择人员的数据
     * @param checkedUserModelMaps
     */
    public ChoosePeopleHorizontalListViewAdapter(Map<String, UserModel> checkedUserModelMaps) {
        this.checkedUserModelMaps = checkedUserModelMaps;
    }

    /**
     * Leaves both fields null, so setCheckedUserModelList has to be called before the adapter is
     * attached.
     */
    public ChoosePeopleHorizontalListViewAdapter() {
        super();
    }

    /**
     * @see 设置已选人员数据
     */
    public void setCheckedUserModelMaps(Map<String, UserModel> checkedUserModelMaps) {
        this.checkedUserModelMaps = checkedUserModelMaps;
    }

    /**
     * @see 设置已选人员数据
     */
    public void setCheckedUserModelList(ArrayList<UserModel> checkedUserModels) {
        this.checkedUserModels = checkedUserModels;
    }

    @Override
    public int getCount() {

        return checkedUserModels.size();
    }

    @Override
    public Object getItem(int position) {

        return checkedUserModels.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The row index serves as the id, so an id follows its position rather than a user when
        // the list changes.
        return position;
    }



    /**
     * @see 选择人员holder类
     *
     *
     */
    public static class ChoosePeopleCheckedHoldView {
        public LZRecyclingImageView chooseUserHeadIconWidget;// 用户头像
        public LZRecyclingImageView chooseUserHeadIconTopWidget;// 离线时的头像遮罩
        public LZRecyclingImageView chooseUserOnLineModeWidget;// 用户头像状态
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserModel userModel = (UserModel) getItem(position);
        ChoosePeopleCheckedHoldView holdView = null;
        if (convertView == null) {
            convertView = LZImApplication.getLayoutInflater().inflate(R.layout.choose_people_checked_list_item, null);
            holdView = new ChoosePeopleCheckedHoldView();
            holdView.chooseUserHeadIconWidget = (LZRecyclingImageView)convertView.findViewById(R.id.choose_people_headicon);
            holdView.chooseUserHeadIconTopWidget = (LZRecyclingImageView)convertView.findViewById(R.id.choose_people_headicon_top);
            holdView.chooseUserOnLineModeWidget = (LZRecyclingImageView)convertView.findViewById(R.id.choose_people_headicon_mode);
            convertView.setTag(holdView);
        } else {
            holdView = (ChoosePeopleCheckedHoldView)convertView.getTag();
        }
        // A recycled row keeps the mask and badge visibility of the user it showed before, so both
        // are hidden first and only turned back on by the checks below.
        holdView.chooseUserHeadIconTopWidget.setVisibility(View.GONE);
        holdView.chooseUserOnLineModeWidget.setVisibility(View.GONE);
        // 是否在线
        boolean userModelIsOnLine = userModel.getIsOnline();
        String userid = userModel.getUserID();
        if (userModelIsOnLine) {
            // Only the away and dnd presence modes set a badge; an empty or other mode leaves the
            // badge hidden.
            if (!TextUtils.isEmpty(userModel.getOnlineMode()) && userModel.getOnlineMode().equals(Presence.Mode.away.toString())) {
                holdView.chooseUserOnLineModeWidget.setBackgroundResource(R.drawable.headicon_away);
                holdView.chooseUserOnLineModeWidget.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(userModel.getOnlineMode()) && userModel.getOnlineMode().equals(Presence.Mode.dnd.toString())) {
                holdView.chooseUserOnLineModeWidget.setBackgroundResource(R.drawable.headicon_dnd);
                holdView.chooseUserOnLineModeWidget.setVisibility(View.VISIBLE);
            }
        } else {
            // Offline users get the mask over their icon and never a badge.
            holdView.chooseUserHeadIconTopWidget.setVisibility(View.VISIBLE);
        }
        // The icon is requested at 100 by 100 for every row, whether online or offline, after the
        // mask and badge are settled.
        ImageOperateBll.getInstance().loadUserHeadIcon(userid, holdView.chooseUserHeadIconWidget, 100, 100);
        return convertView;
    }

}
