/*
 * Provides one search screen that many list screens share; the "Key" extra picks the mode, and
 * with it the adapter, the query and what a tap does. onCreate builds the views, then onResume
 * reads the extras, binds the one adapter for that mode and registers a server listener. Each edit
 * of the search box runs a local database LIKE query for that mode and hands the result list to
 * the adapter, except task/remind mode, which sends a paged server request whose reply reaches
 * handler and then reads TaskDB. Taps either open a chat or contact screen, or return a result to
 * the caller and finish.
 */
package com.obrobex.im.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.contact.ChatUserContactInfoActivity;
import com.obrobex.im.activity.contact.add.ContactAddToPublicGroupModelActivity;
import com.obrobex.im.activity.contact.chat.ChatActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleByOrgActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleListAdapter;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleListAdapter.ChooseHoldView;
import com.obrobex.im.activity.control.choosepeople.ChoosePeopleListUserModelActivity;
import com.obrobex.im.activity.control.choosepeople.ChoosePublicGroupListAdapter;
import com.obrobex.im.activity.message.MessageTaskRemindListActivity;
import com.obrobex.im.activity.oa.OAWebViewActivity;
import com.obrobex.im.adapter.AddPublicGroupModelAdapter;
import com.obrobex.im.adapter.AddPublicGroupModelAdapter.AllPublicGroupItemView;
import com.obrobex.im.adapter.ContactAllAdapter;
import com.obrobex.im.adapter.MessageListAdapter;
import com.obrobex.im.adapter.MessageListAdapter.CustomOnItemClickListenerdForMessageItem;
import com.obrobex.im.adapter.MessageTaskAdapter;
import com.obrobex.im.adapter.MessageTaskAdapter.CustomOnItemClickListenerdForMessageTask;
import com.obrobex.im.adapter.MixGroupListAdapter;
import com.obrobex.im.adapter.OrgUsersListAdapter;
import com.obrobex.im.adapter.PublicGroupDelUserAdapter;
import com.obrobex.im.adapter.PublicGroupDelUserAdapter.DelGroupMemberListener;
import com.obrobex.im.adapter.PublicGroupListAdapter;
import com.obrobex.im.adapter.PublicUserListAdapter;
import com.obrobex.im.bean.AllPublicGroupModel;
import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.TaskModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.AllPublicGroupDB;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.TaskDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.interfaces.IIQForPublicGroupAbstract;
import com.obrobex.im.interfaces.IIQForTaskAbatract;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;
import com.obrobex.im.view.refresh.PullToRefreshBase.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import loadimage.ImageLoader;

/**
 * Acts as its own click, touch and list-item listener, so onClick, onTouch and onItemClick must
 * each check searchType or the view ID to decide what to do.
 */
public class SearchActivity extends Activity implements OnClickListener, OnTouchListener, OnItemClickListener {
    private static final String TAG = "SearchActivity";
    
    /**
     * Message code posted by the listener from initDelUserListener once the server confirms a
     * member was removed; handler then re-runs the member query so the removed user drops out of
     * the results.
     */
    private static final int DELUSER_GET_PUBLIC_GROUP_MODEL = 1;
    
    /** 这个数字用于处理任务查询消息 */
    private static final int HANDLE_SEARCH_MESSAGE_RECEIVE_DATA = 2;
    
    /** 当前的搜索条件 */
    private String currentSearchCondition = "";
    /** 查询结果为空时的背景 */
    private LinearLayout searchView;
    /** 标题栏中输入框模块 */
    private EditText et_search_keyword;
    /** Cancel按钮 */
    private Button bt_cancel_search;
    /** 查询类型 */
    private String searchType;
    /**
     * onResume reads this without a null check, so the launching intent must carry extras, and at
     * least the "Key" string; initView reads "Key" as well.
     */
    private Bundle mIntentBundle;
    /**
     * Inner ListView of pullToRefreshListView, taken in initView. Every mode's adapter is attached
     * here, and its visibility switches with no_result.
     */
    private ListView search_result_list;
    /**
     * Its text also acts as a state flag: setListViewVisible empties it when the search box is
     * cleared, which makes a tap on it close the screen (see onClick), and fills it with the
     * empty-result message while a query is active.
     */
    private TextView no_result;
    /** 设置群管理员的时候：群管理员的集合IDs */
    private ArrayList<String> groupAdminIds = new ArrayList<String>();
    /** 指定是哪个群组删除 */
    private String publicGroupID;
    /**
     * Passed as it stands to PublicGroupDelUserAdapter in the delete-member mode.
     */
    private String publicGroupCreater;
    /** 删除群成员是否成功 */
    private boolean isDelPublicGroupUser = false;
    /** 传递进来的用于联系人选择的ActivityInstance：目前有三个入口 */
    private ChoosePeopleActivity activityInstance;

    
    /** 标识任务类型 0：任务 1：提醒 */
    private String task_Type;
    /** 每页任务的个数 */
    private int everyPageTaskCount;

    /**
     * Taken from the application context in initView; the focus and Enter-key listeners use it to
     * show or hide the soft keyboard.
     */
    private InputMethodManager inputMethodManager;
   
    /**
     * Only the adapter that matches searchType is created in onResume; the rest stay null, so any
     * code that touches an adapter has to sit behind the same searchType check.
     */
    private PublicUserListAdapter adapterForPubliGroupListActivity;
	/**
	 * Wrapper view that supplies pull-up paging; paging is switched on only in task/remind mode.
	 */
	private LZPullToRefreshListView pullToRefreshListView;
    private ChoosePeopleListAdapter adapterForChoosePeopleListActivity;
	private ChoosePublicGroupListAdapter adapterForChoosePeoplePublicGroupActivity;
	private ContactAllAdapter adapterForContactActivity;
    private MessageListAdapter adapterForMessageActivity;
    private MessageTaskAdapter adapterForMessageTaskRemindActivity;
    private OrgUsersListAdapter adapterForOrgActivity;
    private PublicGroupListAdapter adapterForPublicGroupActivity;
    private AddPublicGroupModelAdapter adapterForContactAddToPublicGroupModelActivity;
    private MixGroupListAdapter adapterForMixGroupActivity;
    private PublicGroupDelUserAdapter adapterForPublicGroupDelUserActivity;
    /**
     * The text watcher replaces this and the lists below with fresh lists from the database on
     * each edit, then passes the new reference to the adapter through its setter, so the field and
     * the adapter's data stay in step only through those setter calls.
     */
    private ArrayList < ChatRecentModel > chatRecentModelsList = new ArrayList< ChatRecentModel >();
    private ArrayList < UserModel > resultUsersList = new ArrayList< UserModel >();
    
    /**
     * Shared by the public-group, mixed-group and choose-group modes, because each of them shows
     * PublicGroupModel rows.
     */
    private LinkedList < PublicGroupModel > publicGroupModels = new LinkedList < PublicGroupModel > ();
    /**
     * Filled only in the add-to-public-group mode from AllPublicGroupDB.
     */
    private LinkedList<AllPublicGroupModel> allPublicGroupModels = new LinkedList<AllPublicGroupModel>();
    /**
     * Rows for task/remind mode; receiveTaskRemindInfo replaces it on each server reply.
     */
    private LinkedList<TaskModel> taskModels = new LinkedList<TaskModel>();

