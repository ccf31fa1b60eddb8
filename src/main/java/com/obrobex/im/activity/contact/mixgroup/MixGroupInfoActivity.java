/*
 * Shows one discussion group passed in the "mixGroupModel" intent extra: its name, a grid of
 * members, and rows to rename it, open the full member list, search or download its chat log, and
 * quit. Server callbacks are installed on ImService.imSmack in onResume and turned into Message
 * codes for mHandler, which runs on the main thread and refreshes the views by rereading the group
 * and its members from PublicGroupDB and UserDB. mixGroupModel, userModels and the mod flag are
 * shared by the callbacks, the handler, the click paths and onActivityResult. The caller gets a
 * result on leaving: "mod" (plus "groupid" when true) from backToChatView, or "quitMixGroup" after
 * a confirmed quit.
 */
package com.obrobex.im.activity.contact.mixgroup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.contact.PublicUserListActivity;
import com.obrobex.im.activity.contact.chat.ChatActivity;
import com.obrobex.im.activity.contact.chat.ChatLogActivity;
import com.obrobex.im.adapter.MixGroupGridAdapter;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IIQForChatLogAbatract;
import com.obrobex.im.interfaces.IIQForMixGroupAbatract;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZGridView;
import com.obrobex.im.view.LZPullToRefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import loadimage.ImageLoader;

/**
 * 显示讨论组信息
 */
