/*
 * Shows every contact in a pull-to-refresh list whose header holds a search box, three navigation
 * rows and a title, with a letter sidebar for jumping through the list. Work is routed through a
 * private EventBus: onResume posts a load-start message, the ContactAllEvent subscriber hands
 * LoadUserDataAsyncTask to an executor, and that task queries UserDB and posts a success message
 * that pushes the new list into the adapter on the main thread. Callbacks installed on the static
 * ImService.imSmack likewise only post messages, so list, badge and presence updates run in
 * lzEvent. Presence statuses live in ContactActivity's shared receivePresenceUserModel map, which
 * the refresh paths fill from OnlineUserDB.
 */
package com.obrobex.im.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.FragmentSupport;
import com.obrobex.im.activity.MainActivity;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.activity.contact.mixgroup.MixGroupListActivity;
import com.obrobex.im.activity.contact.org.OrgActivity;
import com.obrobex.im.activity.contact.publicgroup.PublicGroupActivity;
import com.obrobex.im.adapter.ContactAllAdapter;
import com.obrobex.im.bean.OnlineUserModel;
import com.obrobex.im.bean.PublicGroupNotificationModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZEventBusMessage;
import com.obrobex.im.db.OnlineUserDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IIQForPublicGroupNotificationAbatract;
import com.obrobex.im.interfaces.IIQForUserSettingAbatract;
import com.obrobex.im.interfaces.IPresenceForOnLineUserAbstract;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZLetterView;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import loadimage.ImageLoader;

/**
 * 显示全部联系人界面
 */