    /** 当前用户的ID */
    private String currentUserID;
    /** 传入的群组标识，交给群成员列表的Adapter使用 */
    private String group_Key;
    
    /**
     * Created on the main thread as a field, so listener callbacks that post to it end up running
     * their list and view updates on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            // Two message kinds arrive: a confirmed member delete, and a task/remind page reply
            // from registerIQListener.
            super.handleMessage(msg);
            switch (msg.what) {
                case DELUSER_GET_PUBLIC_GROUP_MODEL :
                    L.d(TAG,"主动删除群成员");
                    // Refreshes the rows first; the re-query below then passes the new list in
                    // through setPublicGroupUsers.
                    adapterForPublicGroupDelUserActivity.notifyDataSetChanged();
                    // 构造查询语句
                    String condition = "%" + currentSearchCondition.replace("'", "''") + "%";
                    // Unlike the text watcher, which matches queryfield, this re-query matches
                    // four name and spelling columns. Example: a search of "o'k" becomes the
                    // pattern "%o''k%" and is used for all four columns.
                    condition = String.format(" and ( loginname like '%s' or username_ext like '%s' or simplespell like '%s' or fullspell like '%s') "
                    		, condition, condition, condition, condition);
                    // 获取被删除之后的人员列表
                    resultUsersList = new UserDB(SearchActivity.this).getUsersAndSortList(3, publicGroupID, true, condition);
                    // An empty list after the delete switches the screen to its no-result state; a
                    // non-empty list leaves visibility as it was.
                    if (resultUsersList.size() <= 0) {
                    	search_result_list.setVisibility(View.GONE);
                    	no_result.setVisibility(View.VISIBLE);
                        searchView.setBackgroundColor(Color.WHITE);
                    }
                    // Group scope 3 with publicGroupID is the same scope the text watcher uses for
                    // this mode, so the list keeps its filter after the delete.
                    adapterForPublicGroupDelUserActivity.setPublicGroupUsers(resultUsersList);
                    break;
                case HANDLE_SEARCH_MESSAGE_RECEIVE_DATA:
                	// The loadfinish flag travels in the message's data bundle rather than in obj.
                	receiveTaskRemindInfo(msg);
                	break;
            }
        }
    };

    // 第一步：设置布局
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs once per instance, before the first onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_search_dialog);
        // Registers this screen with ExitAppliation; recycleMemory removes it again in onDestroy.
        ExitAppliation.getInstance().addActivity(this);
        // Must run before onResume, because onResume attaches adapters to search_result_list and
        // needs currentUserID, and both are set here.
        initView();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        // Paired with onActivityPause in onPause.
        ImageLoader.getInstance().onActivityResume();
        // 获取传递进来的类型标识
        mIntentBundle = getIntent().getExtras();
        // Mode selector; later code calls equals on it directly, so a missing "Key" extra fails
        // here.
        searchType = mIntentBundle.getString("Key");
        publicGroupID = mIntentBundle.getString("PublicGroupID");
        publicGroupCreater = mIntentBundle.getString("PublicGroupCreater");
        // Replaces the field's initial empty list with the caller's admin ID list; the set-admin
        // tap path adds to this list and returns it.
        groupAdminIds = mIntentBundle.getStringArrayList("adminIds");
        group_Key = mIntentBundle.getString("group_Key");
        task_Type = mIntentBundle.getString("taskType");

        // Each branch binds one adapter to the current list field for its mode. Because onResume
        // runs again whenever the screen returns to the front, the adapter is rebuilt each time
        // around whichever list the field holds at that moment.
        if (searchType.equals("messageactivity")) {
            adapterForMessageActivity = new MessageListAdapter(getApplicationContext(), chatRecentModelsList);
            search_result_list.setAdapter(adapterForMessageActivity);
          //消息列表的事件处理
            adapterForMessageActivity.setCustomOnItemClickListenerdForMsgItem(new SearchCustomMsgItemClickListener());
        }
        else if (searchType.equals("contactactivity")) {
            adapterForContactActivity = new ContactAllAdapter(getApplicationContext(), resultUsersList);
            search_result_list.setAdapter(adapterForContactActivity);
        }
        else if (searchType.equals("orgactivity")) {
            adapterForOrgActivity = new OrgUsersListAdapter(this, resultUsersList);
            search_result_list.setAdapter(adapterForOrgActivity);
        } else if (searchType.equals("publicgroupactivity")) {
            adapterForPublicGroupActivity = new PublicGroupListAdapter(this, publicGroupModels);
            search_result_list.setAdapter(adapterForPublicGroupActivity);
        } else if (searchType.equals("mixgroupactivity")) {
            adapterForMixGroupActivity = new MixGroupListAdapter(publicGroupModels);
            search_result_list.setAdapter(adapterForMixGroupActivity);
        } else if (searchType.equals("publicgroupuseractivity") 
        			|| searchType.equals("publicgroupsetadminactivity") 
        			|| searchType.equals("mixgroupuseractivity")) {
            // currentUserID is already set here, since initView ran in onCreate.
            adapterForPubliGroupListActivity = new PublicUserListAdapter(this, resultUsersList, currentUserID, group_Key, search_result_list);//用于公共群与混合群成员展示
            //设置Adapter
            search_result_list.setAdapter(adapterForPubliGroupListActivity);
        } 
        else if (searchType.equals("publicgroupdeluseractivity")) { //删除公共群成员
        	// Registered before the adapter is created, so a delete confirmation can reach handler
        	// whenever the adapter's delete action fires.
        	initDelUserListener();
            adapterForPublicGroupDelUserActivity = new PublicGroupDelUserAdapter(this, resultUsersList, publicGroupID, publicGroupCreater);
            search_result_list.setAdapter(adapterForPublicGroupDelUserActivity);
            // Delete taps from a row go to DelGroupMember, which only sends the request; the list
            // is not changed until the confirmation arrives.
            adapterForPublicGroupDelUserActivity.setDelGroupMemberListener(new DelGroupMember());
        } else if(searchType.equals("contactaddtopublicgroupactivity")) {
        	adapterForContactAddToPublicGroupModelActivity = new AddPublicGroupModelAdapter(allPublicGroupModels);
			search_result_list.setAdapter(adapterForContactAddToPublicGroupModelActivity);
        } else if (searchType.equals("chooosepeoplecontactactivity") 
        		|| searchType.equals("chooosepeopleorgactivity") 
        		|| searchType.equals("chooosepeoplepmusersactivity")) {
        	// The ChoosePeopleActivity instance is kept for all three choose-people modes, because
        	// its notCheckedUserIdsList and checked-user map are read both by onItemClick and by
        	// the text watcher.
        	activityInstance = ChoosePeopleActivity.getActivityInstance();
        	adapterForChoosePeopleListActivity = new ChoosePeopleListAdapter(this, resultUsersList);
			search_result_list.setAdapter(adapterForChoosePeopleListActivity);
        	// Each source screen gets its own handler on the adapter, so selection messages go
        	// back to the screen that opened this search.
        	if (searchType.equals("chooosepeoplecontactactivity")) {
        		adapterForChoosePeopleListActivity.setHandler(activityInstance.getHandler());
        	} else if (searchType.equals("chooosepeopleorgactivity")) {
        		adapterForChoosePeopleListActivity.setHandler(ChoosePeopleByOrgActivity.getActivityInstance().getHandler());
        	} else if (searchType.equals("chooosepeoplepmusersactivity")) {
        		adapterForChoosePeopleListActivity.setHandler(ChoosePeopleListUserModelActivity.getActivityInstance().getHandler());
        	}
			search_result_list.setAdapter(adapterForChoosePeopleListActivity);
        } else if (searchType.equals("chooosepeoplepublicgroupactivity") 
        		|| searchType.equals("chooosepeoplemixgroupactivity")) {
        	adapterForChoosePeoplePublicGroupActivity = new ChoosePublicGroupListAdapter(this, publicGroupModels, getString(R.string.iq_lztype_lzpublicgroup));	//暂时只支持公共群
			search_result_list.setAdapter(adapterForChoosePeoplePublicGroupActivity);
        }else if(searchType.equals("messagetaskremindlistactivity")){
        	adapterForMessageTaskRemindActivity = new MessageTaskAdapter(this,taskModels);
        	search_result_list.setAdapter(adapterForMessageTaskRemindActivity);
			adapterForMessageTaskRemindActivity.setCustomOnItemClickListenerdForMessageTask(new ItemClickListener());//任务提醒列表的事件处理
			// Page size comes from a string resource and must parse as an int;
			// receiveTaskRemindInfo reads it again.
			everyPageTaskCount = Integer.parseInt(getString(R.string.message_taskremind_pagetaskcount));
        }
        
        // Stores this screen's short class name as the current activity through the app's shared
        // preference helper.
        LZImApplication.getInstance().getSpUtil().setCurrentActiviry(getCurrentActivityName());
        
        // Registration happens on every resume, so the task listener points to this instance again
        // whenever it comes back to the front.
        registerIQListener();
    }
    
    /**
     * Cuts the simple class name out of the default Object.toString form "package.Class@hash".
     * Example: "com.obrobex.im.activity.SearchActivity@1a2b" gives "SearchActivity", the text
     * between the last '.' and the '@'.
     */
    protected String getCurrentActivityName() {
		String str = toString();
		String description = str.substring(str.lastIndexOf(".") + 1, str.indexOf("@"));
		
		L.d(TAG, description);
		
		return description;
	}
    
