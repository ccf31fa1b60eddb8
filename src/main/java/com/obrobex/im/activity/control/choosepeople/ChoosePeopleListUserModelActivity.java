/*
 * Shows the users of one public group as a checkable list and lets the user add or remove them
 * from a selection held by the running ChoosePeopleActivity, not by this screen. Each check,
 * uncheck or head-icon tap changes that shared map and list, then posts UPDATE_BT_TEXT to the
 * handler. The handler redraws the OK button, the horizontal head-icon strip and the checkbox rows
 * from the shared state. onResume does the same refresh, so changes made while SearchActivity was
 * on top show up. The OK button asks ChoosePeopleActivity to deliver the selection and closes with
 * RESULT_OK.
 */
package com.obrobex.im.activity.control.choosepeople;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obrobex.im.R;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.util.L;
import com.obrobex.im.view.ChoosePeopleHorizontalListView;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.util.ArrayList;

import loadimage.ImageLoader;

public class ChoosePeopleListUserModelActivity extends ActivitySupport implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "ChoosePeopleListUserModelActivity";
    public static final int FINISH_BACK = 10;                   //返回
    private static final int UPDATE_BT_TEXT = 1;                //更新按钮


    /**
     * Set to the newest instance in onCreate and cleared in onDestroy only while it still points
     * at that instance, so getActivityInstance can return null.
     */
    private static ChoosePeopleListUserModelActivity choosePeopleListUserModelActivity;

    private UserDB userDB;

    /**
     * Shared selection owner, fetched first in onCreate; almost every method below reads its
     * checked map, checked list, notCheckedUserIdsList or fragment without a null check.
     */
    private ChoosePeopleActivity activityInstance;

    private PublicGroupModel publicGroupModel;

    private UserModel notCheckedUserModel;

    /**
     * 普通用户的数据
     */
    private ArrayList<UserModel> userModels = new ArrayList<UserModel>();

    /**
     * 普通用户的adapter
     */
    private ChoosePeopleListAdapter cPUserModelListAdapter;

    /**
     * 头像水平列表的adapter
     */
    private ChoosePeopleHorizontalListViewAdapter choosePeopleCheckedAdapter;


    private ChoosePeopleHorizontalListView headIconHListView;

    private LZPullToRefreshListView pullToRefreshListView;

    private ListView userModelListView;

    private LinearLayout searchView;
    private Button choose_people_bt_ok;

    private String groupModelType;

    /**
     * Built with the no-argument constructor while the activity is created, so its messages run on
     * the main thread and can touch views; ChoosePeopleListAdapter gets the same handler through
     * setHandler.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_BT_TEXT:
                    // 更新完成按钮
                    if (activityInstance.getCheckedUserModelList().size() > 0) {
                        choose_people_bt_ok.setText(getResources().getString(R.string.public_ok) + "(" + activityInstance.getCheckedUserModelList().size() + ")");
                        choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl2x);
                        choose_people_bt_ok.setClickable(true);
                    } else {
                        choose_people_bt_ok.setText(getResources().getString(R.string.public_ok) + " ");
                        choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg2x);
                        choose_people_bt_ok.setClickable(false);
                    }
                    // 更新完成按钮后更新listview
                    choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
                    choosePeopleCheckedAdapter.notifyDataSetChanged();
                    cPUserModelListAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
                    cPUserModelListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * 移除水平列表点击事件
     */
    private AdapterView.OnItemClickListener removeHorizontalUserModelListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserModel userModel = (UserModel) headIconHListView.getItemAtPosition(position);
            String userId = userModel.getUserID();
            // The current user's own icon can never be removed, only real head-icon views (by
            // their tag) are handled, and only users still in the shared map are removed; removal
            // goes through the fragment, not through removeCheckedUserModel below.
            if (!getSpUtil().getCurrentUserID().equals(userId)
                    && view.getTag() instanceof ChoosePeopleHorizontalListViewAdapter.ChoosePeopleCheckedHoldView
                    && activityInstance.getCheckedUserModelMaps().containsKey(userId)) {
                // 开始移除
                activityInstance.getChooseAllFragment().removeCheckedUserModel(userModel);
                // 发消息
                Message removeCheckUser = new Message();
                removeCheckUser.what = UPDATE_BT_TEXT;
                handler.sendMessage(removeCheckUser);
            }
        }
    };


    /**
     * 得到从上一级传来的数据
     */
    private void initFromIntentData() {
        // Runs after initGroupModelData, which already read these extras, so it assigns the same
        // values from the same intent again.
        userDB = new UserDB(this);
        publicGroupModel = (PublicGroupModel) getIntent().getSerializableExtra("publicGroupModel");
        groupModelType = (String) getIntent().getSerializableExtra("GroupType");
        L.d(TAG, "Type为: " + groupModelType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first because initGroupModelData reads the shared collections from this
        // instance.
        activityInstance = ChoosePeopleActivity.getActivityInstance();
        choosePeopleListUserModelActivity = this;
        setContentView(R.layout.choose_people_list_usermodel);
        ExitAppliation.getInstance().addActivity(this);
        initChoosePeopleListUserModelTitleView();
        initChoosePeopleListUserModelView();
        // Needs the list views from initChoosePeopleListUserModelView and nav_titleText from the
        // title setup, so this call has to follow them.
        initGroupModelData();
        initFromIntentData();
    }

    @Override
    protected void bindIMServiceFinish() {

    }

    @Override
    protected void registerIQListener() {

    }

    /**
     * 初始化标题栏
     */
    private void initChoosePeopleListUserModelTitleView() {
        super.getNavAreaControl();
        nav_TitleView = (RelativeLayout) findViewById(R.id.choose_people_title);
        nav_titleText.setVisibility(View.VISIBLE);
        nav_text_left_btn.setVisibility(View.VISIBLE);
        nav_text_left_btn.setText(getResources().getString(R.string.public_back));
        nav_text_left_btn.setOnClickListener(this);
    }

    /**
     * 初始化界面
     */
    private void initChoosePeopleListUserModelView() {
        // Inflated without a parent and added as a list header so it scrolls with the rows; its
        // click opens SearchActivity through onClick.
        searchView = (LinearLayout) View.inflate(this, R.layout.search_view_layout, null);
        headIconHListView = (ChoosePeopleHorizontalListView) findViewById(R.id.choose_people_headicon_listview);
        choose_people_bt_ok = (Button) findViewById(R.id.choose_people_bt_ok);
        pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.choose_people_listusermodel_listview);
        userModelListView = pullToRefreshListView.getRefreshableView();
        userModelListView.addHeaderView(searchView);

        // 添加点击事件
        userModelListView.setOnItemClickListener(this);
        headIconHListView.setOnItemClickListener(removeHorizontalUserModelListener); // 移除水平列表点击事件
        choose_people_bt_ok.setOnClickListener(this);
        searchView.setOnClickListener(this);


        // 滑动监听头像延迟加载
        userModelListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {// 滑动监听
                // Image loading is paused only while the list flings, and resumes on touch
                // scrolling or idle.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: //空闲停止
                        ImageLoader.getInstance().setPauseWork(false);
                        if (cPUserModelListAdapter != null) {
                            // Rows drawn during a fling may have skipped their avatars, so a
                            // redraw on idle lets them load.
                            cPUserModelListAdapter.notifyDataSetChanged();
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: //触摸滑动
                        ImageLoader.getInstance().setPauseWork(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING: //惯性滑动
                        ImageLoader.getInstance().setPauseWork(true);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageLoader.getInstance().onActivityPause();
    }

    @Override
    protected void onDestroy() {
        // Comparing with this keeps a newer instance's reference from being wiped when an older
        // one is destroyed.
        if (choosePeopleListUserModelActivity == this) {
            choosePeopleListUserModelActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageLoader.getInstance().onActivityResume();
        // The selection may have changed in SearchActivity or elsewhere, so button and lists are
        // rebuilt from the shared state every time the screen returns.
        updateCheckListData();
        // Undoes the hiding done when the search header was clicked.
        nav_TitleView.setVisibility(View.VISIBLE);
        registerIQListener();
    }

    /**
     * 更新选择的信息
     */
    private void updateCheckListData() {
        L.d(TAG, "更新所选数据");
        // Here the count comes from the map, while the handler uses the list; the two agree only
        // as long as every add and remove updates both.
        int dataSize = activityInstance.getCheckedUserModelMaps().size();
        L.d(TAG, "当前选择了: " + dataSize + " 个用户");
        if (dataSize > 0) {
            choose_people_bt_ok.setText(getResources().getString(R.string.public_ok) + "(" + dataSize + ")");
            choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg_hl2x);
            choose_people_bt_ok.setClickable(true);
        } else {
            choose_people_bt_ok.setText(getResources().getString(R.string.public_ok) + " ");
            choose_people_bt_ok.setBackgroundResource(R.drawable.rightbarbuttonbkg2x);
            choose_people_bt_ok.setClickable(false);
        }
        cPUserModelListAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
        cPUserModelListAdapter.notifyDataSetChanged();
        choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
        // Setting the adapter again makes the horizontal list rebuild its items from the new list.
        headIconHListView.setAdapter(choosePeopleCheckedAdapter);
    }


    /**
     * 填充UserModel数据
     */
    private void initGroupModelData() {
        userDB = new UserDB(this);
        publicGroupModel = (PublicGroupModel) getIntent().getSerializableExtra("publicGroupModel");
        groupModelType = (String) getIntent().getSerializableExtra("GroupType");
        L.d(TAG, "Type为: " + groupModelType);
        // publicGroupModel comes from the "publicGroupModel" extra; if it is missing this line
        // throws.
        nav_titleText.setText(publicGroupModel.getGroupName());
        // Users are fetched by this group's ID and put in a new list that backs the checkbox
        // adapter.
        userModels = userDB.getUsersAndSortList(3, publicGroupModel.getGroupID(), true,null);
        cPUserModelListAdapter = new ChoosePeopleListAdapter(this, userModels);
        cPUserModelListAdapter.setHandler(handler);
        // These IDs are shown by the adapter and are also refused by onItemClick, so those users
        // cannot be toggled.
        cPUserModelListAdapter.setNotCheckedUserModelIds(activityInstance.notCheckedUserIdsList);
        cPUserModelListAdapter.notifyDataSetChanged();
        choosePeopleCheckedAdapter = new ChoosePeopleHorizontalListViewAdapter(activityInstance.getCheckedUserModelMaps());
        choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
        headIconHListView.setAdapter(choosePeopleCheckedAdapter);
        userModelListView.setAdapter(cPUserModelListAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_left_btn:
                finish();
                break;
            case R.id.choose_people_bt_ok:
                // 点击完成按钮以后显示主界面
                activityInstance.resultSelectPeople();
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.search_view:
                // Hidden while SearchActivity is open; onResume shows it again.
                nav_TitleView.setVisibility(View.GONE);
                Intent intent = new Intent(this, SearchActivity.class);
                // 传递Key 显示为布局不同
                intent.putExtra("Key", "chooosepeoplepmusersactivity");
                // The group ID goes to SearchActivity along with the layout key.
                intent.putExtra("PublicGroupID", publicGroupModel.getGroupID());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 根据已选中的用户ID得到其Position
     */
    private int getRemoveUserModelPosition(String userId) {
        // Starts at -1 and is raised before each compare, so the first element is 0: for a list
        // [a, b, c] and c's ID it returns 2, and -1 when the ID is absent.
        int position = -1;
        for (UserModel userModel : activityInstance.getCheckedUserModelList()) {
            position++;
            if (userId.equals(userModel.getUserID())) {
                return position;
            }
        }
        return -1;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserModel userModel = (UserModel) userModelListView.getItemAtPosition(position);
        String userId = userModel.getUserID();
        // Users in notCheckedUserIdsList are ignored, and the tag check limits clicks to rows that
        // carry a ChooseHoldView holder.
        if (!activityInstance.notCheckedUserIdsList.contains(userModel.getUserID())
                && view.getTag() instanceof ChoosePeopleListAdapter.ChooseHoldView) {
            // 勾选用户
            checkedUserModel(view, userModel, userId, handler);
        }
    }

    /**
     * 勾选或者去掉勾选一个用户
     */
    private void checkedUserModel(View view, UserModel userModel, String userId, Handler handler) {
        // The direction (check or uncheck) is chosen from the row's checkbox state, not from the
        // shared map.
        ChoosePeopleListAdapter.ChooseHoldView chooseHoldView = (ChoosePeopleListAdapter.ChooseHoldView) view.getTag();
        if (!chooseHoldView.chooseUserCheckBoxWidget.isChecked()) {
            // 勾选
            if (!activityInstance.getCheckedUserModelMaps().containsKey(userId)
                    && !activityInstance.getCheckedUserModelList().contains(userModel)) {
                // 此种情况才是新增的用户
                activityInstance.getChooseAllFragment().addCheckedUserModel(userModel);
                chooseHoldView.chooseUserCheckBoxWidget.toggle();
                // 发消息
                Message addCheckUser = new Message();
                addCheckUser.what = UPDATE_BT_TEXT;
                handler.sendMessage(addCheckUser);
            }
        } else {
            // 去掉勾选
            if (activityInstance.getCheckedUserModelMaps().containsKey(userId)) {
                // 此种情况是这个用户已经被勾选 还能让你去掉前打勾 所以做一次判断
                chooseHoldView.chooseUserCheckBoxWidget.toggle();
                // 移除
                removeCheckedUserModel(userModel);
                // 发消息
                Message removeCheckUser = new Message();
                removeCheckUser.what = UPDATE_BT_TEXT;
                handler.sendMessage(removeCheckUser);
            }
        }
    }

    /**
     * 移除选中
     */
    private void removeCheckedUserModel(UserModel userModel) {
        // 在HashMap里删除该userModel
        activityInstance.getCheckedUserModelMaps().remove(userModel.getUserID());
        // 对集合数组也进行删除
        activityInstance.getCheckedUserModelList().remove(userModel);
        // 更新用户列表
        cPUserModelListAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
        cPUserModelListAdapter.notifyDataSetChanged();
        choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
        choosePeopleCheckedAdapter.notifyDataSetChanged();
        // The strip's adapter is set again so the horizontal list rebuilds without the removed
        // icon.
        headIconHListView.setAdapter(choosePeopleCheckedAdapter);
    }

    /**
     * Returns the most recently created instance of this screen, or null before the first
     * onCreate or after that instance is destroyed.
     */
    public static ChoosePeopleListUserModelActivity getActivityInstance() {
        return choosePeopleListUserModelActivity;
    }


    /**
     * Other code can post UPDATE_BT_TEXT through this handler to refresh the button, the strip and
     * the checkbox list from the shared selection.
     */
    public Handler getHandler() {
        return handler;
    }

}