public class ContactZAllFragment extends FragmentSupport implements AdapterView.OnItemClickListener,
        View.OnClickListener, ContactActivity.OnContactZFragmentRefreshListener {
    private static final String TAG = "ContactAllFragment";
    private View allContactView;
    private LinearLayout searchView;
    private TextView search_view_text;

    /* 组织，分组,混合组按钮 */
    private RelativeLayout rl_goto_organization, rl_goto_publicgroup, rl_goto_mixgroup;
    /* 组织，分组,混合组文字信息 */
    private TextView tv_function_org, tv_function_publicgroup, tv_function_mixgroup;
    /* 组织，分组,混合组图标 */
    private ImageView contact_main_header_group_org_iv, contact_main_header_group_publicgroup_iv,
            contact_main_header_group_mixgroup_iv;
    private RelativeLayout contact_main_separate;//分界线
    private TextView tv_contact_ListViewTitle;

    /**
     * Sidebar of letters; a touch maps the letter to the adapter's first row for it and scrolls
     * the list there.
     */
    private LZLetterView right_letter;
    /**
     * Given to right_letter in initRightLetterView, which shows it while a letter is touched.
     */
    private TextView character_filter_dialog;// 对话框首字母textview
    /**
     * Created once in onCreate; because the instance is retained, the same adapter is reattached
     * to each newly created list view.
     */
    private ContactAllAdapter contactAllAdapter;

    /**
     * Wrapper that draws the pull gesture; the header and the row and scroll listeners attach to
     * the inner ListView from getRefreshableView.
     */
    private LZPullToRefreshListView pullToRefreshListView;
    private ListView showAllContactsListView;

    /**
     * Header with the search box, the three group rows and the list title; also passed to
     * setGroupNotificationTabBadgeVisibility to show the group badge.
     */
    private View contactAllHeaderView;

    /**
     * The cast ties this fragment to ContactActivity; attached to any other activity it throws
     * ClassCastException.
     */
    private ContactActivity contactActivityInstance;

    // 消息类型
    private final int HANDLER_DELUSER_SUCCESS = 3;
    /**
     * Values for LZEventBusMessage.what; each one selects exactly one case in
     * ContactAllEvent.lzEvent, so they must stay distinct.
     */
    private final int HANDLER_UPDATE_USER_PERSONALMSG_SUCCESS = 2;
    private final int HANDLER_SHOW_GROUPMSG_TOAST = 4;// 显示红点
    private final int HANDLER_RECEIVE_USERPRSENCE_UPDATE = 6;
    private final int HANDLER_RECEIVE_USERPRSENCE_WITH_USERGROUP = 7;//收到用户在线状态的时候，需要同时更新组界面和主界面
    private final int HANDLE_REGISTER_LISTENER = 8;
    private final int HANDLE_LOAD_USERDATA_SUCCESS = 9;
    private final int HANDLE_UPDATE_GROUP_NOTIFICATION = 12;
    private final int HANDLE_LOAD_USERDATA_START = 13;

    // 数据列表,从数据库中获取，
    private ArrayList<UserModel> allUsersList = new ArrayList<UserModel>();
    /**
     * Read for every listed user during refreshes to find that user's stored online status.
     */
    private OnlineUserDB onlineUserDB;

    private boolean isUserPresenceUpdate = false;

    /**
     * A private bus, not the default one, so the only subscriber that receives these messages is
     * contactAllEvent.
     */
    private EventBus eventBus = new EventBus();
    private ContactAllEvent contactAllEvent = new ContactAllEvent();
    /**
     * Holds the most recent load task; each load-start message replaces it with a new one.
     */
    private LoadUserDataAsyncTask loadUserDataAsyncTask;

    /**
     * With setRetainInstance(true) this runs once per fragment instance, not on every
     * configuration change, so the adapter and list survive view recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.d(TAG, "分组界面---onCreate");
        super.onCreate(savedInstanceState);

        // 保存fragment对象实例
        setRetainInstance(true);

        contactActivityInstance = (ContactActivity) getActivity();
        onlineUserDB = contactActivityInstance.getOnlineUserDB();
        // Built over the initial empty list; loads later swap the list in with setAllUsers.
        contactAllAdapter = new ContactAllAdapter(getActivity(), allUsersList);
    }

    /**
     * Registers the subscriber each time a view is built; onDestroyView unregisters it, keeping
     * one registration per view lifetime.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d(TAG, "分组界面---onCreateView");
        eventBus.register(contactAllEvent);
        // Read again because a retained fragment may now be attached to a new activity instance.
        contactActivityInstance = (ContactActivity) getActivity();
        allContactView = inflater.inflate(R.layout.contact_main_allfragment, null);
        initContactAllView();

        // 添加数据到adapter
        synchronized (this) {
            // On a retained instance this gives the new list view whatever a previous load already
            // put in allUsersList.
            contactAllAdapter.setAllUsers(allUsersList);
            showAllContactsListView.setAdapter(contactAllAdapter);
        }

        // Must follow initContactAllView, which assigns right_letter, the list and the dialog text
        // view.
        initRightLetterView();
        return allContactView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        L.d(TAG, "分组界面---onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Re-reads the visible texts from resources after the language is applied; language values 1
     * and 2 set the same strings, and any other value leaves the texts as inflated.
     */
    @Override
    public void onResume() {
        //人工干预多语言
        super.updateIMLanguageWithType();
        switch (super.getSpUtil().getLZIMLanguage()) {
            case 1:
                search_view_text.setText(getString(R.string.public_search));
                tv_function_org.setText(getString(R.string.contact_org));
                tv_function_publicgroup.setText(getString(R.string.contact_publicgroup));
                tv_function_mixgroup.setText(getString(R.string.contact_mixgroup));
                tv_contact_ListViewTitle.setText(getString(R.string.contact_all_friends));
                break;
            case 2:
                search_view_text.setText(getString(R.string.public_search));
                tv_function_org.setText(getString(R.string.contact_org));
                tv_function_publicgroup.setText(getString(R.string.contact_publicgroup));
                tv_function_mixgroup.setText(getString(R.string.contact_mixgroup));
                tv_contact_ListViewTitle.setText(getString(R.string.contact_all_friends));
                break;
            default:
                break;
        }

        // super.onResume runs only after the texts are updated.
        super.onResume();

        // Posted from the main thread, so EventBus calls onEventMainThread directly, which hands
        // the database query to LZAsyncTask.DUAL_THREAD_EXECUTOR.
        LZEventBusMessage loadUserListMsg = new LZEventBusMessage();
        loadUserListMsg.what = HANDLE_LOAD_USERDATA_START;
        eventBus.post(loadUserListMsg);

        // Shows or hides the group badge on this header from the stored notifications.
        LZEventBusMessage updateGroupNotifyMsg = new LZEventBusMessage();
        updateGroupNotifyMsg.what = HANDLE_UPDATE_GROUP_NOTIFICATION;
        eventBus.post(updateGroupNotifyMsg);

        // Reinstalls the IM listeners on every resume, replacing whatever listener objects were
        // set before, including the one set by a pull-down.
        registeIQListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops callbacks and messages the adapter still has queued so they don't run while the
        // fragment is paused.
        contactAllAdapter.removeCallbacksAndMessagesForAdapter();
    }

    /**
     * Only logs that the service is bound.
     */
    protected void bindIMServiceFinish() {
        L.d(TAG, "绑定服务完成");
    }

    public View getContactAllHeaderView() {
        return contactAllHeaderView;
    }

    /**
     * Also sets the row click listener, so it needs the list from initContactAllView.
     */
    private void initRightLetterView() {
        // 将有点隐藏的TextView传递到控件
        right_letter.setTextView(character_filter_dialog);
        showAllContactsListView.setOnItemClickListener(this);
        // 右边侧边字母修改对梆哪头部title值的监听
        right_letter.setOnTouchingLetterChangedListener(new LZLetterView.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 调用方法使大图不加载
                ImageLoader.getInstance().setPauseWork(true);
                // 该字母首次出现的位置
                int position = contactAllAdapter.getPositionForSection(s.charAt(0));

                if (position != -1) {
                    // 列表前有头部视图，位置需要偏移
                    showAllContactsListView.setSelection(position + showAllContactsListView.getHeaderViewsCount());
                }
                // 使其重新加载大图
                ImageLoader.getInstance().setPauseWork(false);
            }
        });
    }

    /**
     * Assigns three listener fields on the static ImService.imSmack; each callback only posts a
     * message, so the real handling happens in onEventMainThread on the main thread. If imSmack is
     * null the first assignment throws, the catch ignores it and no listener is installed.
     */
    private void registeIQListener() {
        try {
            ImService.imSmack.iIQForUserSettingInterface = new IIQForUserSettingAbatract() {
                // 更新用户个性签名的广播监听
                @Override
                public void receiveIQForPersonalmsg(boolean personalmsgResult, String userID, String personalMsg) {
                    // Only successful signature updates are posted, carrying the user id and the
                    // new text under the keys "userid" and "personalmsg".
                    if (personalmsgResult) {
                        LZEventBusMessage message = new LZEventBusMessage();
                        message.what = HANDLER_UPDATE_USER_PERSONALMSG_SUCCESS;
                        message.getData().putString("userid", userID);
                        message.getData().putString("personalmsg", personalMsg);
                        eventBus.post(message);
                    }
                }
            };

            // 群通知，成为管理员的监听
            ImService.imSmack.iIQForPublicGroupNotificationInterface = new IIQForPublicGroupNotificationAbatract() {
                @Override
                public void receiverShowGroupNotificationToast(boolean isShowNotificationToast) {
                    // A false flag posts nothing, so the badge is left as it is.
                    if (isShowNotificationToast) {
                        L.d(TAG, "收到未处理的群消息");
                        LZEventBusMessage message = new LZEventBusMessage();
                        message.what = HANDLER_SHOW_GROUPMSG_TOAST;
                        eventBus.post(message);
                    }
                }

                // 撤销管理员，刷新
                @Override
                public void receiverIQForRemoveAdminWithContactActivity(
                        PublicGroupNotificationModel notificationModel) {
                    // Losing or gaining admin rights reuses the badge message, which re-checks the
                    // badge on both headers and the main tab.
                    LZEventBusMessage message = new LZEventBusMessage();
                    message.what = HANDLER_SHOW_GROUPMSG_TOAST;
                    eventBus.post(message);
                }

                // 添加管理员，刷新
                @Override
                public void receiverIQForAddAdminWithContactActivity(PublicGroupNotificationModel notificationModel) {
                    LZEventBusMessage message = new LZEventBusMessage();
                    message.what = HANDLER_SHOW_GROUPMSG_TOAST;
                    eventBus.post(message);
                }

            };

            // 监听好的在线状态广播
            ImService.imSmack.iPresenceForOnLineUserInterface = new IPresenceForOnLineUserAbstract() {
                /* 1.处理当前在线用户好友的状态 */
                @Override
                public void receivePresenceForOnLineUser(String userid, String status) {
                    // 这里只是修改了对象的状态，并没有修改数据库中的在线状态，因为只有当前在线才会接收到消息。所以及时，有可能用户主动退出了，也不会收到离线状态更新到adapter中。
                    // 因此，将用户收到的好友在线状态都保存在内存中
                    if (contactActivityInstance.receivePresenceUserModel.containsKey(userid)) {
                        // Keeps only the newest status per user id; the database is not changed,
                        // so the map is the only place that status lives.
                        contactActivityInstance.receivePresenceUserModel.remove(userid);
                        contactActivityInstance.receivePresenceUserModel.put(userid, status);
                    } else {
                        contactActivityInstance.receivePresenceUserModel.put(userid, status);
                    }

                    // 组界面列表较为简单，直接全部更新，而全部的界面改为不全部更新
                    ContactActivity.isNeedUpdateUserGroup = true;

                    // Only redraws the rows; the user list itself is not reloaded.
                    LZEventBusMessage message = new LZEventBusMessage();
                    message.what = HANDLER_RECEIVE_USERPRSENCE_UPDATE;
                    eventBus.post(message);
                }

            };

        } catch (Exception e) {
        }

    }

    /**
     * 初始化全部联系人的布局控件
     */
    private void initContactAllView() {
        // Builds the list, its header and the listeners; it must run before setAdapter in
        // onCreateView.
        pullToRefreshListView = (LZPullToRefreshListView) allContactView.findViewById(R.id.all_contact_show_all_contacts);

        showAllContactsListView = pullToRefreshListView.getRefreshableView();
        pullToRefreshListView.setPullRefreshEnabled(true);

        /** 去掉showAllFriendsListView分割线 **/
        showAllContactsListView.setDivider(null);
        // Inflated with no parent, so its layout params come from the list when it is added.
        contactAllHeaderView = (LinearLayout) View.inflate(contactActivityInstance, R.layout.contact_main_allfragment_header, null);

        //初始化组织，分组,混合组head
        contact_main_header_group_org_iv = (ImageView) contactAllHeaderView.findViewById(R.id.contact_main_header_group_org_iv);
        contact_main_header_group_publicgroup_iv = (ImageView) contactAllHeaderView.findViewById(R.id.contact_main_header_group_publicgroup_iv);
        contact_main_header_group_mixgroup_iv = (ImageView) contactAllHeaderView.findViewById(R.id.contact_main_header_group_mixgroup_iv);

        // Each of the three group icons gets the same right padding from one dimension resource.
        contact_main_header_group_org_iv.setPadding(0, 0, (int) getResources().getDimension(R.dimen.contact_main_header_group_image_marginRight), 0);
        contact_main_header_group_publicgroup_iv.setPadding(0, 0, (int) getResources().getDimension(R.dimen.contact_main_header_group_image_marginRight), 0);
        contact_main_header_group_mixgroup_iv.setPadding(0, 0, (int) getResources().getDimension(R.dimen.contact_main_header_group_image_marginRight), 0);
        tv_contact_ListViewTitle = (TextView) contactAllHeaderView.findViewById(R.id.tv_contact_group_title);
        // Added before the adapter is set in onCreateView; on Android versions before 4.4, adding
        // a header after setAdapter throws.
        showAllContactsListView.addHeaderView(contactAllHeaderView);

        // The header now belongs to the list, so the list's findViewById reaches these views
        // inside it.
        rl_goto_publicgroup = (RelativeLayout) showAllContactsListView.findViewById(R.id.rl_goto_publicgroup);
        rl_goto_organization = (RelativeLayout) showAllContactsListView.findViewById(R.id.rl_goto_organization);
        rl_goto_mixgroup = (RelativeLayout) showAllContactsListView.findViewById(R.id.rl_goto_mixgroup);
        tv_function_org = (TextView) showAllContactsListView.findViewById(R.id.tv_function_org);
        tv_function_publicgroup = (TextView) showAllContactsListView.findViewById(R.id.tv_function_publicgroup);
        tv_function_mixgroup = (TextView) showAllContactsListView.findViewById(R.id.tv_function_mixgroup);

        // contactAllHeaderView文本搜索框
        searchView = (LinearLayout) showAllContactsListView.findViewById(R.id.search);
        contact_main_separate = (RelativeLayout) showAllContactsListView.findViewById(R.id.contact_main_separate);
        search_view_text = (TextView) searchView.findViewById(R.id.search_view_text);
        // 首字Dialog
        right_letter = (LZLetterView) allContactView.findViewById(R.id.contact_right_letter);
        character_filter_dialog = (TextView) allContactView.findViewById(R.id.contact_character_filter_dialog);

        // 设置右侧边距
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchView.getLayoutParams();
        params.setMargins(0, 0, (int) getResources().getDimension(R.dimen.lz_public_searchViewWidget_child_padding_right_for_all), 0);
        searchView.setLayoutParams(params);

        searchView.setOnClickListener(this);
        rl_goto_publicgroup.setOnClickListener(this);
        rl_goto_organization.setOnClickListener(this);
        rl_goto_mixgroup.setOnClickListener(this);
        contact_main_separate.setOnClickListener(this);

        initPullRefreshView();

        // showAllFriendsListView的View布局改变的监听事件
        showAllContactsListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // 手动设定高度
                pullToRefreshListView.setHeaderHeight(contactActivityInstance.mCallBackForAllFragment
                        .onGetGroupFragmentHeaderHeight());
            }
        });

        // Flinging pauses image loading; stopping resumes it and redraws the rows so images for
        // the visible rows load. A touch scroll keeps loading on.
        showAllContactsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // 当停止滚动时,设置为需要加载
                        ImageLoader.getInstance().setPauseWork(false);
                        if (contactAllAdapter != null) {
                            contactAllAdapter.notifyDataSetChanged();
                        }
                        break;
                    // 当用户滚动时，手指没有抬起
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        ImageLoader.getInstance().setPauseWork(false);
                        break;
                    // 由于用户的操作，屏幕产生惯性滚动
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        ImageLoader.getInstance().setPauseWork(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /**
     * Positions count the header views; for a header row getItemAtPosition does not return a
     * UserModel, so taps on it never open a profile.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 只有不是header才能跳转
        if (showAllContactsListView.getItemAtPosition(position) instanceof UserModel) {
            if (view.getId() != R.id.contact_main_separate) {
                UserModel userModel = (UserModel) showAllContactsListView.getItemAtPosition(position);
                // 只有不是自己才能点击，点击自己拒绝跳转
                if (!userModel.getUserID().equals(getSpUtil().getCurrentUserID())) {
                    // Opens the contact's info screen with "Chat_Key" set to "chat" and the tapped
                    // UserModel under "userModel".
                    Intent intent = new Intent(contactActivityInstance, ChatUserContactInfoActivity.class);
                    intent.putExtra("Chat_Key", "chat");
                    intent.putExtra("userModel", userModel);
                    startActivity(intent);
                }
            }

        }
    }

    /**
     * The separator also gets this listener, but only the four ids below start anything.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rl_goto_organization:
                // 组织架构
                Intent gotoOrganizatioActivityIntent = new Intent(contactActivityInstance, OrgActivity.class);
                startActivity(gotoOrganizatioActivityIntent);

                break;
            case R.id.rl_goto_publicgroup:
                Intent gotoGroupActivityIntent = new Intent(contactActivityInstance, PublicGroupActivity.class);
                startActivity(gotoGroupActivityIntent);
                break;
            case R.id.rl_goto_mixgroup:
                // 混合组
                Intent gotoTalkActivityIntent = new Intent(contactActivityInstance, MixGroupListActivity.class);
                startActivity(gotoTalkActivityIntent);
                break;
            case R.id.search:// 联系人搜索
                // The activity changes its title bar visibility before the search screen opens;
                // the "Key" extra tells SearchActivity it was opened from contacts.
                contactActivityInstance.setTitleViewVisibility();
                Intent intent = new Intent(contactActivityInstance, SearchActivity.class);
                intent.putExtra("Key", "contactactivity");
                startActivity(intent);
                break;
        }
    }

    /**
     * Only the view is torn down; the retained instance keeps its list and adapter for the next
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        eventBus.unregister(contactAllEvent);
    }

    /**
     * 下拉刷新组件
     */
    private void initPullRefreshView() {
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            // Sends an IQ to the XMPP server asking for the online-user list; the reply arrives
            // through the listener installed just above.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 去请求更新在线用户
                if (ImService.imSmack != null)
                ImService.imSmack.iPresenceForOnLineUserInterface = new IPresenceForOnLineUserAbstract() {

                    @Override
                    public void receiveIQForPullDownRefreshListView(boolean isRefresh) {
                        isGettingOnLineUser = false;
                        beginRefreshListView();
                    }

                };

                // 因为下拉刷新请求的只是在线用户的名单，所以就不请求在线用户数
                // 开启服务
                if (ImService.imSmack != null && ImService.getLZIMServiceHandler() != null) {
                    // The timeout task is started before the request goes out. If imSmack or
                    // the service handler is null, no request is sent and the pull-down ends
                    // at once.
                    ImService.getLZIMServiceHandler().execute(new PullRefreshTimeOut());

                    // 发送下拉刷新获取在线用户的请求，提交到xmpp服务器
                    ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzlogingdata,
                            R.string.iq_lztype_lzlogingdata_proce_onlineuser, null);

                } else {
                    pullToRefreshListView.onPullDownRefreshComplete();
                }

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
    }

    /**
     * Called from the pull-down reply; all work is posted to the UI thread because the list, the
     * adapter and the pull view are touched.
     */
    @Override
    protected void beginRefreshListView() {
        L.d(TAG, "收到最新在线用户，执行下拉刷新");
        // Sets the shared LZDataManager flag before the list is rebuilt.
        LZDataManager.isPullToRefreshListView = true;
        // 当下拉刷新的时候直接刷新界面
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // 查询并赋值用户列表
                allUsersList = new UserDB(getActivity()).getUsersAndSortList(1, null,
                        true, null);

                // 将在线用户存在内存中
                for (int i = 0; i < allUsersList.size(); i++) {
                    // Copies each user's non-empty stored status into the shared map; users
                    // without one keep any entry they already had there, unlike the
                    // presence-with-group case in lzEvent, which removes such entries.
                    UserModel userModel = allUsersList.get(i);
                    String userid = userModel.getUserID();
                    OnlineUserModel onlineUserModel = onlineUserDB.getOnlineUserModelByUserID(userid);

                    // 判断是否状态为空
                    if (onlineUserModel != null && !TextUtils.isEmpty(onlineUserModel.getStatus())) {
                        if (contactActivityInstance.receivePresenceUserModel.containsKey(userid)) {
                            contactActivityInstance.receivePresenceUserModel.remove(userid);
                            contactActivityInstance.receivePresenceUserModel
                                    .put(userid, onlineUserModel.getStatus());
                        } else {
                            contactActivityInstance.receivePresenceUserModel
                                    .put(userid, onlineUserModel.getStatus());
                        }
                    }
                }

                // 刷新数据
                contactAllAdapter.setAllUsers(allUsersList);
                contactAllAdapter.notifyDataSetChanged();

                // Asks the activity to refresh the group fragment with the new statuses.
                contactActivityInstance.mCallBackForAllFragment.onRefreshGroupFragment();

                // Ends the pull only after the adapter has the new list.
                pullToRefreshListView.onPullDownRefreshComplete();

            }
        });

    }

    /**
     * Does the same reload and status copy as beginRefreshListView, but on the calling thread and
     * without ending a pull or refreshing the group fragment.
     */
    @Override
    public void onRefreshAllFragment() {
        // 查询并赋值用户列表
        allUsersList = new UserDB(getActivity()).getUsersAndSortList(1, null, true,
                null);

        // 将在线用户存在内存中
        for (int i = 0; i < allUsersList.size(); i++) {
            UserModel userModel = allUsersList.get(i);
            String userid = userModel.getUserID();
            OnlineUserModel onlineUserModel = onlineUserDB.getOnlineUserModelByUserID(userid);

            // 判断是否状态为空
            if (onlineUserModel != null && !TextUtils.isEmpty(onlineUserModel.getStatus())) {
                if (contactActivityInstance.receivePresenceUserModel.containsKey(userid)) {
                    contactActivityInstance.receivePresenceUserModel.remove(userid);
                    contactActivityInstance.receivePresenceUserModel.put(userid, onlineUserModel.getStatus());
                } else {
                    contactActivityInstance.receivePresenceUserModel.put(userid, onlineUserModel.getStatus());
                }
            }
        }

        // 刷新数据
        contactAllAdapter.setAllUsers(allUsersList);
        contactAllAdapter.notifyDataSetChanged();
    }

    /**
     * Refresh request meant for the group fragment; it has nothing to do here.
     */
    @Override
    public void onRefreshGroupFragment() {

    }

    /**
     * Height request meant for the group fragment; this side returns 0.
     */
    @Override
    public int onGetGroupFragmentHeaderHeight() {
        return 0;
    }

    /**
     * The EventBus subscriber; only onEventMainThread is found as a handler, and lzEvent is a
     * plain method it calls.
     */
    protected class ContactAllEvent {

        public void onEventMainThread(LZEventBusMessage msg) {
            // Writes each message code to a log file under a ContactActivity tag before handling
            // it.
            L.log2File("ContactActivity.onEventMainThread.what", String.format("%s", msg.what));
            lzEvent(msg);
        }

        public void lzEvent(LZEventBusMessage msg) {
            switch (msg.what) {
                case HANDLE_LOAD_USERDATA_START:
                    // A new task is made each time; earlier tasks are not cancelled, so the last
                    // one to finish sets allUsersList.
                    loadUserDataAsyncTask = new LoadUserDataAsyncTask();
                    LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(loadUserDataAsyncTask);
                    break;
                case HANDLE_LOAD_USERDATA_SUCCESS:
                    // 给adapter的所有用户进行赋值
                    contactAllAdapter.setAllUsers(allUsersList);
                    contactAllAdapter.notifyDataSetChanged();
                    break;
                case HANDLER_RECEIVE_USERPRSENCE_UPDATE:
                    contactAllAdapter.notifyDataSetChanged();
                    break;
                case HANDLER_DELUSER_SUCCESS:
                    // Reloads the list synchronously on the main thread.
                    allUsersList = new UserDB(getActivity()).getUsersAndSortList(1,
                            null, true, null);
                    contactAllAdapter.setAllUsers(allUsersList);
                    contactAllAdapter.notifyDataSetChanged();

                    break;
                // 显示红点
                case HANDLER_SHOW_GROUPMSG_TOAST:
                    // Updates the badge on the group list header, on this fragment's header (both
                    // taken from the activity), and on the main tab.
                    setGroupNotificationTabBadgeVisibility(contactActivityInstance.getContactGroupExpandListHeaderView());
                    setGroupNotificationTabBadgeVisibility(contactActivityInstance.getContactAllHeaderView());
                    MainActivity.mainInstance.setGroupNotificationTabBadgeVisibility();
                    break;

                // Unlike the other refresh paths, a user whose stored status is missing or empty
                // is also removed from the shared map. Example: if user A maps to a status but
                // OnlineUserDB has no row for A, A's entry is deleted before the adapter redraws.
                case HANDLER_RECEIVE_USERPRSENCE_WITH_USERGROUP:
                    // 重新赋值，这样就使不在线用户也可以更新状态
                    allUsersList = new UserDB(getActivity()).getUsersAndSortList(1,
                            null, true, null);

                    /**
                     * 这部分目前只是考虑当系统收到在线状态信息，和下拉刷新的时候走,当前为只要收到在线状态即刷新，后台少量在线的用户可以实现此种功能.
                     * 此种方式如上，一定要确保所有用户都是按照先离线后在线的顺序来的，当前此种方式只适合是刷新列表调用，而不能成为判断本人是否在线的判断条件，因为 这个收状态是异步的,有可能在设置自己在线状态之前收到这个消息.
                     * 此时如果本手机登陆的用户为第一个在线，则收不到这条状态.
                     */
                    // 循环更新所有用户的在线离线状态
                    for (int i = 0; i < allUsersList.size(); i++) {
                        UserModel user = allUsersList.get(i);
                        String userid = user.getUserID();
                        // 获取在线用户的对象
                        OnlineUserModel onlineUserModel = onlineUserDB.getOnlineUserModelByUserID(userid);

                        if (onlineUserModel != null && !TextUtils.isEmpty(onlineUserModel.getStatus())) {
                            if (contactActivityInstance.receivePresenceUserModel.containsKey(userid)) {
                                contactActivityInstance.receivePresenceUserModel.remove(userid);
                                contactActivityInstance.receivePresenceUserModel.put(userid,
                                        onlineUserModel.getStatus());
                            } else {
                                contactActivityInstance.receivePresenceUserModel.put(userid,
                                        onlineUserModel.getStatus());
                            }
                        } else {
                            if (contactActivityInstance.receivePresenceUserModel.containsKey(userid)) {
                                contactActivityInstance.receivePresenceUserModel.remove(userid);
                            }
                        }
                    }

                    contactAllAdapter.setAllUsers(allUsersList);
                    contactAllAdapter.notifyDataSetChanged();
                    break;

                case HANDLE_REGISTER_LISTENER:
                    registeIQListener();
                    break;
                case HANDLE_UPDATE_GROUP_NOTIFICATION:
                    // 获取Public group notification 表中所有notification的条数
                    setGroupNotificationTabBadgeVisibility(contactAllHeaderView);
                    break;
            }
        }
    }

    /**
     * Assigns a new list object rather than changing the one the adapter holds, then posts the
     * success message; whichever thread runs it, onEventMainThread delivers that message on the
     * main thread.
     */
    public class LoadUserDataAsyncTask implements Runnable {
        @Override
        public void run() {
            // 查询并赋值用户列表
            allUsersList = new UserDB(getActivity()).getUsersAndSortList(1, null,
                    true, null);
            LZEventBusMessage message = new LZEventBusMessage();
            message.what = HANDLE_LOAD_USERDATA_SUCCESS;
            eventBus.post(message);
        }
    }
}