    /**
     * Replaces the service's single task listener with one that forwards each reply to handler as
     * HANDLE_SEARCH_MESSAGE_RECEIVE_DATA. If imSmack is null nothing is registered, and task
     * searches get no reply handling on this screen.
     */
    protected void registerIQListener() {
		if (ImService.imSmack != null) {
			ImService.imSmack.iIQForTaskInterface = new IIQForTaskAbatract() {
				
				@Override
				public void receiveIQForGetTaskInSearchActivity(boolean isLoadFinish) {
					L.d(TAG,"监听注册完成----收到");
					Message msg = new Message();
					msg.what = HANDLE_SEARCH_MESSAGE_RECEIVE_DATA;
					// The flag goes into the Message data bundle; receiveTaskRemindInfo reads it
					// back under the same "loadfinish" key.
					msg.getData().putBoolean("loadfinish", isLoadFinish);
					handler.sendMessage(msg);
				}
			};
		}
	}

    // 第二部：初始化视图和模型数据(搜索框默认获取焦点)
    private void initView() {
        // 获取当前用户ID
        currentUserID = LZImApplication.getInstance().getSpUtil().getCurrentUserID();
        // 输入法管理对象
        inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // 查询结果为空是显示的背景色区域
        searchView = (LinearLayout) findViewById(R.id.searchview);
        // The layout ID refers to the pull-to-refresh wrapper; the plain ListView used everywhere
        // else is taken from it on the next line.
        pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.search_result_list);
        search_result_list = pullToRefreshListView.getRefreshableView();
        search_result_list.setBackgroundColor(Color.TRANSPARENT);
        //如果是显示任务、提醒列表
        if (getIntent().getExtras().getString("Key").equals("messagetaskremindlistactivity")) {
			pullToRefreshListView.setScrollLoadEnabled(true);
		}
        // Gives the loading footer the same height as a list title item, using a dimension
        // resource.
        LinearLayout footerLinearLayout = (LinearLayout) pullToRefreshListView.getFooterLoadingLayout().findViewById(R.id.pull_to_load_footer_content);
        ViewGroup.LayoutParams footerLayout = footerLinearLayout.getLayoutParams();
        footerLayout.height = (int) getResources().getDimension(R.dimen.lz_public_listview_item_titleText_itemView_height);
        footerLinearLayout.setLayoutParams(footerLayout);
        et_search_keyword = (EditText) findViewById(R.id.et_search_keyword);
        no_result = (TextView) findViewById(R.id.no_result);
        bt_cancel_search = (Button) findViewById(R.id.bt_cancel_search);
        
        // Makes the search box reachable by both tap and touch focus so the focus listener below
        // can show the keyboard.
        et_search_keyword.setClickable(true);
        et_search_keyword.setFocusable(true);
        et_search_keyword.setFocusableInTouchMode(true);
        et_search_keyword.setTextColor(Color.BLACK);
        
        // no_result gets a click listener because, while its text is empty, tapping it closes the
        // screen.
        no_result.setOnClickListener(this);
        bt_cancel_search.setOnClickListener(this);
        et_search_keyword.addTextChangedListener(new TextWatcherCustom());
        // The touch listener hides the keyboard while the user works in the list; it returns false
        // so scrolling and item clicks still reach the list.
        search_result_list.setOnTouchListener(this);
        search_result_list.setOnItemClickListener(this);
        // The pull-up refresh listener is needed only in the one mode that pages from the server.
        if (getIntent().getExtras().getString("Key").equals("messagetaskremindlistactivity")) {
            initPullRefreshView();//加在到拖拽刷新中间
        }
        
