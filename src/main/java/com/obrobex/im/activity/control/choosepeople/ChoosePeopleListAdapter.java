/*
 * Feeds the main list of people to pick from. Each row shows a name, head icon, presence mask or
 * badge, a check box and, on one screen, a letter heading. Choosing state is shared with
 * ChoosePeopleActivity: ticking or unticking a row writes to the activity's checked map and list,
 * refreshes the activity's horizontal adapter of chosen people and sends UPDATE_BT_TEXT to the
 * handler. setHandler, setNotCheckedUserModelIds and setCheckedUserModelMaps must be called before
 * rows are drawn, because getView and the check listener use them without null checks.
 * SectionIndexer maps each row to the first character of its first-char field.
 */
package com.obrobex.im.activity.control.choosepeople;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;

import com.obrobex.im.R;
import com.obrobex.im.adapter.LZBaseAdapter;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.bll.ImageOperateBll;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.view.LZRecyclingCheckBox;
import com.obrobex.im.view.LZRecyclingImageView;
import com.obrobex.im.view.LZRecyclingTextView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;

/**
 * 人员选择列表适配器
 *
 */
public class ChoosePeopleListAdapter extends LZBaseAdapter implements SectionIndexer {
    public static final int ADD_USERMODEL = 10;
    public static final int REMOVE_USERMODEL = 11;
    /** 展示列表 **/
    private List<UserModel> choosePeopleList;
    /**
     * Read in getView to tick rows; after each check change it is pointed at the activity's own
     * map, so later binds see the new state.
     */
    private Map<String, UserModel> checkedUserModelMaps;// 已选人员
    /**
     * Users whose rows show the filled check drawable, cannot be clicked and get no listener.
     */
    private LinkedList<String> notCheckedUserModelIds;// 禁止选中的用户
    /**
     * Receives an UPDATE_BT_TEXT message after every add or remove made through a row's check box.
     */
    private Handler handler;
    public boolean isLoadUserHeadIcon = true;// 是否加载头像
    private ChoosePeopleActivity activityInstance;
    /** @see 所选人员发生改变时发给handler的消息 */
    private static final int UPDATE_BT_TEXT = 1;

    /**
     * 初始化请教人员的数据
     *
     * @param context
     * @param choosePeopleList
     */
    public ChoosePeopleListAdapter(Context context, List<UserModel> choosePeopleList) {
        this.choosePeopleList = choosePeopleList;
        // Taken once here, so the adapter writes choices into whichever activity instance exists
        // when it is constructed.
        activityInstance = ChoosePeopleActivity.getActivityInstance();
    }

    /**
     * @see 设置Handler
     * @param handler
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * @see 设置请教人员数据
     */
    public void setChoosePeopleList(List<UserModel> choosePeopleList) {
        this.choosePeopleList = choosePeopleList;
    }

    /**
     * @see 设置禁选的请教人员
     */
    public void setNotCheckedUserModelIds(LinkedList<String> notCheckedUserModelIds) {
        this.notCheckedUserModelIds = notCheckedUserModelIds;
    }

    /**
     * @see 设置已选人员数据
     */
    public void setCheckedUserModelMaps(Map<String, UserModel> checkedUserModelMaps) {
        this.checkedUserModelMaps = checkedUserModelMaps;
    }

    @Override
    public int getCount() {

        return choosePeopleList.size();
    }

