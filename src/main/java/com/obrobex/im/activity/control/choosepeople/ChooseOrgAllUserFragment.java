/*
 * Shows the organisation's full user list inside ChoosePeopleByOrgActivity, with a search header,
 * a letter sidebar and checkboxes for picking people. The list lives in the shared
 * LZImApplication.orgAllUserList. When that list is empty, a background thread loads it from
 * UserDB and posts it to this fragment's handler, which stores it back in the shared field and
 * binds the adapter. Checked state belongs to ChoosePeopleActivity: its checked map and checked
 * list feed both this list's adapter and the horizontal strip adapter. After each change a
 * UPDATE_BT_TEXT message goes to the org activity's handler. onCreateView must run
 * initOrgAllUsersData before initOrgAllUserView, because the first creates the list and search
 * header that the second wires up.
 */
package com.obrobex.im.activity.control.choosepeople;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.view.LZLetterView;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.util.ArrayList;

import loadimage.ImageLoader;

/**
 * <p/>
 * 组织机构中的按组织视图中的全部用户视图
 */
public class ChooseOrgAllUserFragment extends Fragment implements AdapterView.OnItemClickListener,
        LZLetterView.OnTouchingLetterChangedListener, View.OnTouchListener {
    private Context context;
    private View orgAllUserView;
    private static final String TAG = "ChooseOrgAllUserFragment";
    /**
     * Sent to the org activity's handler, not this fragment's own handler.
     */
    private static final int UPDATE_BT_TEXT = 1;
    /**
     * chooseOrgActivityInstance is static, so every instance of this fragment shares it.
     */
    private ChoosePeopleActivity activityInstance;
    private static ChoosePeopleByOrgActivity chooseOrgActivityInstance;
    private ChoosePeopleHorizontalListViewAdapter choosePeopleCheckedAdapter;
    private ChoosePeopleListAdapter choosePeopleListAdapter;
    private LZSharePreferenceUtil spUtil;
    private TextView dialog;
    private ListView userModelListView;
    private LZPullToRefreshListView pullToRefreshListView;
    private LinearLayout searchView;
    private LinearLayout search;

    private LZLetterView lzLetterView;
    /**
     * Codes the background loader posts to this fragment's handler.
     */
    private static final int GET_ORG_USERMODEL_IS_FINISH = 10;
    private static final int GET_ORG_USERMODEL_IS_ERROR = 11;
    private final int REMOVE_SYSTEM_GC_RUNTASK = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        activityInstance = ChoosePeopleActivity.getActivityInstance();
        // The host must be a ChoosePeopleByOrgActivity, otherwise this cast throws.
        chooseOrgActivityInstance = (ChoosePeopleByOrgActivity) context;
        spUtil = LZImApplication.getInstance().getSpUtil();
        // The shared list is read under orgAllUserListLock while the adapter is built.
        synchronized (LZImApplication.orgAllUserListLock) {
            choosePeopleListAdapter = new ChoosePeopleListAdapter(context, LZImApplication.orgAllUserList);
        }
        // The list adapter reports through the activity's handler.
        choosePeopleListAdapter.setHandler(chooseOrgActivityInstance.getHandler());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d(TAG, "组织机构全部视图被创建");
        orgAllUserView = inflater.inflate(R.layout.choose_people_org_alluser_fragment, null);
        // The list view and search header must exist before they are wired, and the adapter is
        // bound last by initFromIntentData.
        initOrgAllUsersData(context);
        initOrgAllUserView(orgAllUserView);
        initFromIntentData();
        return orgAllUserView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the checked strip to this fragment, so the strip shows choices made on other
        // screens.
        updateCheckListData();
        String contextString = context.toString();
        // Stores the simple class name of the host: "a.b.ChoosePeopleByOrgActivity@41c2d8" gives
        // "ChoosePeopleByOrgActivity", the text between the last '.' and the '@'.
        spUtil.setCurrentActiviry(contextString.substring(contextString.lastIndexOf(".") + 1, contextString.indexOf("@")));
        L.d(TAG, "CurrentFragment为: " + spUtil.getCurrentActiviry());
    }

    private void updateCheckListData() {
        // A new strip adapter is made on every resume and attached to the activity's shared strip,
        // together with this fragment's remove listener.
        choosePeopleCheckedAdapter = new ChoosePeopleHorizontalListViewAdapter();
        choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
        activityInstance.getCheckedListView().setAdapter(choosePeopleCheckedAdapter);
        activityInstance.getCheckedListView().setOnItemClickListener(removeHorizontalUserModelListener);
        Message message = new Message();
        message.what = UPDATE_BT_TEXT;
        // The activity instance is looked up again before sending, instead of relying on the
        // static field.
        chooseOrgActivityInstance = ChoosePeopleByOrgActivity.getActivityInstance();
        chooseOrgActivityInstance.getHandler().sendMessage(message);
    }

    /**
     * Explain：初始化组织机构联系人视图
     * Annotation：
     */
    private void initOrgAllUserView(View orgAllUserView) {
        // Touching the sidebar shows the current letter in the dialog TextView.
        lzLetterView = (LZLetterView) orgAllUserView.findViewById(R.id.right_letter);
        dialog = (TextView) orgAllUserView.findViewById(R.id.dialog);
        lzLetterView.setTextView(dialog);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoosePeopleByOrgActivity organizationActivityInstance = (ChoosePeopleByOrgActivity) getActivity();
                // The org activity's title view is changed before the search screen opens; the Key
                // extra tells SearchActivity which screen started it.
                organizationActivityInstance.setTitleViewVisibility();
                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtra("Key", "chooosepeopleorgactivity");
                startActivity(intent);
            }
        });
        lzLetterView.setOnTouchingLetterChangedListener(this);
        userModelListView.setOnItemClickListener(this);
        // Replaces the touch listener set in initOrgAllUsersData; both return false.
        userModelListView.setOnTouchListener(this);
        L.d(TAG, "执行控件初始化");
    }

    /**
     * Explain：获取当前用户组织架构用户列表
     * Annotation：
     * @param：context
     */
    private void initOrgAllUsersData(Context context) {
        pullToRefreshListView = (LZPullToRefreshListView) orgAllUserView.findViewById(R.id.choose_people_org_alluser_listview);
        userModelListView = pullToRefreshListView.getRefreshableView();
        searchView = (LinearLayout) View.inflate(context, R.layout.search_view_layout, null);
        search = (LinearLayout) searchView.findViewById(R.id.search);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) search.getLayoutParams();
        params.setMargins((int) getResources().getDimension(R.dimen.lz_public_searchViewWidget_marginLeft),
                0, (int) getResources().getDimension(R.dimen.lz_public_searchViewWidget_marginRight), 0);
        search.setLayoutParams(params);
        // The search header takes list position 0, so user rows start at 1 and letter jumps add
        // getHeaderViewsCount.
        userModelListView.addHeaderView(searchView);

        // An empty shared list triggers a load from the database; otherwise the list already in
        // memory is bound directly.
        if (LZImApplication.getInstance().orgAllUserList.size() == 0) {
            new Thread() {
                public void run() {
                    try {
                        // Loads the newly sorted list here. The shared field is replaced on the
                        // main thread when the message is handled.
                        Message msg = new Message();
                        // The database query runs off the main thread; the result reaches the
                        // handler as msg.obj.
                        msg.obj = new UserDB(context).getUsersAndSortList(2, null, true, null);
                        msg.what = GET_ORG_USERMODEL_IS_FINISH;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.what = GET_ORG_USERMODEL_IS_ERROR;
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            choosePeopleListAdapter.setChoosePeopleList(LZImApplication.getInstance().orgAllUserList);
            userModelListView.setAdapter(choosePeopleListAdapter);
            choosePeopleListAdapter.notifyDataSetChanged();
            // Pauses image loading while the list flings (see the listener class).
            userModelListView.setOnScrollListener(new ChooseOrgUserListViewOnScrollListener());
            userModelListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves touch handling to the list itself.
                    return false;
                }
            });
        }
    }

    /**
     * Image loading is paused only during a fling and resumed on touch scroll or idle. On idle the
     * adapter is also notified, so visible rows are rebound and load their images.
     */
    private class ChooseOrgUserListViewOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_TOUCH_SCROLL:
                    ImageLoader.getInstance().setPauseWork(false);
                    break;
                case SCROLL_STATE_IDLE:
                    ImageLoader.getInstance().setPauseWork(false);
                    if (choosePeopleListAdapter != null) {
                        choosePeopleListAdapter.notifyDataSetChanged();
                    }
                    break;
                case SCROLL_STATE_FLING:
                    ImageLoader.getInstance().setPauseWork(true);
                    break;
                default:
                    break;

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    private void initFromIntentData() {
        // Users in notCheckedUserIdsList cannot be picked (see onItemClick). The checked map lets
        // rows show their current state.
        choosePeopleListAdapter.setNotCheckedUserModelIds(activityInstance.notCheckedUserIdsList);
        choosePeopleListAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
        // The adapter is bound here even while the background load is still running; the handler
        // binds it again once data arrives.
        userModelListView.setAdapter(choosePeopleListAdapter);
        choosePeopleListAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws the rows and then sets the adapter again.
     */
    public void Refresh() {
        choosePeopleListAdapter.notifyDataSetChanged();
        userModelListView.setAdapter(choosePeopleListAdapter);
    }

    /**
     * Results of the background load arrive here on the main thread. An error leaves the current
     * list in place.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_ORG_USERMODEL_IS_FINISH: {
                    // Replaces the shared list for every user of the field. The unchecked cast
                    // expects UserDB to return an ArrayList<UserModel>.
                    LZImApplication.getInstance().orgAllUserList = (ArrayList<UserModel>) msg.obj;
                    choosePeopleListAdapter.setChoosePeopleList(LZImApplication.getInstance().orgAllUserList);
                    userModelListView.setAdapter(choosePeopleListAdapter);
                    choosePeopleListAdapter.notifyDataSetChanged();
                    userModelListView.setOnScrollListener(new ChooseOrgUserListViewOnScrollListener());
                    userModelListView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });
                }
                break;
                case GET_ORG_USERMODEL_IS_ERROR: {
                    L.d(TAG, "组织机构用户列表加载失败");
                }
                break;
                default:
                    break;
            }
        }
    };
    /**
     * Tapping a user in the checked strip removes them, but only when the tapped view is a strip
     * row and the user is still in the checked map.
     */
    private AdapterView.OnItemClickListener removeHorizontalUserModelListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserModel userModel = (UserModel) activityInstance.getCheckedListView().getItemAtPosition(position);
            if (view.getTag() instanceof ChoosePeopleHorizontalListViewAdapter.ChoosePeopleCheckedHoldView) {
                if (activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())) {
                    removeCheckedUserModel(userModel);
                    Message message = new Message();
                    message.what = UPDATE_BT_TEXT;
                    chooseOrgActivityInstance = ChoosePeopleByOrgActivity.getActivityInstance();
                    chooseOrgActivityInstance.getHandler().sendMessage(message);
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserModel userModel = (UserModel) userModelListView.getItemAtPosition(position);
        // Users whose ids are in notCheckedUserIdsList ignore taps.
        if (!activityInstance.notCheckedUserIdsList.contains(userModel.getUserID())) {
            checkedUserModel(view, userModel);
        }
    }

    private void checkedUserModel(View view, UserModel userModel) {
        // Only rows holding a ChooseHoldView tag react. The checkbox is toggled first, then the
        // shared state is brought into line with it.
        if (view.getTag() instanceof ChoosePeopleListAdapter.ChooseHoldView) {
            ChoosePeopleListAdapter.ChooseHoldView chooseHoldView = (ChoosePeopleListAdapter.ChooseHoldView) view.getTag();
            if (!chooseHoldView.chooseUserCheckBoxWidget.isChecked()) {
                chooseHoldView.chooseUserCheckBoxWidget.toggle();
                if (!activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())) {
                    // Additions go through the activity's ChooseAll fragment, which owns adding to
                    // the shared checked state.
                    activityInstance.getChooseAllFragment().addCheckedUserModel(userModel);
                    Message message = new Message();
                    message.what = UPDATE_BT_TEXT;
                    chooseOrgActivityInstance.getHandler().sendMessage(message);
                }
            } else {
                chooseHoldView.chooseUserCheckBoxWidget.toggle();
                if (activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())) {
                    removeCheckedUserModel(userModel);
                    Message message = new Message();
                    message.what = UPDATE_BT_TEXT;
                    chooseOrgActivityInstance.getHandler().sendMessage(message);
                }
            }
        }
    }

    private void removeCheckedUserModel(UserModel userModel) {
        // Removes the user from the checked map and from the checked list, and then refreshes both
        // adapters. The list removal uses the int index overload.
        activityInstance.getCheckedUserModelMaps().remove(userModel.getUserID());
        choosePeopleListAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
        activityInstance.getCheckedUserModelList().remove(findCheckedPositionByUserId(userModel.getUserID()));
        choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
        choosePeopleCheckedAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
        choosePeopleCheckedAdapter.notifyDataSetChanged();
    }

    public ChoosePeopleListAdapter getChoosePeopleListAdapter() {
        return choosePeopleListAdapter;
    }

    /**
     * Returns the user's index in the checked list, or -1 if absent: for [A, B, C] and B's id, the
     * counter goes 0 for A and 1 for B, so 1 is returned.
     */
    private int findCheckedPositionByUserId(String userId) {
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
    public void onDestroy() {
        super.onDestroy();
        // Drops pending messages so the handler does not touch this fragment's views after
        // destroy.
        handler.removeMessages(GET_ORG_USERMODEL_IS_FINISH);
        handler.removeMessages(GET_ORG_USERMODEL_IS_ERROR);
        handler.removeMessages(UPDATE_BT_TEXT);
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // Image loading is paused while the list jumps to a letter and resumed afterwards.
        ImageLoader.getInstance().setPauseWork(true);
        int position = choosePeopleListAdapter.getPositionForSection(s.charAt(0));
        if (position != -1) {
            // -1 means no user starts with that letter. Adapter positions leave out the search
            // header, so section position 5 becomes list selection 6.
            userModelListView.setSelection(position + userModelListView.getHeaderViewsCount());
        }
        ImageLoader.getInstance().setPauseWork(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the list scroll and handle clicks as usual.
        return false;
    }
}
