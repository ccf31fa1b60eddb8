/*
 * Shows every contact from the local user database in a pull-to-refresh list, with a letter index
 * and a header row that opens search and the organisation, public-group and mixed-group pickers,
 * and lets the user tick contacts. The selection lives in the hosting ChoosePeopleActivity as a
 * map keyed by user ID plus a list in pick order; both the main list adapter and the horizontal
 * "checked" adapter are pointed at them. Every add or remove edits the map and list, rebinds the
 * adapters, then posts UPDATE_BT_TEXT so the handler refreshes the OK button and both lists.
 * onCreateView must set context and activityInstance before initView, initUserData and
 * initCheckedAdapter run, and onResume rebinds the horizontal list and the main adapter.
 */
package com.obrobex.im.activity.control.choosepeople;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.view.ChoosePeopleHorizontalListView;
import com.obrobex.im.view.LZLetterView;
import com.obrobex.im.view.LZPullToRefreshListView;

import java.util.ArrayList;

import loadimage.ImageLoader;

/**
 * Acts as its own row-click, header-click and letter-index listener, so all three callbacks share
 * the fields set up in onCreateView.
 */
public class ChoosePeopleZAllFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, LZLetterView.OnTouchingLetterChangedListener  {
    /**
     * The activity hosting this fragment. It is reassigned in each onCreateView, and the
     * handler and listeners read it.
     */
    private ChoosePeopleActivity activityInstance;
    private static final String TAG = "ChoosePeopleZAllFragment";
    /**
     * The only message the handler acts on; any other what value falls to its default branch and
     * is ignored.
     */
    private static final int UPDATE_BT_TEXT = 1;
    public static final int ADD_USERMODEL = 10;
    public static final int REMOVE_USERMODEL = 11;

    private LinearLayout choosePeopleHeadView;
    private LinearLayout choosePeopleSearchView;
    private LinearLayout search;
    private RelativeLayout contact_main_separate;
    private TextView chooseNavText;
    private LinearLayout choose_people_by_org;
    private LinearLayout choose_people_by_publicgroup;
    private LinearLayout choose_people_by_mixgroup;
    private ImageView iv_choose_people_org;
    private ImageView iv_choose_people_publicgroup;
    private ImageView iv_choose_people_mixgroup;

    private ListView cPListview;//联系人--全部--listview
    private ChoosePeopleListAdapter choosePeopleListAdapter;
    private LZPullToRefreshListView pullToRefreshListView;

    /**右侧字母栏*/
    private LZLetterView lzLetterView;
    private TextView letterDialog;

    private View choosePeopleAllView;

    private UserDB userDB;
    /**
     * Starts as an empty list so that onDestroy's size check has a list to read even if
     * initUserData never replaced it.
     */
    private ArrayList<UserModel> allUsersList =  new ArrayList<UserModel>();

    private LZSharePreferenceUtil  spUtil;
    private Context context;