    @Override
    public Object getItem(int position) {

        return choosePeopleList.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    /**
     * @see 根据用户userid得到所在在已选用户列表中的position
     * @param userid
     * @return position，未找到时为-1
     */
    private int findCheckedPositionByUserId(String userid) {
        // Starts at -1 and is incremented before each compare, so the first element gets index 0.
        // For example, a user third in the list returns 2, and an absent user returns -1.
        int position = -1;
        for (UserModel userModel : activityInstance.getCheckedUserModelList()) {
            ++position;
            if (userid.equals(userModel.getUserID())) {
                return position;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {

        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < choosePeopleList.size(); i++) {
            char firstChar = choosePeopleList.get(i).getFirstChar().charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the char code of the row's first letter, so it matches what
        // getPositionForSection searches for.
        return choosePeopleList.get(position).getFirstChar().charAt(0);
    }

    /**
     * @see 选择人员holder类
     *
     *
     */
    public static class ChooseHoldView {
        public LZRecyclingCheckBox chooseUserCheckBoxWidget;// 选择框
        public LZRecyclingImageView chooseUserHeadIconWidget;// 用户头像
        public LZRecyclingImageView chooseUserHeadIconTopWidget;// 离线时的头像遮罩
        public LZRecyclingImageView choose_people_headicon_mode;// 用户头像状态
        public LZRecyclingTextView chooseUserNameWidget;// 用户名

        /**
         * The heading view and its text are private, so only this adapter shows or hides headings.
         */
        private View userItemTitleView;// 标题
        private LZRecyclingTextView title;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserModel userModel = choosePeopleList.get(position);
        ChooseHoldView holdView = null;
        if (convertView == null) {
            convertView = LZImApplication.getLayoutInflater().inflate(R.layout.choose_people_list_item, null);
            holdView = new ChooseHoldView();
            holdView.userItemTitleView = convertView.findViewById(R.id.user_item_title);
            holdView.title = (LZRecyclingTextView)holdView.userItemTitleView.findViewById(R.id.tv_user_item_title);
            holdView.chooseUserCheckBoxWidget = (LZRecyclingCheckBox)convertView.findViewById(R.id.choose_people_checkbox);
            holdView.chooseUserHeadIconWidget = (LZRecyclingImageView)convertView.findViewById(R.id.choose_people_headicon);
            holdView.chooseUserHeadIconTopWidget = (LZRecyclingImageView)convertView.findViewById(R.id.choose_people_headicon_top);
            holdView.choose_people_headicon_mode = (LZRecyclingImageView)convertView.findViewById(R.id.choose_people_headicon_mode);
            holdView.chooseUserNameWidget = (LZRecyclingTextView)convertView.findViewById(R.id.choose_people_username);
            convertView.setTag(holdView);
        } else {
            holdView = (ChooseHoldView)convertView.getTag();
        }
        final String userid = userModel.getUserID();
        boolean userModelIsOnLine = userModel.getIsOnline();
        final ChooseHoldView finalHoldView = holdView;

        // 恢复 初始化选择按钮样式
        holdView.chooseUserCheckBoxWidget.setButtonDrawable(LZImApplication.itemNotSelected);
        // The listener from the user this recycled row showed before captures that user, so it is
        // cleared before setChecked; otherwise the call would add or remove the wrong person.
        finalHoldView.chooseUserCheckBoxWidget.setOnCheckedChangeListener(null);// 恢复中间状态（重绘）时，防止错误的触发
        // 设置已选的请教人员
        holdView.chooseUserCheckBoxWidget.setChecked(checkedUserModelMaps.containsKey(userid));
        // The blue drawable marks a user already in the checked map; everyone else gets the empty
        // drawable.
        if (checkedUserModelMaps.containsKey(userid)) {
            finalHoldView.chooseUserCheckBoxWidget.setButtonDrawable(LZImApplication.itemBlueSelected);
        } else {
            finalHoldView.chooseUserCheckBoxWidget.setButtonDrawable(LZImApplication.itemNotSelected);
        }
        String userName_Ext = userModel.getShowUserName_Ext();

        // 按首字母分组显示标题
        if (LZImApplication.getInstance().getSpUtil().getCurrentActiviry().equals("choosepeoplebyorgactivity")) {
            String firstChar = userModel.getFirstChar();
            // A heading is shown on the first row and wherever the first letter changes. For
            // example, rows "A","A","B" get headings at positions 0 and 2.
            if (position == 0 || choosePeopleList.get(position - 1).getFirstChar().charAt(0) != firstChar.charAt(0)) {
                finalHoldView.userItemTitleView.setVisibility(View.VISIBLE);
                finalHoldView.title.setText(firstChar);
            } else {
                finalHoldView.userItemTitleView.setVisibility(View.GONE);
            }
        } else {
            finalHoldView.userItemTitleView.setVisibility(View.GONE);
        }

        // Mask and badge are reset first, since a recycled row keeps the visibility left by its
        // previous user.
        finalHoldView.chooseUserHeadIconTopWidget.setVisibility(View.GONE);
        finalHoldView.choose_people_headicon_mode.setVisibility(View.GONE);
        String onLineMode = userModel.getOnlineMode();
        // Disabled rows still show presence the same way, but get the filled drawable and no click
        // handling; their listener stays null from the earlier reset.
        if (notCheckedUserModelIds.contains(userid))// 设置不可点击状态
        {
            try {
                if (userModelIsOnLine) {
                    finalHoldView.chooseUserHeadIconTopWidget.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.away.toString())) {
                        finalHoldView.choose_people_headicon_mode.setImageResource(R.drawable.headicon_away);
                        finalHoldView.choose_people_headicon_mode.setVisibility(View.VISIBLE);
                    } else if (!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.dnd.toString())) {
                        finalHoldView.choose_people_headicon_mode.setImageResource(R.drawable.headicon_dnd);
                        finalHoldView.choose_people_headicon_mode.setVisibility(View.VISIBLE);
                    }
                } else {
                    finalHoldView.chooseUserHeadIconTopWidget.setVisibility(View.VISIBLE);
                }

                finalHoldView.chooseUserCheckBoxWidget.setButtonDrawable(LZImApplication.itemHasSelected);
            } catch (OutOfMemoryError e) {
            }
            finalHoldView.chooseUserCheckBoxWidget.setClickable(false);
            // The name view is sized in ems to the character count of the extended display name.
            finalHoldView.chooseUserNameWidget.setEms(userName_Ext.length());
            holdView.chooseUserNameWidget.setText(userName_Ext);
        } else {
            try {
                if (userModelIsOnLine) {
                    finalHoldView.chooseUserHeadIconTopWidget.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.away.toString())) {
                        finalHoldView.choose_people_headicon_mode.setImageResource(R.drawable.headicon_away);
                        finalHoldView.choose_people_headicon_mode.setVisibility(View.VISIBLE);
                    } else if (!TextUtils.isEmpty(onLineMode) && onLineMode.equals(Presence.Mode.dnd.toString())) {
                        finalHoldView.choose_people_headicon_mode.setImageResource(R.drawable.headicon_dnd);
                        finalHoldView.choose_people_headicon_mode.setVisibility(View.VISIBLE);
                    }
                } else {
                    finalHoldView.chooseUserHeadIconTopWidget.setVisibility(View.VISIBLE);
                }
            } catch (OutOfMemoryError e) {
            }
            holdView.chooseUserNameWidget.setEms(userName_Ext.length());
            holdView.chooseUserNameWidget.setText(userName_Ext);
            // The listener is still unset here, so ticking the box to match the map does not fire
            // a change.
            holdView.chooseUserCheckBoxWidget.setChecked(checkedUserModelMaps
                    .containsKey(userModel.getUserID()));
            holdView.chooseUserCheckBoxWidget.setClickable(true);
            final CheckBox checkBox = holdView.chooseUserCheckBoxWidget;
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The containsKey guard keeps a user from being added twice to the
                        // activity's list if the box reports checked again.
                        if (!activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())) {
                            activityInstance.getCheckedUserModelMaps().put(userModel.getUserID(), userModel);
                            activityInstance.getCheckedUserModelList().add(userModel);
                            // The horizontal adapter is given the activity's list again,
                            // refreshed, and re-attached to the checked list view so the strip
                            // redraws with the new user.
                            activityInstance.getChoosePeopleCheckedAdapter().setCheckedUserModelList(activityInstance.getCheckedUserModelList());
                            activityInstance.getChoosePeopleCheckedAdapter().notifyDataSetChanged();
                            activityInstance.getCheckedListView().setAdapter(activityInstance.getChoosePeopleCheckedAdapter());
                            Message addUserModel = new Message();
                            addUserModel.what = UPDATE_BT_TEXT;
                            handler.sendMessage(addUserModel);
                            // Points this adapter at the activity's map and redraws every row, so
                            // the blue or empty drawable follows the new state.
                            checkedUserModelMaps = activityInstance.getCheckedUserModelMaps();
                            ChoosePeopleListAdapter.this.notifyDataSetChanged();
                        }
                    } else {
                        if (activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())) {
                            activityInstance.getCheckedUserModelMaps().remove(userModel.getUserID());
                            // findCheckedPositionByUserId returns an int, so List.remove(int)
                            // removes by index rather than by object.
                            activityInstance.getCheckedUserModelList().remove(findCheckedPositionByUserId(userModel.getUserID()));
                            activityInstance.getChoosePeopleCheckedAdapter().setCheckedUserModelList(activityInstance.getCheckedUserModelList());
                            activityInstance.getChoosePeopleCheckedAdapter().notifyDataSetChanged();
                            // The strip is refreshed and re-attached here in the same order as in
                            // the add branch.
                            activityInstance.getCheckedListView().setAdapter(activityInstance.getChoosePeopleCheckedAdapter());
                            Message removeUserModel = new Message();
                            removeUserModel.what = UPDATE_BT_TEXT;
                            handler.sendMessage(removeUserModel);
                            checkedUserModelMaps = activityInstance.getCheckedUserModelMaps();
                            ChoosePeopleListAdapter.this.notifyDataSetChanged();
                        }
                    }

                }
            });
        }
        //设置用户头像
        ImageOperateBll.getInstance().loadUserHeadIcon(userid, holdView.chooseUserHeadIconWidget, 100, 100);

        return convertView;
    }
}