@SuppressLint("HandlerLeak")
public class MixGroupInfoActivity extends ActivitySupport implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Log tag passed to L.d by this activity.
     */
    private static final String TAG = "MixGroupInfoActivity";

    // 选择人员返回来的标识
    private static final int CHOOSE_PEOPLE_RESULT = 0x0001;

    /**
     * Request code for the rename screen started from the name row; onActivityResult matches it to
     * reload the renamed group.
     */
    private static final int SET_MIXGROUPNAME_RESULT = 0x0002;

    /**
     * Handler code posted by receiveIQForAddUser; message.obj carries the updated PublicGroupModel
     * sent by the server.
     */
    private static final int ADD_USER_TO_MIXGROUP_RESULT = 0x0003;

    // 退出头脑风暴成功
    private static final int QUIT_MIXGROUP_SUCCESS = 0x0004;

    // 聊天记录为空
    private static final int HANDLE_CHATLOG_NULL = 0x0005;

    // 聊天记录下载成功
    private static final int HANDLE_CHATLOG_DOWNLOAD_SUCCESS = 0x0006;

    // 有成员退出讨论组
    private static final int MEMBER_QUIT_MIXGROUP_SUCCESS = 0x0007;

    // 开始下载聊天记录,显示进度对话框
    private static final int HANDLE_CHATLOG_DOWNLOAD_START = 0x0008;

    // 消除网络判断对话框
    private static final int HANDLE_DISMISS_NET_DIALOG = 0x0009;

    /**
     * Handler code posted when a rename request succeeds; the handler rereads the shown group from
     * PublicGroupDB and redraws its name.
     */
    private static final int HANDLE_SET_MIXGROUP = 10;

    // 加载列表
    private static final int HANDLE_INIT_MIXGROUP_USERLIST = 11;
    // 加载讨论组用户完成
    private static final int HANDLE_LOAD_MIXGROUP_USERLIST_SUCCESS = 12;

    /**
     * Group on screen; first read from the intent, then replaced by fresh copies from
     * PublicGroupDB after renames, additions and departures, and passed to every child screen and
     * server request.
     */
    private PublicGroupModel mixGroupModel;

    // 标记是否群组被mod
    private boolean mod = false;

    // 头脑风暴中的用户列表
    private ArrayList<UserModel> userModels;

    // 加载讨论组成员的任务
    private LoadMixGroupUserListAsyncTask loadMixGroupUserListAsyncTask;

    /**
     * Shows the group name; set again from mixGroupModel on every refresh path.
     */
    private TextView groupmodel_name;

    /**
     * Row that opens MixGroupSetNameActivity.
     */
    private RelativeLayout talk_groupmodel_name;

    /**
     * Row that opens the full member list; visible only while the group has more than 11 members.
     */
    private RelativeLayout load_talk_groupmodel_user;

    /**
     * Chat-log download row, shown and clickable only when the chat-log feature flag is on.
     */
    private RelativeLayout load_download_mixgroupmodel_chatlog;

    private RelativeLayout load_search_mixgroupmodel_chatlog;

    /**
     * Member-count text, built as the count followed by the public_member string, e.g. "12" plus
     * that string.
     */
    private TextView talk_groupmodel_user_num;

    /**
     * Member grid backed by gridUserModelAdapter; a tap on another member opens a one-to-one chat.
     */
    private LZGridView gv_groupmodel_user;

    /**
     * Inflated from chat_mixgroup_info and passed to bringChildToFront on the member grid.
     */
    private View gvFooterView;

    /**
     * Quit button; a confirmation dialog comes before the quit request is sent.
     */
    private Button exit_current_talk_groupmodel;

    // 主界面滚动条
    private LZPullToRefreshScrollView mPullScrollView;
    /**
     * Inner scroll view of mPullScrollView; onCreate moves the page content into it.
     */
    private ScrollView mScrollView;

    /**
     * Grid adapter; the HANDLE_LOAD_MIXGROUP_USERLIST_SUCCESS path replaces it with a new
     * instance, the other refresh paths give it a new list.
     */
    private MixGroupGridAdapter gridUserModelAdapter;

    /**
     * Created in initMixGroupModelData; every refresh reads the group through it, so it must exist
     * before any handler message that touches the group.
     */
    private PublicGroupDB publicGroupDB;

    /**
     * Created next to publicGroupDB; source of the member list for the group ID.
     */
    private UserDB userDB;

    /**
     * Progress dialog shown while a chat-log download is pending and dismissed when the server
     * answers with either a log or an empty result; onKeyDown also checks it.
     */
    private Dialog downLoadChatLogDialog;

    /**
     * Setup order matters: the layout is set, the content is moved into the scroll view, views are
     * found, and only then is data loaded, because initMixGroupModelData writes into views found
     * by initMixGroupModelInfoView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mix_groupmodel_info);
        // Registered with ExitAppliation, whose finishToMixGroupListActivityWithMixGroupInfo is
        // called when this group is quit from another client.
        ExitAppliation.getInstance().addActivity(this);
        LZImApplication.getInstance().addNowTabActivity(this);

        mPullScrollView = (LZPullToRefreshScrollView) findViewById(R.id.mixgroupinfo_scrollview);
        // The content LinearLayout is detached from its inflated parent before being added to the
        // inner ScrollView, because an Android View can have only one parent and addView throws if
        // it already has one.
        mScrollView = mPullScrollView.getRefreshableView();
        LinearLayout linearly = (LinearLayout) findViewById(R.id.mixgroupinfo_linearly);
        ViewGroup parent = (ViewGroup) linearly.getParent();
        parent.removeView(linearly);
        mScrollView.addView(linearly);

        initMixGroupModelInfoTitleView();

        initMixGroupModelInfoView();

        initDownLoadChatLogDialog();

        initMixGroupModelData();
    }

    /**
     * The callbacks are set here rather than in onCreate, so this screen becomes their receiver
     * again each time it returns to the front.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        ImageLoader.getInstance().onActivityResume();

        // The listener slots on ImService.imSmack are plain fields, so this replaces whatever
        // listeners were set before.
        registerIQListener();

        // mod is set by a rename result or by a rename from another client; the name is redrawn
        // from the current model when the screen returns.
        if (mod)
            groupmodel_name.setText(mixGroupModel.getGroupName());

        // Records this screen's name as the current activity in the shared preferences helper.
        LZImApplication.getInstance().getSpUtil().setCurrentActiviry(getCurrentActivityName());
    }

    @Override
    protected void registerIQListener()
    {
        // Each callback filters its input and posts a handler code; only the other-client rename
        // updates views directly, through runOnUiThread, and the other-client quit closes screens
        // through ExitAppliation.
        ImService.imSmack.iIQForMixGroupInterface = new IIQForMixGroupAbatract()
        {
            @Override
            public void receiveIQForQuit(boolean quitResult, String groupid, String userid)
            {
                if (quitResult)
                {
                    // Ignored unless the quit is for the shown group and by the current user;
                    // quits by others come through receiveIQForSetQuit instead.
                    if (mixGroupModel != null && mixGroupModel.getGroupID().equals(groupid)
                            && getCurrentUserID().equals(userid))
                    {
                        Message message = new Message();
                        message.what = QUIT_MIXGROUP_SUCCESS;
                        mHandler.sendMessage(message);
                    }
                }
            }

            @Override
            public void receiveIQForSetQuit(boolean quitResult, String userid, String username, String groupid)
            {
                if (quitResult)
                {
                    // The handler needs groupid to ignore departures from other groups; username
                    // is carried along but the handler reads only groupid.
                    HashMap<String, String> resultData = new HashMap<String, String>();
                    resultData.put("username", username);
                    resultData.put("groupid", groupid);

                    Message message = new Message();
                    message.obj = resultData;
                    message.what = MEMBER_QUIT_MIXGROUP_SUCCESS;
                    mHandler.sendMessage(message);
                }
            }

            @Override
            public void receiveIQForAddUser(PublicGroupModel mixGroupModel)
            {
                // groupName && userList
                L.d(TAG, mixGroupModel.getGroupName() + "");
                // The whole model is forwarded; the handler compares its group ID with the shown
                // one before reloading.
                Message message = new Message();
                message.what = ADD_USER_TO_MIXGROUP_RESULT;
                message.obj = mixGroupModel;
                mHandler.sendMessage(message);
            }

            @Override
            public void receiveIQForMod(boolean modResult, String groupid)
            {
                // groupid is not compared here; the handler rereads the group by the shown model's
                // own ID.
                if (modResult)
                {
                    Message message = new Message();
                    message.what = HANDLE_SET_MIXGROUP;
                    mHandler.sendMessage(message);
                }
            }

            @Override
            public void receiveIQForSetModMixGroupPCAndAndroidOnLine(final String groupid, final String groupname)
            {
                if (mixGroupModel != null && mixGroupModel.getGroupID().equals(groupid))
                {
                    // Setting mod makes backToChatView report the rename with the group ID and
                    // makes onResume redraw the name.
                    mod = true;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            groupmodel_name.setText(groupname);
                            // Reloads the model from the database so fields besides the name stay
                            // in step with the new name.
                            mixGroupModel = publicGroupDB.getPublicGroupModel(groupid);
                        }
                    });
                }
            }

            @Override
            public void receiveIQForSetQuitPCAndAndroidOnLine()
            {
                // The group was quit from another client, so the app is unwound to the group list
                // through ExitAppliation.
                ExitAppliation.getInstance().finishToMixGroupListActivityWithMixGroupInfo();
            }
        };

        ImService.imSmack.iIQForChatLogInterface = new IIQForChatLogAbatract()
        {
            @Override
            public void receiveIQForDownloadChatLogSuccess(boolean chatLogResult)
            {
                // Only a true result starts the move to the chat-log search screen.
                if (chatLogResult)
                {
                    Message message = new Message();
                    message.what = HANDLE_CHATLOG_DOWNLOAD_SUCCESS;
                    mHandler.sendMessage(message);
                }
            }

            @Override
            public void receiveIQForDownloadChatLogNull(boolean chatlogisnull)
            {
                // Only a true flag shows the empty-log dialog.
                if (chatlogisnull)
                {
                    Message message = new Message();
                    message.what = HANDLE_CHATLOG_NULL;
                    mHandler.sendMessage(message);
                }
            }

        };

    }

    /**
     * getNavAreaControl is called before touching nav_titleText and nav_text_left_btn, which are
     * inherited ActivitySupport fields.
     */
    private void initMixGroupModelInfoTitleView()
    {
        super.getNavAreaControl();

        nav_titleText.setVisibility(View.VISIBLE);
        nav_text_left_btn.setVisibility(View.VISIBLE);

        nav_titleText.setText(getResources().getString(R.string.contact_chatinfo));
        nav_text_left_btn.setText(getResources().getString(R.string.public_back));

        nav_text_left_btn.setOnClickListener(this);
    }

    private void initMixGroupModelInfoView()
    {
        gvFooterView = View.inflate(this, R.layout.chat_mixgroup_info, null);

        groupmodel_name = (TextView) findViewById(R.id.groupmodel_name);

        talk_groupmodel_name = (RelativeLayout) findViewById(R.id.talk_groupmodel_name);

        load_talk_groupmodel_user = (RelativeLayout) findViewById(R.id.load_talk_groupmodel_user);

        load_download_mixgroupmodel_chatlog = (RelativeLayout) findViewById(R.id.rl_download_chat_log);

        load_search_mixgroupmodel_chatlog = (RelativeLayout) findViewById(R.id.rl_search_chat_log);

        talk_groupmodel_user_num = (TextView) findViewById(R.id.talk_groupmodel_user_num);

        gv_groupmodel_user = (LZGridView) findViewById(R.id.gv_groupmodel_user);

        exit_current_talk_groupmodel = (Button) findViewById(R.id.exit_current_talk_groupmodel);

        talk_groupmodel_name.setOnClickListener(this);

        // When the chat-log flag is off, the download row and its divider are hidden and get no
        // click listener; the search row below is wired either way.
        if (LZImApplication.getInstance().getSpUtil().getOpenChatlogFunction())
        {
            findViewById(R.id.mixgroupinfo_line5).setVisibility(View.VISIBLE);
            load_download_mixgroupmodel_chatlog.setVisibility(View.VISIBLE);
            load_download_mixgroupmodel_chatlog.setOnClickListener(this);
        }
        else
        {
            findViewById(R.id.mixgroupinfo_line5).setVisibility(View.GONE);
            load_download_mixgroupmodel_chatlog.setVisibility(View.GONE);
        }
        load_search_mixgroupmodel_chatlog.setOnClickListener(this);
        exit_current_talk_groupmodel.setOnClickListener(this);
    }

    private void initDownLoadChatLogDialog()
    {
        // Built once and reused for every download request on this screen.
        downLoadChatLogDialog = DialogUtil.getProgressDialog(MixGroupInfoActivity.this);
    }

    private void initMixGroupModelData()
    {
        publicGroupDB = new PublicGroupDB(this);
        userDB = new UserDB(this);

        // The intent must carry "mixGroupModel"; its group ID is read straight away without a null
        // check.
        mixGroupModel = (PublicGroupModel) getIntent().getSerializableExtra("mixGroupModel");
        // Publishes the shown group ID in a static field of LZDataManager.
        LZDataManager.mixGroupInfoViewGroupID = mixGroupModel.getGroupID();

        groupmodel_name.setText(mixGroupModel.getGroupName());

        // Member list for this group ID read from UserDB.
        userModels = userDB.getUsersAndSortList(3, mixGroupModel.getGroupID(), true, null);
        // 大于11显示人数列表按钮 否则隐藏
        if (userModels.size() > 11)
        {
            // Threshold example: 12 members show the row with "12" and the member string; 11 or
            // fewer hide it.
            load_talk_groupmodel_user.setVisibility(View.VISIBLE);
            talk_groupmodel_user_num.setText(userModels.size()
                    + getResources().getString(R.string.public_member));
            load_talk_groupmodel_user.setOnClickListener(this);
        }
        else
            load_talk_groupmodel_user.setVisibility(View.GONE);

        // The adapter also gets the group model along with the member list.
        gridUserModelAdapter = new MixGroupGridAdapter(this, userModels);
        gridUserModelAdapter.setPublicGroupModel(mixGroupModel);

        gv_groupmodel_user.setOnItemClickListener(this);
        // 让footerview在后面的view上组织触摸事件
        gv_groupmodel_user.bringChildToFront(gvFooterView);
        // The adapter is set last, after the click listener and footer handling.
        gv_groupmodel_user.setAdapter(gridUserModelAdapter);
    }

    /*
     * Handler用于接收更新数据
     */
    private Handler mHandler = new Handler()
    {
        // The handler is created while the activity is built on the main thread, so every case
        // below runs there and may touch views.
        @Override
        public void handleMessage(Message message)
        {
            super.handleMessage(message);

            switch (message.what)
            {
                case ADD_USER_TO_MIXGROUP_RESULT:

                    // Replies for another group, or with a null model, are dropped without
                    // touching the screen.
                    PublicGroupModel addedGroupModel = (PublicGroupModel) message.obj;
                    if (mixGroupModel == null || addedGroupModel == null
                            || !mixGroupModel.getGroupID().equals(addedGroupModel.getGroupID()))
                        break;
                    if (userModels != null && mixGroupModel != null && userModels.size() > 0)
                        userModels.clear();

                    // 从数据库重新获取用户列表
                    mixGroupModel = publicGroupDB.getPublicGroupModel(mixGroupModel.getGroupID());
                    // If the group is gone from the database, mixGroupModel becomes null and the
                    // views keep their old content.
                    if (mixGroupModel != null)
                    {
                        userModels = userDB.getUsersAndSortList(3, mixGroupModel.getGroupID(), true, null);

                        // setEms sizes the name view to the name length in ems, e.g. a 6-character
                        // name gives a 6-em wide view.
                        groupmodel_name.setEms(mixGroupModel.getGroupName().length());
                        groupmodel_name.setText(mixGroupModel.getGroupName());
                        // 大于11显示人数列表按钮
                        if (userModels.size() > 11)
                        {
                            load_talk_groupmodel_user.setVisibility(View.VISIBLE);
                            load_talk_groupmodel_user.setOnClickListener(MixGroupInfoActivity.this);
                            talk_groupmodel_user_num.setText("" + userModels.size()
                                    + getResources().getString(R.string.public_member));
                        }

                        // New list and group are handed to the adapter, then notifyDataSetChanged
                        // redraws the grid.
                        gridUserModelAdapter.setUserModelList(userModels);
                        gridUserModelAdapter.setPublicGroupModel(mixGroupModel);
                        gridUserModelAdapter.notifyDataSetChanged();
                    }
                    break;

                case QUIT_MIXGROUP_SUCCESS:
                    // Tells the caller the user left the group with "quitMixGroup" true, then
                    // closes the screen.
                    Intent intent = new Intent();
                    intent.putExtra("quitMixGroup", true);
                    setResult(RESULT_OK, intent);

                    finish();
                    L.d(TAG, "成功退出讨论组");
                    break;

                case MEMBER_QUIT_MIXGROUP_SUCCESS:
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> resultData = (HashMap<String, String>) message.obj;

                    // groupid comes from the map built in receiveIQForSetQuit.
                    String groupid = resultData.get("groupid");

                    if (mixGroupModel == null || !mixGroupModel.getGroupID().equals(groupid))
                        break;
                    // If the group no longer exists in the database, nothing is updated.
                    PublicGroupModel quitGroupModel = publicGroupDB.getPublicGroupModel(groupid);
                    if (quitGroupModel == null)
                        break;
                    mixGroupModel = quitGroupModel;
                    // 把用户列表更新
                    if (userModels.size() > 0)
                        userModels.clear();

                    userModels = userDB.getUsersAndSortList(3, mixGroupModel.getGroupID(), true, null);
                    // 大于11的时候才需要显示更多按钮，否则隐藏
                    if (userModels.size() > 11)
                    {
                        load_talk_groupmodel_user.setVisibility(View.VISIBLE);
                        load_talk_groupmodel_user.setOnClickListener(MixGroupInfoActivity.this);
                    }
                    else
                        load_talk_groupmodel_user.setVisibility(View.GONE);

                    groupmodel_name.setText(mixGroupModel.getGroupName());
                    // The count text is refreshed whatever the size, though the row itself only
                    // shows above 11 members.
                    talk_groupmodel_user_num.setText("" + (userModels.size()) + getString(R.string.public_member));

                    // The adapter receives the reloaded group and member list.
                    gridUserModelAdapter.setPublicGroupModel(mixGroupModel);
                    gridUserModelAdapter.setUserModelList(userModels);

                    break;

                case HANDLE_CHATLOG_NULL:

                    if (downLoadChatLogDialog != null && downLoadChatLogDialog.isShowing())
                    {
                        downLoadChatLogDialog.dismiss();
                    }
                    // A single-button dialog tells the user the log is empty, after the progress
                    // dialog is closed.
                    LZDialog.showRadioDialog(MixGroupInfoActivity.this, null,
                            getString(R.string.chatlog_chatlogisnull), getString(R.string.public_ok),
                            HANDLE_CHATLOG_DOWNLOAD_START, null);
                    break;
                case HANDLE_CHATLOG_DOWNLOAD_SUCCESS:

                    if (downLoadChatLogDialog != null && downLoadChatLogDialog.isShowing())
                    {
                        downLoadChatLogDialog.dismiss();
                    }
                    // 跳转到搜索聊天记录界面
                    LZImApplication.getInstance().getSpUtil().setCurrentActiviry("chatlogactivity");
                    // Opens ChatLogActivity in search mode with the same extras the search row
                    // uses in onClick.
                    Intent searchMixGroupChatLog = new Intent(MixGroupInfoActivity.this, ChatLogActivity.class);
                    searchMixGroupChatLog.putExtra("chatLog_Key", "search_publicGroupModel_chatLog");
                    searchMixGroupChatLog.putExtra("publicGroupModel", mixGroupModel);
                    startActivity(searchMixGroupChatLog);
                    break;
                case HANDLE_CHATLOG_DOWNLOAD_START:
                    // Shown only if not already up, so repeated start messages do not stack
                    // dialogs.
                    if (downLoadChatLogDialog != null && !downLoadChatLogDialog.isShowing())
                    {
                        downLoadChatLogDialog.show();
                    }
                    break;
                case HANDLE_DISMISS_NET_DIALOG:
                    // netCheckDialog is an inherited field; backToChatView posts this code only
                    // while it is showing.
                    netCheckDialog.dismiss();
                    break;
                case HANDLE_SET_MIXGROUP:
                    // Rereads the group by its current ID and redraws the name with a width
                    // matching its length.
                    mixGroupModel = publicGroupDB.getPublicGroupModel(mixGroupModel.getGroupID());
                    groupmodel_name.setEms(mixGroupModel.getGroupName().length());
                    groupmodel_name.setText(mixGroupModel.getGroupName());
                    break;
                case HANDLE_INIT_MIXGROUP_USERLIST:
                    // The loader runs on LZAsyncTask.DUAL_THREAD_EXECUTOR off the main thread and
                    // posts HANDLE_LOAD_MIXGROUP_USERLIST_SUCCESS when done.
                    loadMixGroupUserListAsyncTask = new LoadMixGroupUserListAsyncTask();
                    LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(loadMixGroupUserListAsyncTask);
                    break;
                case HANDLE_LOAD_MIXGROUP_USERLIST_SUCCESS:
                    // 显示头脑风暴用户列表按钮
                    if (userModels.size() > 11)
                    {
                        load_talk_groupmodel_user.setVisibility(View.VISIBLE);
                        talk_groupmodel_user_num.setText(userModels.size()
                                + getResources().getString(R.string.public_member));
                        load_talk_groupmodel_user.setOnClickListener(MixGroupInfoActivity.this);
                    }
                    else
                    {
                        load_talk_groupmodel_user.setVisibility(View.GONE);
                    }

                    // A new adapter is built around the list the loader stored in userModels, then
                    // the grid is wired up again.
                    gridUserModelAdapter = new MixGroupGridAdapter(MixGroupInfoActivity.this, userModels);
                    gridUserModelAdapter.setPublicGroupModel(mixGroupModel);

                    gv_groupmodel_user.setOnItemClickListener(MixGroupInfoActivity.this);
                    // 让footerview在后面的view上组织触摸事件
                    gv_groupmodel_user.bringChildToFront(gvFooterView);
                    gv_groupmodel_user.setAdapter(gridUserModelAdapter);

                    // removeCallbacks drops any posts of this runnable still queued on mHandler.
                    if (loadMixGroupUserListAsyncTask != null)
                        mHandler.removeCallbacks(loadMixGroupUserListAsyncTask);
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back with no download dialog showing sets the result and finishes through
        // backToChatView; the key still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && downLoadChatLogDialog != null && !downLoadChatLogDialog.isShowing())
            backToChatView();

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.text_left_btn:
                backToChatView();
                break;
            case R.id.talk_groupmodel_name:
                // The rename screen gets the current model; its result comes back under
                // SET_MIXGROUPNAME_RESULT.
                Intent setGroupModelNameIntent = new Intent(this, MixGroupSetNameActivity.class);
                setGroupModelNameIntent.putExtra("mixGroupModel", mixGroupModel);
                startActivityForResult(setGroupModelNameIntent, SET_MIXGROUPNAME_RESULT);
                break;
            case R.id.load_talk_groupmodel_user:
                // Opens PublicUserListActivity in its "searchTalkGroupModelUser" mode for this
                // group.
                Intent searchTalkGroupModelUserIntent = new Intent(this, PublicUserListActivity.class);
                searchTalkGroupModelUserIntent.putExtra("Group_Key", "searchTalkGroupModelUser");
                searchTalkGroupModelUserIntent.putExtra("mixGroupModel", mixGroupModel);
                startActivity(searchTalkGroupModelUserIntent);
                break;
            case R.id.rl_search_chat_log:

                Intent intent = new Intent(this, ChatLogActivity.class);

                intent.putExtra("chatLog_Key", "search_publicGroupModel_chatLog");
                intent.putExtra("publicGroupModel", mixGroupModel);

                startActivity(intent);
                break;

            case R.id.rl_download_chat_log:
                // The download starts only after isConnectedWithServer gets a ping reply: the
                // progress dialog is posted, then the request is sent, and the answer comes back
                // through iIQForChatLogInterface.
                super.isConnectedWithServer(new ActivitySupport.ConnectWithServerListener()
                {
                    @Override
                    public void onAfterReceivePingIQ(String imServerDate)
                    {
                        Message message = new Message();
                        message.what = HANDLE_CHATLOG_DOWNLOAD_START;
                        mHandler.sendMessage(message);

                        downloadMixGroupChatLog();
                    }
                });
                break;
            case R.id.exit_current_talk_groupmodel:
                // The quit dialog is offered only when the connection object exists; success comes
                // back through receiveIQForQuit as QUIT_MIXGROUP_SUCCESS.
                if (ImService.imSmack != null)
                {
                    LZDialog.showSelectDialog(this, getString(R.string.public_dialog_title),
                            getString(R.string.contact_chatinfo_mixgroup_dialog_quit), getString(R.string.public_ok),
                            getString(R.string.public_cancel), 0, new LZDialog.DialogClickListener()
                            {
                                @Override
                                public void confirm()
                                {
                                    // The quit request carries the whole group model under
                                    // "mixGroupModel".
                                    HashMap<String, Object> otherPara = new HashMap<String, Object>();
                                    otherPara.put("mixGroupModel", mixGroupModel);
                                    ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzmixgroup,
                                            R.string.iq_lztype_lzmixgroup_proce_quit, otherPara);
                                }

                                @Override
                                public void cancel()
                                {
                                }
                            });

                }
                break;
            default:
                break;
        }

    }

    private void downloadMixGroupChatLog()
    {
        // Sends the download-by-time request for this group ID, with empty "msgid" and "datetime"
        // and "downloadtype" 1; nothing is sent without a connection object or a group.
        if (ImService.imSmack != null && mixGroupModel != null)
        {
            HashMap<String, Object> otherPara = new HashMap<String, Object>();
            otherPara.put("msgid", "");
            otherPara.put("datetime", "");
            otherPara.put("dialogid", mixGroupModel.getGroupID());
            otherPara.put("downloadtype", 1);
            ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzchatlog,
                    R.string.iq_lztype_lzchatlog_proce_downloadchatlogbytime, otherPara);
        }
    }

    /**
     * 获取创建人在讨论组用户列表中的位置
     * 
     * @param mixGroupModel
     * @return 创建人的位置,找不到时为-1
     */
    public int getCreaterPositionByPublicGroupModel(PublicGroupModel mixGroupModel)
    {
        // Scans the model's own user list, not the grid's list; e.g. a creator at index 2 returns
        // 2.
        String createrId = mixGroupModel.getCreater();
        LinkedList<UserModel> userModelList = mixGroupModel.getUserList();
        for (int j = 0; j < userModelList.size(); j++)
        {
            if (userModelList.get(j).getUserID().equals(createrId))
            {
                return j;
            }
        }
        // Returned when the creator is not in the list or the list is empty.
        return -1;
    }

    private void backToChatView()
    {
        // The download row's listener is removed first so no new download can start while leaving.
        load_download_mixgroupmodel_chatlog.setOnClickListener(null);

        // The network dialog is closed through the handler rather than directly.
        if (netCheckDialog != null && netCheckDialog.isShowing())
        {
            Message message = new Message();
            message.what = HANDLE_DISMISS_NET_DIALOG;
            mHandler.sendMessage(message);
        }

        // The result always carries "mod"; "groupid" is added only when mod is true, so the caller
        // must check mod first.
        if (mod)
        {
            Intent intent = new Intent();
            intent.putExtra("mod", true);
            intent.putExtra("groupid", mixGroupModel.getGroupID());
            setResult(RESULT_OK, intent);
        }
        else
        {
            Intent intent = new Intent();
            intent.putExtra("mod", false);
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        ImageLoader.getInstance().onActivityPause();
    }

    @Override
    protected void onDestroy()
    {
        // Queued messages are dropped before the fields are nulled, so no handler case runs
        // against nulled views afterwards.
        mHandler.removeCallbacksAndMessages(null);

        talk_groupmodel_user_num.setOnClickListener(null);
        exit_current_talk_groupmodel.setOnClickListener(null);

        mPullScrollView = null;
        mScrollView = null;
        groupmodel_name = null;
        talk_groupmodel_name = null;
        load_talk_groupmodel_user = null;
        load_download_mixgroupmodel_chatlog = null;
        load_search_mixgroupmodel_chatlog = null;
        // Frees the cached drawing bitmaps of the grid and footer before dropping them.
        gv_groupmodel_user.destroyDrawingCache();
        gv_groupmodel_user = null;
        gvFooterView.destroyDrawingCache();
        gvFooterView = null;
        talk_groupmodel_user_num = null;
        exit_current_talk_groupmodel = null;
        talk_groupmodel_user_num = null;
        exit_current_talk_groupmodel = null;
        downLoadChatLogDialog = null;
        mixGroupModel = null;
        loadMixGroupUserListAsyncTask = null;
        if (userModels.size() > 0)
            userModels.clear();
        userModels = null;
        // The adapter's own data is cleared before the reference is dropped.
        gridUserModelAdapter.cleanAdapterData();
        gridUserModelAdapter = null;
        publicGroupDB = null;
        userDB = null;
        mHandler = null;
        super.onDestroy();
    }

    /**
     * 点击其他成员时进入与其的单聊界面
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The tapped member is read from the grid; tapping your own entry does nothing.
        UserModel userModel = (UserModel) gv_groupmodel_user.getItemAtPosition(position);
        String userid = userModel.getUserID();
        // For any other member, a one-to-one chat opens with the dialog ID from
        // LZDataManager.GetDialogID(member ID, current user ID) and the member's display name as
        // title.
        if (!LZImApplication.getInstance().getSpUtil().getCurrentUserID().equals(userid))
        {
            Intent intent = new Intent(MixGroupInfoActivity.this, ChatActivity.class);
            intent.putExtra("Chat_Key", "chat");
            intent.putExtra("dialogID",
                    LZDataManager.GetDialogID(userModel.getUserID(), LZImApplication.getInstance().getSpUtil()
                            .getCurrentUserID()));
            intent.putExtra("chatTitleContent", userModel.getShowUserName());
            startActivity(intent);
        }
    }

    /**
     * 讨论组修改界面返回监听
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 人员选择返回数据
        if (requestCode == CHOOSE_PEOPLE_RESULT && resultCode == RESULT_OK)
        {
            // Chosen users are sent with the group in an add-user request; the server reply
            // arrives through receiveIQForAddUser, which reloads the grid.
            if (data != null && ImService.imSmack != null)
            {
                @SuppressWarnings("unchecked")
                ArrayList<UserModel> checkedUserModelList = (ArrayList<UserModel>) data
                        .getSerializableExtra("checkedUserModelList");
                HashMap<String, Object> otherPara = new HashMap<String, Object>();
                otherPara.put("mixGroupModel", mixGroupModel);
                otherPara.put("userModelList", checkedUserModelList);
                ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzmixgroup,
                        R.string.iq_lztype_lzmixgroup_proce_adduser, otherPara);
            }
        }
        // 讨论组名称修改界面
        else if (requestCode == SET_MIXGROUPNAME_RESULT && resultCode == RESULT_OK)
        {
            if (data != null)
            {
                String groupid = (String) data.getSerializableExtra("groupid");
                // The rename result must carry a Boolean "mod" extra, since a missing value would
                // throw when unboxed.
                mod = (Boolean) data.getSerializableExtra("mod");
                PublicGroupDB publicGroupDB = new PublicGroupDB(MixGroupInfoActivity.this);
                // The group is reread and the name redrawn only if it still exists in the
                // database.
                if (publicGroupDB.getPublicGroupModel(groupid) != null)
                {
                    mixGroupModel = publicGroupDB.getPublicGroupModel(groupid);
                    groupmodel_name.setText(mixGroupModel.getGroupName());
                }
            }
        }
    }

    /**
     * Runnable run on a background executor: it fills userModels and tells the handler, which
     * rebuilds the grid on the main thread.
     */
    private class LoadMixGroupUserListAsyncTask implements Runnable
    {
        @Override
        public void run()
        {
            // Replaces the shared userModels field from the background thread; the handler reads
            // it only after the success message arrives.
            userModels = userDB.getUsersAndSortList(3, mixGroupModel.getGroupID(), true, null);

            Message message = new Message();
            message.what = HANDLE_LOAD_MIXGROUP_USERLIST_SUCCESS;
            mHandler.sendMessage(message);
        }
    }
}