        //搜索区域获取焦点显示输入法，失去焦点隐藏
        et_search_keyword.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					inputMethodManager.showSoftInput(v, 0);
				} else {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
        
        // Consumes Enter and keeps the keyboard showing, so Enter does not go on to move focus or
        // trigger other default handling; other keys pass through.
        et_search_keyword.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isConsumed = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    inputMethodManager.showSoftInput(v, 0);
                    isConsumed = true;
                }
                return isConsumed;
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        // Log call tagged with TAG.
        L.d(TAG,"触发点击事件");
        switch (v.getId()) {

        // Before finishing, the delete-member and add-to-group modes set a RESULT_OK result so the
        // caller can react; the other modes finish without one.
        case R.id.bt_cancel_search :
        	if (searchType.equals("publicgroupdeluseractivity")) {
        		setDelPublicGroupUserResult();
        	} else if (searchType.equals("contactaddtopublicgroupactivity")) {
        		setAddToPublicGroupResult();
        	}
            finish();
            break;

        case R.id.no_result :
            // Acts only while the text is empty, which setListViewVisible arranges when the search
            // box is cleared; while the empty-result message is showing, taps do nothing.
            if (no_result.getText().equals("")) {
                L.d(TAG,"退出搜索界面");
                if (searchType.equals("publicgroupdeluseractivity")) {
            		setDelPublicGroupUserResult();
            	} else if (searchType.equals("contactaddtopublicgroupactivity")) {
            		setAddToPublicGroupResult();
            	}
                finish();
            }
            break;

        default :
            break;
        }
    }

    // 第五步：处理返回键和触屏
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isSuperKey = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (searchType.equals("publicgroupdeluseractivity")) {
        		setDelPublicGroupUserResult();
        	} else if (searchType.equals("contactaddtopublicgroupactivity")) {
        		setAddToPublicGroupResult();
        	}
            finish();
            isSuperKey = false;
        } else {
            isSuperKey = super.onKeyDown(keyCode, event);
        }
        return isSuperKey;
    }

    // 触屏监听
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	// Any touch on the list turns the backdrop white, whatever the mode.
    	searchView.setBackgroundColor(Color.WHITE);
    	int keyAction = event.getAction();
        
        switch (keyAction) {
			case MotionEvent.ACTION_DOWN :
				// Hides the keyboard on both press and release, so it goes away as soon as the
				// list is touched.
				closeSoftKeyBoard();
				break;
			case MotionEvent.ACTION_UP :
				closeSoftKeyBoard();
				break;
        }
        // Not consuming the event keeps list scrolling and onItemClick working.
        return false;
    }
    
    /** 关闭键盘事件 */
    private void closeSoftKeyBoard() {
    	// Skipped while finishing; otherwise it hides the keyboard using the window token of the
    	// focused view.
    	if(!isFinishing()) {
    		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    		im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    }

    // 第六步：列表项点击事件处理
    @Override
    public void onItemClick(AdapterView <?> arg0, View arg1, int position, long arg3) {
        // Each branch casts the tapped row to the model type held by that mode's adapter, so the
        // cast depends on onResume having bound the matching adapter.
        if (searchType.equals("messageactivity")) {
            ChatRecentModel chatRecentModel = (ChatRecentModel) search_result_list.getItemAtPosition(position);
            // Only recent-chat rows of type 99 open a chat here; rows of other types do nothing on
            // a plain item click.
            if (chatRecentModel.getType() == 99) {
                if (chatRecentModel.getMsgType().equals("chat")) {
                    // 加载聊天界面
                    Intent loadToChatIntent = new Intent(this, ChatActivity.class);
                    loadToChatIntent.putExtra("Chat_Key", "chat");
                    loadToChatIntent.putExtra("dialogID", chatRecentModel.getDialogID());
                    loadToChatIntent.putExtra("chatTitleContent", chatRecentModel.getTitle());
                    startActivity(loadToChatIntent);
                    // finish follows startActivity, so going back from the chat skips this search
                    // screen.
                    finish();
                } else if (chatRecentModel.getMsgType().equals("lzpublicgroup")) {
                    Intent intentForPublicGroup = new Intent(this, ChatActivity.class);
                    intentForPublicGroup.putExtra("Chat_Key", "lzpublicgroup");
                    intentForPublicGroup.putExtra("dialogID", chatRecentModel.getDialogID());
                    intentForPublicGroup.putExtra("chatTitleContent", chatRecentModel.getTitle());
                    startActivity(intentForPublicGroup);
                    finish();
                } else if (chatRecentModel.getMsgType().equals("groupchat")) {
                    Intent intentForMixGroup = new Intent(this, ChatActivity.class);
                    intentForMixGroup.putExtra("Chat_Key", "groupchat");
                    intentForMixGroup.putExtra("dialogID", chatRecentModel.getDialogID());
                    intentForMixGroup.putExtra("chatTitleContent", chatRecentModel.getTitle());
                    startActivity(intentForMixGroup);
                    finish();
                }
            }
        } else if (searchType.equals("contactactivity") 
        		|| searchType.equals("orgactivity") 
        		|| searchType.equals("publicgroupuseractivity")
                        || searchType.equals("mixgroupuseractivity")) {
            // Tapping your own entry does nothing; any other user opens the contact info screen
            // with the UserModel as an extra.
            UserModel userModel = (UserModel) search_result_list.getItemAtPosition(position);
            //加载到联系人个人信息预览界面
            if (!userModel.getUserID().equals(currentUserID)) {
                Intent intent = new Intent(this, ChatUserContactInfoActivity.class);
                intent.putExtra("Chat_Key", "chat");
                intent.putExtra("userModel", userModel);
                // finish is called before startActivity; the new screen still opens, because
                // finish only schedules this one to close.
                finish();
                startActivity(intent);
            }
        } else if (searchType.equals("publicgroupactivity")) {
            PublicGroupModel publicGroupModel = (PublicGroupModel) search_result_list.getItemAtPosition(position);
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("Chat_Key", "lzpublicgroup");
            intent.putExtra("dialogID", publicGroupModel.getGroupID());
            intent.putExtra("chatTitleContent", publicGroupModel.getGroupName());
            startActivity(intent);
            finish();
        } else if (searchType.equals("publicgroupsetadminactivity")) {//设置管理员
            UserModel userModel = (UserModel) search_result_list.getItemAtPosition(position);
            // Ignores yourself and users who are already admins. Otherwise the ID is added and
            // both the chosen user and the whole updated admin list, wrapped in a bundle under
            // "adminIds", go back to the caller.
            if (!userModel.getUserID().equals(currentUserID) && !groupAdminIds.contains(userModel.getUserID())) {
            	groupAdminIds.add(userModel.getUserID());
            	Intent data = new Intent();
            	data.putExtra("userModel", userModel);
            	Bundle bundle = new Bundle();
            	bundle.putStringArrayList("adminIds", groupAdminIds);
            	data.putExtra("groupAdminIds", bundle);
            	setResult(RESULT_OK, data);
            	finish();
			}
        } else if (searchType.equals("mixgroupactivity")) {
            PublicGroupModel mixGroupModel = (PublicGroupModel) search_result_list.getItemAtPosition(position);
            //加载到聊天界面
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("Chat_Key", "groupchat");
            intent.putExtra("dialogID", mixGroupModel.getGroupID());
            intent.putExtra("chatTitleContent", mixGroupModel.getGroupName());
            startActivity(intent);
            finish();
        } else if (searchType.equals("contactaddtopublicgroupactivity")) {
        	// Writes into the add-to-group screen's joinPublicGroupIdList directly, so the
        	// selection is still there after this search closes; that is why
        	// setAddToPublicGroupResult sends no data.
        	ContactAddToPublicGroupModelActivity activityInstance = ContactAddToPublicGroupModelActivity.getActivityInstance();
        	AllPublicGroupModel publicGroupModel = (AllPublicGroupModel) search_result_list.getItemAtPosition(position);
        	// Acts only when the row's tag is the adapter's AllPublicGroupItemView, which gives
        	// access to the row checkbox.
        	if (arg1.getTag() instanceof AllPublicGroupItemView) {
        		L.d(TAG, "点击了ListView");
				AllPublicGroupItemView publicGroupItemView = (AllPublicGroupItemView) arg1.getTag();
				
				// A group already in the join list is removed and its box toggled off. Example: an
				// ID in the list with its box checked leaves the list and the box becomes
				// unchecked.
				if (activityInstance.joinPublicGroupIdList.contains(publicGroupModel.getGroupID())) {
					if (activityInstance.joinPublicGroupIdList.contains(publicGroupModel.getGroupID())) {
						L.d(TAG, "执行删除");
						activityInstance.joinPublicGroupIdList.remove(publicGroupModel.getGroupID());
						publicGroupItemView.add_publicgroup_checkbox.toggle();
					}
				} else {
					// A group is added only if its box is unchecked and its ID is not yet listed,
					// which keeps the box and the list in agreement.
					if (!publicGroupItemView.add_publicgroup_checkbox.isChecked() && !activityInstance.joinPublicGroupIdList.contains(publicGroupModel.getGroupID())) {
						L.d(TAG, "执行添加");
						activityInstance.joinPublicGroupIdList.add(publicGroupModel.getGroupID());
						publicGroupItemView.add_publicgroup_checkbox.toggle();
					}
				}
				
				// Redraws rows so other visible checkboxes match the join list again.
				adapterForContactAddToPublicGroupModelActivity.notifyDataSetChanged();
			}
        } else if (searchType.equals("chooosepeoplecontactactivity") 
        		|| searchType.equals("chooosepeopleorgactivity") 
        		|| searchType.equals("chooosepeoplepmusersactivity")) {
        	UserModel userModel = (UserModel) search_result_list.getItemAtPosition(position);
        	// Users in the choose screen's notCheckedUserIdsList cannot be toggled from search.
        	if (!activityInstance.notCheckedUserIdsList.contains(userModel.getUserID())) {
        		checkedUserModel(arg1, userModel);
        	}
        } else if (searchType.equals("chooosepeoplepublicgroupactivity") 
				|| searchType.equals("chooosepeoplemixgroupactivity")) {
        	// Returns the tapped group's ID to the caller, under "publicgroupid" or "mixgroupid"
        	// depending on the mode, and closes.
        	PublicGroupModel publicGroupModel = (PublicGroupModel) search_result_list.getItemAtPosition(position);
        	Intent data = new Intent();
        	if (searchType.equals("chooosepeoplepublicgroupactivity")) {
        		data.putExtra("publicgroupid", publicGroupModel.getGroupID());
        	} else if (searchType.equals("chooosepeoplemixgroupactivity")) {
        		data.putExtra("mixgroupid", publicGroupModel.getGroupID());
        	}
        	setResult(RESULT_OK, data);
        	finish();
        }
    }
    
    /** 删除群成员监听 */
    private void initDelUserListener() {
    	// Replaces the service's single public-group listener without a null check on imSmack, so
    	// this mode needs the service connection to be present.
    	ImService.imSmack.iIQForPublicGroupInterface = new IIQForPublicGroupAbstract () {
			@Override
			public void receiverIQForGetDelUser(String groupid, String userid, PublicGroupModel publicGroupModel) {
				// Marks that at least one delete went through; setDelPublicGroupUserResult reports
				// this to the caller as "isdel".
				isDelPublicGroupUser = true;
				L.d(TAG,"删除群成员的监听...");
				Message message = new Message();
				message.what = DELUSER_GET_PUBLIC_GROUP_MODEL;
				message.obj = publicGroupModel;
				// Hands the refresh to handler, which re-queries the member list on the main
				// thread.
				handler.sendMessage(message);
			}
		};
    }
    
    /** 设置删除公共群成员的返回结果，主要是设置返回标识 */
    private void setDelPublicGroupUserResult() {
    	Intent intent = new Intent();
		// Stays false unless a delete confirmation arrived while this screen was open.
		intent.putExtra("isdel", isDelPublicGroupUser);
		setResult(RESULT_OK, intent);
    }
    
    /** 设置添加联系人到公共群--按钮 */
    private void setAddToPublicGroupResult() {
    	Intent intent = new Intent();
		// An empty RESULT_OK result is enough, since the chosen groups are already in the caller's
		// joinPublicGroupIdList.
		setResult(RESULT_OK, intent);
    }
    
   /** 选择“人员”，包括从：联系人、组织机构 和 公共群、混合群成员界面 中选择，提交时，返回逻辑数据 */
    private void checkedUserModel(View view, UserModel userModel) {
        // Keeps three things in step: the row checkbox, the choose screen's checked-user map keyed
        // by user ID, and its summary fragment. A user is added only when the box is unchecked and
        // the ID is not in the map; a user is removed only when both are set. If the two disagree,
        // nothing changes.
        if (view.getTag() instanceof ChooseHoldView) {
			ChooseHoldView chooseHoldView = (ChooseHoldView) view.getTag();
			if (!chooseHoldView.chooseUserCheckBoxWidget.isChecked()) {
				if (!activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())) {
					activityInstance.getCheckedUserModelMaps().put(userModel.getUserID(), userModel);
					chooseHoldView.chooseUserCheckBoxWidget.toggle();
					activityInstance.getChooseAllFragment().addCheckedUserModel(userModel);
				}
			} else {
				if (activityInstance.getCheckedUserModelMaps().containsKey(userModel.getUserID())) {
					activityInstance.getCheckedUserModelMaps().remove(userModel.getUserID());
					chooseHoldView.chooseUserCheckBoxWidget.toggle();
					activityInstance.getChooseAllFragment().removeCheckedUserModel(userModel);
				}
			}
			// Redraws so rows rebuilt from the shared map show the new selection.
			adapterForChoosePeopleListActivity.notifyDataSetChanged();
		}
    }
    
    /** 初始化拖拽刷新 */
    private void initPullRefreshView(){
    	// Pull-down does nothing; only pull-up loads more, by going to the next page and asking
    	// the server again.
    	pullToRefreshListView.setOnRefreshListener(new OnRefreshListener < ListView > () {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase < ListView > refreshView) {
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase < ListView > refreshView) {
				// The page number goes up before the request, and receiveTaskRemindInfo reads page
				// times page size rows, so the list grows cumulatively rather than being replaced
				// by a single page.
				currentPageIndex += 1;
				sendIQForTaskInfo();
			}
  		});
    }
    
    /**
     * Starts at 1 and is reset to 1 on each new task search in the text watcher.
     */
    private int currentPageIndex = 1;
    
    /** 发送IQ任务请求*/
    private void sendIQForTaskInfo(){
    	// Sends nothing if the service connection is absent; the pull-up spinner then stays until
    	// a later reply arrives.
    	if(ImService.imSmack != null) {
			HashMap<String, Object> otherPara = new HashMap<String, Object>();
			// Page index and page size are sent as decimal strings, and the raw search text is
			// sent as "content", without the quote doubling used for local SQL.
			otherPara.put("pageindex", new StringBuilder(String.valueOf(currentPageIndex)).toString());
			otherPara.put("pagesize", new StringBuilder(String.valueOf(everyPageTaskCount)).toString());
			otherPara.put("content",currentSearchCondition);
			// Per the field note, "0" requests tasks and "1" requests reminders; any other
			// task_Type value sends nothing.
			if(task_Type.equals("0")) {
				ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lztask, R.string.iq_lztype_lztask_proce_gettask, otherPara);
			} else if(task_Type.equals("1")) {
				ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lztask, R.string.iq_lztype_lztask_proce_getremind, otherPara);
			}
		}
    }

   /** 接收任务提醒的数据 */
   private void receiveTaskRemindInfo(Message msg){
			// Server flag saying whether the last page has been delivered.
			boolean isLoadFinish = msg.getData().getBoolean("loadfinish");
			TaskDB taskDB = new TaskDB(this);
			
			//获取每页任务的条数
			everyPageTaskCount = Integer.parseInt(getString(R.string.message_taskremind_pagetaskcount));
			
			//构造查询语句
			String condition = "%" + currentSearchCondition.replace("'", "''") + "%";
			// Matches the search text against task title or content. Example: "plan" gives " and (
			// TK_Title like '%plan%' or TK_Content like '%plan%') ".
			condition = String.format(" and ( TK_Title like '%s' or TK_Content like '%s') ", condition, condition);

			// Reads the first pageIndex times pageSize rows. Example: with a page size of 10 on
			// page 3, up to 30 rows come back, so earlier pages are read again with each load.
			taskModels = taskDB.getLastestTaskModelsList(currentPageIndex*everyPageTaskCount,task_Type,condition);
            // An empty result shows the no-result view; a non-empty one leaves the visibility that
            // setListViewVisible set.
            if (taskModels.size() <= 0) {
                  search_result_list.setVisibility(View.GONE);
                  no_result.setVisibility(View.VISIBLE);
                  searchView.setBackgroundColor(Color.WHITE);
            }
			
			adapterForMessageTaskRemindActivity.setTaskModels(taskModels);
			
			// Ends the pull-up loading state in both cases, empty or not.
			pullToRefreshListView.onPullUpRefreshComplete();
			// Further paging stops only when rows exist and the server reports the end; a new
			// search turns paging back on through setHasMoreData(true).
			if (taskModels.size() > 0 && isLoadFinish) {
				L.d(TAG,"数据加载完毕");
				pullToRefreshListView.setHasMoreData(false);
			}
   }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onActivityResume in onResume.
        ImageLoader.getInstance().onActivityPause();
    }

    @Override
    protected void onDestroy() {
        // Clean-up runs before super so the listeners and handler are released while the activity
        // is still being torn down.
        recycleMemory();
        super.onDestroy();
    }
    
    /** 回收内存 */
    private void recycleMemory() {
    	// Undoes the registration made in onCreate.
    	ExitAppliation.getInstance().removeActivity(this);
    	// Clears the task listener so later server replies are no longer forwarded to this screen.
    	if (ImService.imSmack != null && ImService.imSmack.iIQForTaskInterface != null) {
			ImService.imSmack.iIQForTaskInterface = null;
		}
        // Each list is cleared and dropped; the adapters still hold references to them, so nothing
        // should draw after this point.
        if (groupAdminIds != null) {
            groupAdminIds.clear();
            groupAdminIds = null;
        }
        if (chatRecentModelsList != null) {
            chatRecentModelsList.clear();
            chatRecentModelsList = null;
        }
        if (resultUsersList != null) {
            resultUsersList.clear();
            resultUsersList = null;
        }
        if (publicGroupModels != null) {
            publicGroupModels.clear();
            publicGroupModels = null;
        }
        if (allPublicGroupModels != null) {
        	allPublicGroupModels.clear();
        	allPublicGroupModels = null;
        }
        if (taskModels != null) {
			taskModels.clear();
			taskModels = null;
		}
        // Drops any pending delete or task messages so handleMessage does not run after the lists
        // are cleared.
        if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
    }
    
    //删除公共群成员对应的监听
  	private class DelGroupMember implements DelGroupMemberListener {
  		/**
  		 * Only sends the delete-user request with group and user IDs; the visible list changes
  		 * later, when the listener from initDelUserListener receives the confirmation.
  		 */
  		@Override
            public void onDelMemberClick(View view, String groupid, String userid) {
              // 发送IQ请求
              if (ImService.imSmack != null) {
  			HashMap<String, Object> otherPara = new HashMap < String, Object > ();
  			otherPara.put("groupid", groupid);
  			otherPara.put("userid", userid);
  			ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzpublicgroup, R.string.iq_lztype_lzpublicgroup_proce_deluser, otherPara);
  		}
  	}
  }    
    //任务提醒列表点击事件监听
  	private class ItemClickListener implements CustomOnItemClickListenerdForMessageTask {
  		/**
  		 * Type 0 returns the task to the caller and closes; type 5 opens its detail page; other
  		 * types are ignored.
  		 */
  		@Override
  		public void onItemClick(final View v, final TaskModel taskModel, int type, int position) {
  			if (type == 0) {
  				//返回给上一个页面结果
  				Intent intent = new Intent();
  				intent.putExtra("taskmodel", taskModel);
  				setResult(RESULT_OK,intent);
  				SearchActivity.this.finish();
  			}else if (type == 5) {
  				// A task without a URL shows a toast instead of opening the web view.
  				if (!TextUtils.isEmpty(taskModel.getUrl())) {
  					String url = taskModel.getUrl();
  					L.d(TAG,"进入查看详细信息");
  					//在这里先做一个替换
  					String replaceIP = LZImApplication.getInstance().getSpUtil().getTaskReplaceIP();
  					if (!TextUtils.isEmpty(replaceIP)){
  						String[] replaceIPArr = replaceIP.split("\\$");
  						for (int i= 0; i < replaceIPArr.length; i++){
  							String[] ipRepipArr = replaceIPArr[i].split("\\|");
  							if (ipRepipArr.length == 2){
  								String ip = ipRepipArr[0];
  								String repIp = ipRepipArr[1];
  								url = url.replace(ip, repIp);
  							}
  						}
  					}
                      
                    // The "[UserInfo]" placeholder is filled differently depending on this marker:
                    // token and device parameters when "ValidateType" appears in the URL,
                    // otherwise the user ID and display name.
                    if(url.indexOf("ValidateType") >= 0){
                         // 获取版本号
        				 int appVersion = 1;
        				 try {
        					 appVersion = getPackageManager().getPackageInfo(getString(R.string.app_identifier), 0).versionCode;
        				 } catch (PackageManager.NameNotFoundException e) {
        					 L.e("获取版本号出错", e.getMessage());
        				 }
                      url = url.replace("[UserInfo]", "&TokenId=" + LZImApplication.getInstance().getSpUtil().getLoginId() + 
                            "&DeviceCode=Android&appdevicecode=Android&appdevicetype=AndroidPhone&appid=MobileIM" + "&appversion=" + appVersion);
                    }else{
                      url = url.replace("[UserInfo]", "&UserID1=" + LZImApplication.getInstance().getSpUtil().getCurrentUserID() + "&UserName=" + LZImApplication.getInstance().getSpUtil().getShowUserName());
                         // For URLs that embed the encoded workflow index path, that path is
                         // swapped for the mobile detail page and further parameters are appended
                         // in the same percent-encoded form, so they stay inside the encoded inner
                         // value.
                         if (url.indexOf("%2FSystem%2FWF%2FWebUI%2FIndex%2Easpx") >= 0 ){
                           //替换路径，展示详情
                           url = url.replace("%2FSystem%2FWF%2FWebUI%2FIndex%2Easpx", "%2FSystem%2FMobile%2FWebUI%2FWfView%2FWfUndoExpandInfo%2Easpx");
                           url = url + "%26QueryCode%3DWfSubmitList%26QuCode%3DmobileSubitInfo";
                           //增加识别参数
                           url = url + "%26mobiletasksite%3Dtrue";
                         }
                  }
                  
                  // rooturl is the unencoded form of the detail path that replaced the workflow
                  // path above.
                  Intent webViewActivityIntent = new Intent(SearchActivity.this, OAWebViewActivity.class);
                  webViewActivityIntent.putExtra("type", "task");
                  webViewActivityIntent.putExtra("tkid", taskModel.getTKID());
                  webViewActivityIntent.putExtra("tasktype", taskModel.getType());
                  webViewActivityIntent.putExtra("url", url);
                  webViewActivityIntent.putExtra("rooturl", "/System/Mobile/WebUI/WfView/WfUndoExpandInfo.aspx");
                  webViewActivityIntent.putExtra("title", getString(R.string.message_task_detail_view));
                  // Started for a result with request code 1; this screen stays open underneath.
                  startActivityForResult(webViewActivityIntent, 1);
  				} else {
  					Toast.makeText(SearchActivity.this, getString(R.string.message_task_showblank), Toast.LENGTH_SHORT).show();
  				}
  			}
  		}
  	}
  	
  //首页消息列表点击事件处理
  	private class SearchCustomMsgItemClickListener implements CustomOnItemClickListenerdForMessageItem {
  		@Override
  		public void onItemClick(final View v, final ChatRecentModel chatRecentModel, int type, int position) {
  			// Type 0 opens either the chat matching the row's msgType (for rows of type 99) or the
  			// task/remind list for the row's task type; every type then closes the search screen.
  			if (type == 0) {
  				if(chatRecentModel.getType() == 99){
  					if (chatRecentModel.getMsgType().equals("chat")) {
  						//加载到聊天界面
  						Intent loadToChatIntent = new Intent(SearchActivity.this, ChatActivity.class);
  						loadToChatIntent.putExtra("Chat_Key", "chat");
  						loadToChatIntent.putExtra("dialogID",chatRecentModel.getDialogID());
  						loadToChatIntent.putExtra("chatTitleContent",chatRecentModel.getTitle());
  						startActivity(loadToChatIntent);
  					} else if(chatRecentModel.getMsgType().equals("lzpublicgroup")){
  						//加载到公共群聊天界面
  						Intent intentForPublicGroup = new Intent(SearchActivity.this,ChatActivity.class);
  						intentForPublicGroup.putExtra("Chat_Key","lzpublicgroup");
  						intentForPublicGroup.putExtra("dialogID",chatRecentModel.getDialogID());
  						intentForPublicGroup.putExtra("chatTitleContent",chatRecentModel.getTitle());
  						startActivity(intentForPublicGroup);
  					}else if(chatRecentModel.getMsgType().equals("groupchat")){
  						//加载到混合群聊天界面
  						Intent intentForMixGroup = new Intent(SearchActivity.this,ChatActivity.class);
  						intentForMixGroup.putExtra("Chat_Key","groupchat");
  						intentForMixGroup.putExtra("dialogID",chatRecentModel.getDialogID());
  						intentForMixGroup.putExtra("chatTitleContent",chatRecentModel.getTitle());
  						startActivity(intentForMixGroup);
  					}
  				}else {
  					TaskModel taskModel = chatRecentModel.getTaskModel();
  					//加载到任务提醒列表界面
  					Intent intentForTaskRemind = new Intent(SearchActivity.this, MessageTaskRemindListActivity.class);
  					// The task type goes as a string, the form MessageTaskRemindListActivity reads
  					// under "Task_Type".
  					intentForTaskRemind.putExtra("Task_Type", taskModel.getType()+"");
  					startActivity(intentForTaskRemind);
  				}
  			}
  			// Runs for every click type, so even unhandled types close the screen.
  			finish();
  		}
  	}
    
    /**
     * Runs the whole search on each edit, synchronously on the UI thread for every mode except
     * task/remind. It stores the text for handler and the server paging, then either resets the
     * screen (empty text) or shows the list and queries the database for the current mode.
     */
    public class TextWatcherCustom implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Kept for handler's re-query after a delete and for sendIQForTaskInfo and
            // receiveTaskRemindInfo.
            currentSearchCondition = s.toString();
            et_search_keyword.setClickable(true);
            // Moves the cursor to the end of the text.
            et_search_keyword.setSelection(s.toString().length());
            // Clearing the box hides results and empties no_result's text, which turns it into the
            // tap-to-close area.
            if (s.toString().length() <= 0) {
            	setListViewVisible(View.GONE);//重新变成不可见的
            }
            else {
            	// Showing the list also preloads the empty-result message, which setNoResult then
            	// relies on.
            	setListViewVisible(View.VISIBLE);
                if (searchType.equals("messageactivity")) {
                    chatRecentModelsList = new ChatRecentDB(SearchActivity.this).getChatRecentListWithUserID(currentUserID, s.toString());
                    // 如果搜索结果为空
                    if (chatRecentModelsList.size() <= 0) {
                    	setNoResult();
                    }
                    adapterForMessageActivity.setChatRecentModels(chatRecentModelsList);
                } else if (searchType.equals("contactactivity")) {
                    //构造查询语句
                    String condition = "%" + s.toString().replace("'", "''") + "%";
                    // Single quotes are doubled so the typed text cannot break the SQL string.
                    // Example: "O'Neil" becomes " and ( queryfield like '%O''Neil%' ) ".
                    condition = String.format(" and ( queryfield" + " like '%s' ) ", condition);
                    //获取所有的好友列表
                    resultUsersList = new UserDB(SearchActivity.this).getUsersAndSortList(1,null, true, condition);
                    if (resultUsersList.size() <= 0) {
                    	setNoResult();
                    }
                    adapterForContactActivity.setAllUsers(resultUsersList);
                } else if (searchType.equals("orgactivity")) {
                    // 构造查询语句
                    String condition = "%" + s.toString().replace("'", "''") + "%";
                    condition = String.format(" and ( queryfield" + " like '%s' ) ", condition);
                    // 获取组织机构中的人员
                    resultUsersList = new UserDB(SearchActivity.this).getUsersAndSortList(2,null, true, condition);
                    if (resultUsersList.size() <= 0) {
                    	setNoResult();
                    }
                    adapterForOrgActivity.setAllUsers(resultUsersList);
                } else if (searchType.equals("publicgroupactivity")) {
                    // 获取搜索的群组列表
                    String condition = "%" + s.toString().replace("'", "''") + "%";
                    condition = String.format(" and groupname like '%s' ", condition);
                    // Group type "0" is used for the public-group modes and "1" for the
                    // mixed-group modes.
                    publicGroupModels = new PublicGroupDB(SearchActivity.this).getPublicGroupsByType("0", condition);
                    if (publicGroupModels.size() <= 0) {
                    	setNoResult();
                    }
                    adapterForPublicGroupActivity.setUserGroupModels(publicGroupModels);
                    adapterForPublicGroupActivity.notifyDataSetChanged();
                } else if (searchType.equals("mixgroupactivity")) {
                    String condition = "%" + s.toString().replace("'", "''") + "%";
                    condition = String.format(" and groupname like '%s' ", condition);
                    publicGroupModels = new PublicGroupDB(SearchActivity.this).getPublicGroupsByType("1", condition);
                    if (publicGroupModels.size() <= 0) {
                    	setNoResult();
                    }
                    adapterForMixGroupActivity.setUserGroupModels(publicGroupModels);
                } else if (searchType.equals("publicgroupuseractivity") || searchType.equals("publicgroupsetadminactivity") || searchType.equals("mixgroupuseractivity")) {
                    // 构造查询语句
                    String condition = "%" + s.toString().replace("'", "''") + "%";
                    condition = String.format(" and ( queryfield" + " like '%s' ) ", condition);
                    // 获取公共群或者混合群的用户列表
                    resultUsersList = new UserDB(SearchActivity.this).getUsersAndSortList(3,publicGroupID, true, condition);
                    if (resultUsersList.size() <= 0) {
                    	setNoResult();
                    }
                    adapterForPubliGroupListActivity.setAllUsers(resultUsersList);
                } else if (searchType.equals("publicgroupdeluseractivity")) { // 删除公共群成员
                    // 构造查询语句
                    String condition = "%" + s.toString().replace("'", "''") + "%";
                    condition = String.format(" and ( queryfield" + " like '%s' ) ", condition);
                    // 获取群成员
                    resultUsersList = new UserDB(SearchActivity.this).getUsersAndSortList(3,publicGroupID, true, condition);
                    if (resultUsersList.size() <= 0) {
                    	setNoResult();
                    }
                    adapterForPublicGroupDelUserActivity.setPublicGroupUsers(resultUsersList);
                } else if (searchType.equals("contactaddtopublicgroupactivity")) { 	// 添加联系人到公共群
                	// 构造查询语句
					String condition = "%"+s.toString().replace("'", "''")+"%";
					// The column is qualified with the "a." table alias used by the query inside
					// AllPublicGroupDB.
					condition =  String.format(" and ( a.groupname like '%s' ) ", condition);
					
					allPublicGroupModels = new AllPublicGroupDB(SearchActivity.this).getAllGroupsList(condition);
					if (allPublicGroupModels.size() <= 0) {
                    	setNoResult();
                    }
					adapterForContactAddToPublicGroupModelActivity.setAllPublicGroupListData(allPublicGroupModels);
                }else if (searchType.equals("chooosepeoplecontactactivity") 
                		|| searchType.equals("chooosepeopleorgactivity") 
                		|| searchType.equals("chooosepeoplepmusersactivity")) {
					// 构造查询语句
					String condition = "%"+s.toString().replace("'", "''")+"%";
					condition =  String.format(" and ( queryfield" + " like '%s' ) ", condition);
					if (searchType.equals("chooosepeoplecontactactivity")) {
						resultUsersList = new UserDB(SearchActivity.this).getUsersAndSortList(1, null, true, condition);
					} else if (searchType.equals("chooosepeopleorgactivity")) {
						resultUsersList = new UserDB(SearchActivity.this).getUsersAndSortList(2, null, true, condition);
					} else if (searchType.equals("chooosepeoplepmusersactivity")) {
						resultUsersList = new UserDB(SearchActivity.this).getUsersAndSortList(3, publicGroupID, true, condition);
					}
					if (resultUsersList.size() <= 0) {
                    	setNoResult();
                    }
					adapterForChoosePeopleListActivity.setChoosePeopleList(resultUsersList);
					// Giving the adapter the choose screen's own ID list and checked map lets rows
					// show the selection made before or during this search.
					adapterForChoosePeopleListActivity.setNotCheckedUserModelIds(activityInstance.notCheckedUserIdsList);
					adapterForChoosePeopleListActivity.setCheckedUserModelMaps(activityInstance.getCheckedUserModelMaps());
					adapterForChoosePeopleListActivity.notifyDataSetChanged();
                } else if (searchType.equals("chooosepeoplepublicgroupactivity") 
                		|| searchType.equals("chooosepeoplemixgroupactivity")) {
                	if (s.toString().length() > 0) {
                		// 构造查询语句
						String condition = "%"+s.toString().replace("'", "''")+"%";
						condition =  String.format(" and groupname like '%s' ", condition);
						if (searchType.equals("chooosepeoplepublicgroupactivity")) {
							publicGroupModels = new PublicGroupDB(SearchActivity.this).getPublicGroupsByType("0", condition);
							// 获取到群信息
						} else if (searchType.equals("chooosepeoplemixgroupactivity")) {
							publicGroupModels = new PublicGroupDB(SearchActivity.this).getPublicGroupsByType("1", condition);
						}
						if (publicGroupModels.size() <= 0) {
	                    	setNoResult();
	                    }
						adapterForChoosePeoplePublicGroupActivity.setPublicGroupModels(publicGroupModels);
					}
                } else if (searchType.equals("messagetaskremindlistactivity") 
                		&& s.toString().length() > 0) {
                	currentPageIndex = 1;
                	pullToRefreshListView.setHasMoreData(true);
                	sendIQForTaskInfo();
				}
            }

        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
           
        }

        @Override
        public void afterTextChanged(Editable s) {
           
        }
        
        /** 设置根据搜索条件搜索列表的可见性 */
        private void setListViewVisible(int visible) {
        	if(visible == View.VISIBLE) {
        		search_result_list.setVisibility(View.VISIBLE);
				no_result.setVisibility(View.GONE);
				no_result.setText(R.string.public_search_empty_result);
				searchView.setBackgroundColor(Color.WHITE);
        	} else {
        		search_result_list.setVisibility(View.GONE);
				no_result.setVisibility(View.VISIBLE);
				no_result.setText("");
		        searchView.setBackgroundColor(Color.TRANSPARENT);
        	}
        }
        
        /** 显示没有搜索结果的状态：隐藏列表，白色背景 */
        private void setNoResult() {
        	search_result_list.setVisibility(View.GONE);
			no_result.setVisibility(View.VISIBLE);
	        searchView.setBackgroundColor(Color.WHITE);
        }
    }
}