    //已选择框
    private ChoosePeopleHorizontalListView headIconHListView;
    private ChoosePeopleHorizontalListViewAdapter choosePeopleCheckedAdapter;
    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * fragment, so handleMessage and its view updates run there, after the sending method has
     * returned.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_BT_TEXT:
                    // With no selections the button shows the label plus a space, the plain
                    // background and cannot be clicked; with, say, 3 selections it shows the label
                    // followed by "(3)", the highlighted background and is clickable.
                    if (activityInstance.getCheckedUserModelMaps().size() <= 0) {
                        activityInstance.getOKButton().setText(
                                context.getResources().getString(R.string.public_ok) + " ");
                        activityInstance.getOKButton().setBackgroundResource(R.drawable.rightbarbuttonbkg2x);
                        activityInstance.getOKButton().setClickable(false);
                    } else {
                        activityInstance.getOKButton().setText(
                                context.getResources().getString(R.string.public_ok) + "("
                                        + activityInstance.getCheckedUserModelMaps().size() + ")");
                        activityInstance.getOKButton().setBackgroundResource(
                                R.drawable.rightbarbuttonbkg_hl2x);
                        activityInstance.getOKButton().setClickable(true);
                    }
                    // Redraws the main list so each row's checkbox matches the activity's checked
                    // map after the add or remove.
                    choosePeopleListAdapter.notifyDataSetChanged();
                    // 刷新添加人已选数据集
                    choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
                    choosePeopleCheckedAdapter.notifyDataSetChanged();
                    //添加完数据，刷新已选列表
                    headIconHListView.setAdapter(choosePeopleCheckedAdapter);
                    break;
                default:
                    break;
            }
        };
    };

    /*** 移除已选中用户 ***/
    private AdapterView.OnItemClickListener removeHorizontalUserModelListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            UserModel userModel = null;
            // The item comes from the horizontal list's adapter, which is backed by the activity's
            // checked list.
            userModel = (UserModel) headIconHListView.getItemAtPosition(position);
            // Acts only on a row carrying the checked-icon holder tag and only while that user ID
            // is still in the map, so a second tap on a row already being removed does nothing.
            if(view.getTag() instanceof ChoosePeopleHorizontalListViewAdapter.ChoosePeopleCheckedHoldView &&
                    activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())){
                removeCheckedUserModel(userModel);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is not kept across configuration changes, so onCreateView runs again with
        // the new activity and refreshes activityInstance, context and every view reference.
        setRetainInstance(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d(TAG, "被创建");
        spUtil = LZImApplication.getInstance().getSpUtil();
        context = this.getActivity();
        activityInstance = (ChoosePeopleActivity) this.getActivity();
        // Inflated with a null root, so the layout parameters on the XML root are not applied; the
        // fragment container sizes the view instead.
        choosePeopleAllView = inflater.inflate(R.layout.choose_people_all_fragment, null);
        initView();
        initUserData();
        initCheckedAdapter();
        return choosePeopleAllView;
    }


    /**
     * Hands the adapter the activity's IDs that may not be picked and its checked map, then sets
     * the adapter again so rows reflect any change to that map made while this fragment was
     * paused.
     */
    private void initFromIntentData() {
        choosePeopleListAdapter.setNotCheckedUserModelIds(activityInstance.notCheckedUserIdsList);
        choosePeopleListAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
        cPListview.setAdapter(choosePeopleListAdapter);
        choosePeopleListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d(TAG, "视图对用户可见");
        // The horizontal list belongs to the activity, so it is fetched again and the remove
        // listener reattached on each resume.
        headIconHListView = activityInstance.getCheckedListView();
        headIconHListView.setOnItemClickListener(removeHorizontalUserModelListener);
        initFromIntentData();
		// 存下当前的Activity名字
        String contextString = context.toString();
        spUtil.setCurrentActiviry(contextString.substring(
                contextString.lastIndexOf(".") + 1,
                contextString.indexOf("@")));
    }
    /**
     * Reads context and activityInstance, so it must run after onCreateView has set them.
     */
    public void initView() {

        //获取字母索引条控件
        lzLetterView = (LZLetterView) choosePeopleAllView.findViewById(R.id.lz_letterview);
        letterDialog = (TextView) choosePeopleAllView.findViewById(R.id.letter_dialog);
        lzLetterView.setTextView(letterDialog);

        // The header is a separate layout added to the list as its first row; its search box and
        // group entries are found inside it rather than in the fragment layout.
        choosePeopleHeadView = (LinearLayout) View.inflate(context, R.layout.choose_people_list_headview, null);
        choosePeopleSearchView = (LinearLayout) choosePeopleHeadView.findViewById(R.id.search_view);
        contact_main_separate = (RelativeLayout) choosePeopleHeadView.findViewById(R.id.contact_main_separate);
		search = (LinearLayout) choosePeopleSearchView.findViewById(R.id.search);
        chooseNavText = (TextView) choosePeopleHeadView.findViewById(R.id.tv_contact_group_title);

        choose_people_by_org = (LinearLayout) choosePeopleHeadView.findViewById(R.id.choose_people_by_org);
        choose_people_by_publicgroup = (LinearLayout) choosePeopleHeadView.findViewById(R.id.choose_people_by_publicgroup);
        choose_people_by_mixgroup = (LinearLayout) choosePeopleHeadView.findViewById(R.id.choose_people_by_mixgroup);

		pullToRefreshListView = (LZPullToRefreshListView) choosePeopleAllView.findViewById(R.id.choose_people_all_listview);//查找联系人--全部-listview控件
		// All item-click, scroll, header and selection calls go to the ListView wrapped by the
		// pull-to-refresh widget.
		cPListview = pullToRefreshListView.getRefreshableView();

        iv_choose_people_org = (ImageView) choose_people_by_org.findViewById(R.id.iv_choose_people_org);
        iv_choose_people_publicgroup = (ImageView) choose_people_by_publicgroup.findViewById(R.id.iv_choose_people_publicgroup);
        iv_choose_people_mixgroup = (ImageView) choose_people_by_mixgroup.findViewById(R.id.iv_choose_people_mixgroup);

        chooseNavText.setText(getResources().getString(R.string.contact_all_friends));

        // On older Android versions a header must be added before setAdapter; here it is added in
        // onCreateView and the adapter is first set in onResume.
        cPListview.addHeaderView(choosePeopleHeadView);

        headIconHListView = activityInstance.getCheckedListView();

		// The cast requires the search box's parent to be a LinearLayout; its left and right
		// margins come from dimension resources.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) search
				.getLayoutParams();
		params.setMargins((int) getResources().getDimension(
				R.dimen.lz_public_searchViewWidget_marginLeft), 0, (int) getResources().getDimension(
				R.dimen.lz_public_searchViewWidget_marginRight), 0);
		search.setLayoutParams(params);
        iv_choose_people_org.setPadding(0, 0, 10, 0);
        iv_choose_people_publicgroup.setPadding(0, 0, 10, 0);
        iv_choose_people_mixgroup.setPadding(0, 0, 10, 0);

        //设置移除已选用户监听
        headIconHListView.setOnItemClickListener(removeHorizontalUserModelListener);
        lzLetterView.setOnTouchingLetterChangedListener(this);
        contact_main_separate.setOnClickListener(this);
        choosePeopleSearchView.setOnClickListener(this);
        choose_people_by_org.setOnClickListener(this);
        choose_people_by_publicgroup.setOnClickListener(this);
        choose_people_by_mixgroup.setOnClickListener(this);

        // Image loading is paused only during a fling and resumed on touch scroll and idle; at
        // idle the list is redrawn so rows bound while loading was paused get their images.
        cPListview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        ImageLoader.getInstance().setPauseWork(false);
                        if (choosePeopleListAdapter != null) {
                            choosePeopleListAdapter.notifyDataSetChanged();
                        }
                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        ImageLoader.getInstance().setPauseWork(false);
                        break;
                    // 正在滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        ImageLoader.getInstance().setPauseWork(true);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

    }

    /**
     * Builds the main adapter over the sorted users from UserDB and gives it this fragment's
     * handler and the activity's checked map; rows become clickable through this fragment's
     * onItemClick.
     */
    private void initUserData() {
        userDB = new UserDB(context);
        allUsersList = userDB.getUsersAndSortList(1, null, true, null);
        choosePeopleListAdapter = new ChoosePeopleListAdapter(context, allUsersList);
        choosePeopleListAdapter.setHandler(handler);
        choosePeopleListAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
        cPListview.setOnItemClickListener(this);
    }

    /**
     * Sets the OK button to its disabled state only when nothing is already selected; if the
     * activity already holds selections, the button is left as it is until the next
     * UPDATE_BT_TEXT.
     */
    private void initCheckedAdapter(){
        choosePeopleCheckedAdapter = new ChoosePeopleHorizontalListViewAdapter(activityInstance.getCheckedUserModelMaps());
        choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
        headIconHListView.setAdapter(choosePeopleCheckedAdapter);

        if (choosePeopleCheckedAdapter.getCount() <= 0) {
            activityInstance.getOKButton().setText(
                    context.getResources().getString(R.string.public_ok) + " ");
            activityInstance.getOKButton().setBackgroundResource(R.drawable.rightbarbuttonbkg2x);
            activityInstance.getOKButton().setClickable(false);
        }
    }

    /**添加已选中用户*/
    public void addCheckedUserModel(UserModel userModel){

        //选人方法
        //将人员信息放入集合
        activityInstance.getCheckedUserModelMaps().put(userModel.getUserID(), userModel);
        // The map is updated first and the user appended to the list, so the list keeps pick
        // order. A repeated ID would replace the map entry but add a second list entry;
        // checkedUserModel checks the map first to prevent that.
        choosePeopleListAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
        choosePeopleCheckedAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());

        activityInstance.getCheckedUserModelList().add(userModel);
        //添加完数据，刷新已选列表
        choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
        activityInstance.getCheckedListView().setAdapter(choosePeopleCheckedAdapter);

        // Queued rather than run inline, so the button text and list refresh happen after this
        // call and any caller code finish.
        Message addCheckUser = new Message();
        addCheckUser.what = UPDATE_BT_TEXT;
        handler.sendMessage(addCheckUser);
    }

    /*** 移除已选中用户 ***/
    public void removeCheckedUserModel(UserModel userModel){
        activityInstance.getCheckedUserModelMaps().remove(userModel.getUserID());
        choosePeopleListAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
        // The helper returns an int, so remove(int) removes by index; if the user is in the map
        // but not in the list it returns -1 and remove throws IndexOutOfBoundsException, so map
        // and list must stay in step.
        activityInstance.getCheckedUserModelList().remove(findCheckedPositionByUserId(userModel.getUserID()));
        choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
        choosePeopleCheckedAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
        headIconHListView.setAdapter(choosePeopleCheckedAdapter);
        headIconHListView.setAdapter(choosePeopleCheckedAdapter);
        Message removeCheckUser = new Message();
        removeCheckUser.what = UPDATE_BT_TEXT;
        handler.sendMessage(removeCheckUser);
    }

    /*** 移除制定位置的已选中用户 ***/
    public void removeCheckedUserModelByPosition(UserModel userModel,final int position){
        activityInstance.getCheckedUserModelMaps().remove(userModel.getUserID());
        choosePeopleListAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
        activityInstance.getCheckedUserModelList().remove(position);
        choosePeopleCheckedAdapter.setCheckedUserModelList(activityInstance.getCheckedUserModelList());
        choosePeopleCheckedAdapter.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
        headIconHListView.setAdapter(choosePeopleCheckedAdapter);

        cPListview.setAdapter(choosePeopleListAdapter);
        headIconHListView.setAdapter(choosePeopleCheckedAdapter);
        Message removeCheckUser = new Message();
        removeCheckUser.what = UPDATE_BT_TEXT;
        handler.sendMessage(removeCheckUser);
    }

    /*** 根据userId查找已选UserModel的位置 ***/
    private int findCheckedPositionByUserId(String userId){
        // Linear scan returning the first match; for checked users [A, B, C], "B" gives 1 and an
        // absent ID gives -1.
        int i=0;
        for(UserModel userModel : activityInstance.getCheckedUserModelList()){
            if(userId.equals(userModel.getUserID())){
                //找到该人所在位置
                return i;
            }
            i++;
        }
        return -1;
    }

    public ChoosePeopleListAdapter getChooseListAdapter() {
        return choosePeopleListAdapter;
    }

    @Override
    public void onPause() {
        System.gc();
        super.onPause();
    }

    @Override
    public void onDestroy(){
        // Empties the user list loaded in initUserData when the fragment is destroyed.
        if(allUsersList.size() > 0){
            allUsersList.clear();
        }
        System.gc();
        super.onDestroy();
        L.d(TAG, "碎片被回收");
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        L.d(TAG, "视图被回收");
    }
    @Override

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on the header row's own ID does nothing; other rows are looked up through the
        // ListView, which counts header rows, and the header was added without a data object, so
        // its position yields null and is skipped.
        switch(view.getId()) {
            case R.id.contact_main_separate:
                break;
            default:
                UserModel userModel = (UserModel) cPListview.getItemAtPosition(position);
                if (userModel == null) {
                    break;
                }
                //如果此人属性不允许被选中，直接略过
                if (activityInstance.notCheckedUserIdsList.contains(userModel.getUserID())) {
                    break;
                }
                checkedUserModel(view, userModel);
                break;
        }
    }

    /**
     * Decides from the row's checkbox state before the tap: unchecked adds the user, checked
     * removes it, each guarded by the map so a user is never added twice or removed when absent.
     * Rows whose tag is not the list holder are ignored.
     */
    private void checkedUserModel(View view, UserModel userModel) {
        if(view.getTag() instanceof ChoosePeopleListAdapter.ChooseHoldView){
            ChoosePeopleListAdapter.ChooseHoldView chooseHoldView = (ChoosePeopleListAdapter.ChooseHoldView) view.getTag();
            if(!chooseHoldView.chooseUserCheckBoxWidget.isChecked()) {
                if (!activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())) {
                    addCheckedUserModel(userModel);
                }
            }else{
                if(activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())){
                    removeCheckedUserModel(userModel);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Search first asks the activity to change its title view, then opens SearchActivity with
        // a "Key" extra; the three group entries each open their own picker activity.
        switch (v.getId()) {
            case R.id.search_view:
                activityInstance.setTitleViewVisibility();
                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtra("Key", "chooosepeoplecontactactivity");
                startActivity(intent);
                break;
            case R.id.choose_people_by_org:
                Intent choosePeopleByOrgIntent=new Intent(context, ChoosePeopleByOrgActivity.class);
                startActivity(choosePeopleByOrgIntent);
                System.gc();
                break;
            case R.id.choose_people_by_publicgroup:
                Intent choosePeopleByPublicGroupIntent=new Intent(context,ChoosePeopleByPublicGroupActivity.class );
                startActivity(choosePeopleByPublicGroupIntent);
                System.gc();
                break;
            case R.id.choose_people_by_mixgroup:
                Intent choosePeopleByMixGroupIntent=new Intent(context,ChoosePeopleByMixGroupActivity.class );
                startActivity(choosePeopleByMixGroupIntent);
                System.gc();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // 禁用异步加载图片
        ImageLoader.getInstance().setPauseWork(true);
        // Only the first character is used. At -1 no section starts with that letter, and the
        // list does not move.
        int position = choosePeopleListAdapter.getPositionForSection(s.charAt(0));
        // Adapter positions exclude header rows, so the header count is added; a section starting
        // at adapter position 5 with one header scrolls the list to row 6.
        if (position != -1) {
            cPListview.setSelection(position + cPListview.getHeaderViewsCount());
        }
        // 恢复异步加载图片
        ImageLoader.getInstance().setPauseWork(false);
    }
}
