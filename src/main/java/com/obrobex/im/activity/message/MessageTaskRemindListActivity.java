/*
 * Shows a paged list of tasks or reminders, chosen by the "Task_Type" extra ("0" or "1"), read
 * from the local TaskDB and kept current by IM server callbacks. The listeners registered on
 * ImService.imSmack in onResume only wrap their data in Messages for mHandler. Each mHandler case
 * re-queries the database with a row limit of pages loaded times page size plus pushed new tasks,
 * then gives the whole list to the adapter. Pulling up advances the page and sends an IQ request,
 * whose reply comes back through the same listener path. onDestroy clears the service listeners
 * only if they are still this activity's own, and nulls the handler so late callbacks are dropped.
 */
package com.obrobex.im.activity.message;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.ActivitySupport;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.activity.oa.OAWebViewActivity;
import com.obrobex.im.adapter.MessageTaskAdapter;
import com.obrobex.im.bean.TaskModel;
import com.obrobex.im.db.TaskDB;
import com.obrobex.im.interfaces.IIQForTaskAbatract;
import com.obrobex.im.interfaces.IMessageAbstract;
import com.obrobex.im.util.L;
import com.obrobex.im.view.LZDialog;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * @className：MessageTaskRemindListActivity
 * @description * ：任务提醒列表
 */
public class MessageTaskRemindListActivity extends ActivitySupport implements OnClickListener {
    private static final String TAG = "MessageTaskRemindListActivity";

    /**
     * Pull-to-refresh wrapper; the ListView inside it carries the search header at list position
     * 0, so adapter data positions are one lower than list positions.
     */
    private LZPullToRefreshListView pullToRefreshListView;
    private ListView taskRemindListView;
    private MessageTaskAdapter taskAdapter;
    /**
     * Replaced as a whole by every database query rather than appended to; the adapter is handed
     * each new list.
     */
    private LinkedList<TaskModel> taskLinkedList;

    private LinearLayout searchTaskView;

    /**
     * 1-based page counter; it only grows while the screen lives and is reset to 0 in onDestroy.
     */
    private int currentPageIndex = 1;

    /**
     * Parsed from a string resource; it stays 0 until initTaskRemindData runs.
     */
    private int everyPageTaskCount;// 每页加载条数
    /**
     * Read from the launching intent; a null value makes the equals calls in
     * initTaskRemindListTitleView and sendIQForTaskInfo throw.
     */
    private String task_Type;
    /**
     * Adds pushed task counts to the query limit so new rows do not push older loaded ones off the
     * end; it is only cleared in onDestroy.
     */
    private int newTaskCount = 0; // 来新任务时收到的新任务数量

    /**
     * what codes for mHandler; each maps to one of the four private update methods.
     */
    private static final int HANDLE_MESSAGE_RECEIVE_DATA = 1;
    private static final int HANDLE_MESSAGE_REFRESH = 2;
    private static final int HANDLE_MESSAGE_UPDATETASKSTATE = 3;
    private static final int HANDLE_MESSAGE_RECEIVE_NEWADDDATA = 4;

    /**
     * Request codes; the detail screen and the web view both use OPEN_TAKSINFO, so their results
     * are handled alike.
     */
    public static final int OPEN_TAKSINFO = 1;
    public static final int OPEN_SEARCH = 2;


    TaskDB taskDB;

    /**
     * Both listeners are kept so onDestroy can compare them by identity with what the service
     * holds and leave a later screen's listeners in place.
     */
    private IIQForTaskAbatract taskIQListener;
    private IMessageAbstract taskMessageListener;

    public MessageTaskRemindListActivity() {
        taskLinkedList = new LinkedList<TaskModel>();
    }

    /**
     * Every list and row update is funnelled through this handler, so the listener callbacks never
     * touch views themselves and the work runs on the thread that created the handler.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {


                case HANDLE_MESSAGE_RECEIVE_DATA:
                    receiveTaskRemindInfo(msg);
                    break;

                case HANDLE_MESSAGE_REFRESH:
                    refreshListView(msg);
                    break;

                case HANDLE_MESSAGE_UPDATETASKSTATE:
                    updateTaskState(msg);
                    break;
                case HANDLE_MESSAGE_RECEIVE_NEWADDDATA:
                    receiveNewAddTaskInfo(msg);
                    break;
                default:
                    break;
            }
        }


    };

    /**
     * 接收推送过来的任务列表
     *
     * @param msg
     */
    private void receiveTaskRemindInfo(Message msg) {
        // True when the server reports no further pages; it then turns off pull-up loading.
        boolean isLoadFinish = msg.getData().getBoolean("loadfinish");

        if (taskDB == null) {
            taskDB = new TaskDB(MessageTaskRemindListActivity.this);
        }

        everyPageTaskCount = Integer.parseInt(getString(R.string.message_taskremind_pagetaskcount));

        // Worked example: with a page size of 10, page 3 and 2 pushed tasks, the limit is 3 * 10 +
        // 2 = 32 rows for the current type.
        taskLinkedList = taskDB.getLastestTaskModelsList(currentPageIndex * everyPageTaskCount + newTaskCount, task_Type, null);


        taskAdapter.setTaskModels(taskLinkedList);

        // Ends the pull-up loading state on every reply, whether or not more data remains.
        pullToRefreshListView.onPullUpRefreshComplete();

        if (isLoadFinish) {
            L.d(TAG, "数据加载完毕");
            pullToRefreshListView.setHasMoreData(false);

        }

    }

    /**
     * Listener callbacks post through here: after onDestroy the handler is null and the message
     * is dropped.
     */
    private void sendToHandler(Message msg) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * This uses the taskDB field without creating it, so initTaskRemindData must have set it first.
     */
    private void refreshListView(Message msg) {
        // Runs after the server reports a deletion; re-querying with the same limit drops the
        // deleted row from the list.
        taskLinkedList = taskDB.getLastestTaskModelsList(currentPageIndex * everyPageTaskCount + newTaskCount, task_Type, null);
        taskAdapter.setTaskModels(taskLinkedList);
    }

    /**
     * 更新任务状态型“已读/未读”
     *
     * @param msg
     */
    private void updateTaskState(Message msg) {
        // Set by onActivityResult and by ItemClickListener; an empty or missing id does nothing.
        String tkID = msg.getData().getString("tkid");

        if (!TextUtils.isEmpty(tkID)) {
            int position = -1;

            // Scans from the end up to the adapter's count but indexes taskLinkedList, so it
            // relies on the adapter holding that same list; only the last matching id is marked.
            for (int i = taskAdapter.getCount() - 1; i >= 0; i--) {
                if (taskLinkedList.get(i).getTKID().equals(tkID)) {
                    position = i;
                    taskLinkedList.get(i).setReaded(true);
                    break;
                }

            }

            // Patches only the on-screen row instead of reloading the list; the model flag was set
            // above as well.
            if (position != -1) {
                // 列表带有搜索头部，子View下标需偏移1
                View view = taskRemindListView.getChildAt(position
                        - taskRemindListView.getFirstVisiblePosition() + 1);

                // getChildAt returns null when the row is scrolled off screen. Example: data
                // position 6 with first visible list position 4 gives child index 6 - 4 + 1 = 3.
                if (view != null) {
                    ImageView isRead = (ImageView) view.findViewById(R.id.message_task_item_isreaded);

                    isRead.setVisibility(View.GONE);

                } else {
                    L.d(TAG, "未找到对应的View---" + "position：" + position);
                }
            }
        }
    }

    /**
     * 接收服务器推送的新增任务，加载出来
     *
     * @param msg
     */
    private void receiveNewAddTaskInfo(Message msg) {
        // Accumulates across pushes, so each push raises the query limit for the rest of the
        // screen's life.
        newTaskCount += msg.getData().getInt("newtaskcount");


        if (taskDB == null) {
            taskDB = new TaskDB(MessageTaskRemindListActivity.this);
        }

        everyPageTaskCount = Integer.parseInt(getString(R.string.message_taskremind_pagetaskcount));

        taskLinkedList = taskDB.getLastestTaskModelsList(currentPageIndex * everyPageTaskCount + newTaskCount, task_Type, null);

        taskAdapter.setTaskModels(taskLinkedList);

    }


    /**
     * The order matters: task_Type must be read before the title and data setup, which both
     * compare it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_task_list);
        ExitAppliation.getInstance().addActivity(this);
        task_Type = this.getIntent().getStringExtra("Task_Type");

        initTaskRemindListTitleView();
        initTaskRemindData();
        getSpUtil().setCurrentActiviry(getCurrentActivityName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSpUtil().setCurrentActiviry(getCurrentActivityName());
        nav_TitleView.setVisibility(View.VISIBLE);
        // Registering on every resume takes the service's listener slots back for this screen
        // whenever it returns to the foreground.
        registerIQListener();
    }

    @Override
    protected void registerIQListener() {
        // Without a connected service nothing is registered, and no callbacks reach this screen
        // until a later onResume finds one.
        if (ImService.imSmack != null) {

            // The chained assignment stores the same instance in the field, which onDestroy uses
            // for its identity check.
            ImService.imSmack.iIQForTaskInterface = taskIQListener = new IIQForTaskAbatract() {
                @Override
                public void receiveIQForGetTask(boolean isLoadFinish) {
                    Message msg = new Message();
                    msg.what = HANDLE_MESSAGE_RECEIVE_DATA;
                    msg.getData().putBoolean("loadfinish", isLoadFinish);
                    sendToHandler(msg);

                }

                @Override
                public void reveiveIQForDelTask(String tkid, String tkType) {
                    L.d(TAG, "删除任务，刷新任务列表.....");

                    Message msg = new Message();
                    msg.what = HANDLE_MESSAGE_REFRESH;
                    sendToHandler(msg);
                }

            };

            ImService.imSmack.iMessageInterface = taskMessageListener = new IMessageAbstract() {

                @Override
                public void receiveNewSingeleTask(int newTaskCount) {
                    Message msg = new Message();
                    msg.what = HANDLE_MESSAGE_RECEIVE_NEWADDDATA;
                    msg.getData().putInt("newtaskcount", newTaskCount);
                    sendToHandler(msg);
                }


            };
        }
    }

    @Override
    protected void bindIMServiceFinish() {
        L.d(TAG, "发送IQ");
        sendIQForTaskInfo();
    }

    /**
     * 初始化标题栏相关控件
     */
    private void initTaskRemindListTitleView() {

        super.getNavAreaControl();
        nav_titleText.setVisibility(View.VISIBLE);
        nav_text_left_btn.setVisibility(View.VISIBLE);

        // Any other type leaves the title text unset.
        if (task_Type.equals("0")) {
            nav_titleText.setText(R.string.message_task_title);
        } else if (task_Type.equals("1")) {
            nav_titleText.setText(R.string.message_remind_title);
        }

        nav_text_left_btn.setText(getResources().getString(R.string.public_back));
        nav_titleText.setTextColor(Color.WHITE);
        nav_text_left_btn.setTextColor(Color.WHITE);
        nav_text_left_btn.setOnClickListener(this);

    }

    private void initTaskRemindData() {

        pullToRefreshListView = (LZPullToRefreshListView) findViewById(R.id.message_task_listview);
        taskRemindListView = pullToRefreshListView.getRefreshableView();
        pullToRefreshListView.setScrollLoadEnabled(true);

        LinearLayout footerLinearLayout = (LinearLayout) pullToRefreshListView.getFooterLoadingLayout().findViewById(
                R.id.pull_to_load_footer_content);

        ViewGroup.LayoutParams footerLayout = footerLinearLayout.getLayoutParams();

        // Sets the footer's loading area to the list item title height taken from resources.
        footerLayout.height = (int) getResources().getDimension(
                R.dimen.lz_public_listview_item_titleText_itemView_height);

        footerLinearLayout.setLayoutParams(footerLayout);

        searchTaskView = (LinearLayout) View.inflate(this, R.layout.search_view_layout, null);
        // The header is added before setAdapter; older Android releases reject addHeaderView after
        // an adapter is set.
        taskRemindListView.addHeaderView(searchTaskView);
        searchTaskView.setOnClickListener(this);

        // The field is set here so every handler message finds a TaskDB.
        taskDB = new TaskDB(this);

        everyPageTaskCount = Integer.parseInt(getString(R.string.message_taskremind_pagetaskcount));

        // The first rows come from the local database only; server data arrives later through the
        // IQ listener.
        taskLinkedList = taskDB.getLastestTaskModelsList(currentPageIndex * everyPageTaskCount + newTaskCount, task_Type, null);


        taskAdapter = new MessageTaskAdapter(this, taskLinkedList);
        taskRemindListView.setAdapter(taskAdapter);
        taskRemindListView.setOnItemClickListener(taskRemindOnItemClickListener);
        taskRemindListView.setOnItemLongClickListener(onItemLongClickListener);

        // A separate adapter-level callback that reports a click type code; it is handled by
        // ItemClickListener.
        taskAdapter.setCustomOnItemClickListenerdForMessageTask(new ItemClickListener());

        initPullRefreshView();

    }

    /**
     * 初始化刷新控件
     */
    private void initPullRefreshView() {
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request; if no reply arrives, the index stays
                // advanced and the next pull asks for the following page.
                currentPageIndex++;

                sendIQForTaskInfo();
            }
        });
    }

    /**
     * 发送IQ，获得任务列表
     */
    private void sendIQForTaskInfo() {
        // Page index and size are sent as strings.
        HashMap<String, Object> otherPara = new HashMap<String, Object>();
        otherPara.put("pageindex", "" + currentPageIndex);
        otherPara.put("pagesize", "" + everyPageTaskCount);

        L.d(TAG, "发送IQ：task_Type--------" + task_Type);

        // A type other than "0" or "1" sends no request.
        if (task_Type.equals("0")) {
            imService.sendLZIQToXmppServer(R.string.iq_lztype_lztask, R.string.iq_lztype_lztask_proce_gettask,
                    otherPara);
        } else if (task_Type.equals("1")) {
            imService.sendLZIQToXmppServer(R.string.iq_lztype_lztask, R.string.iq_lztype_lztask_proce_getremind,
                    otherPara);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.text_left_btn:
                finish();
                break;
            // Hides the title bar while searching; onResume makes it visible again.
            case R.id.search_view:
                nav_TitleView.setVisibility(View.GONE);
                Intent intent = new Intent(this, SearchActivity.class);
                Bundle b = new Bundle();
                // "Key" tells SearchActivity which screen opened it, and "taskType" limits the
                // search to this list's type.
                b.putString("Key", "messagetaskremindlistactivity");
                b.putString("taskType", task_Type);
                intent.putExtras(b);
                startActivityForResult(intent, OPEN_SEARCH);

                break;

            default:
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case OPEN_TAKSINFO:
                if (resultCode == Activity.RESULT_OK) {
                    // Only a true "setreaded" reply queues the read-state update for the returned
                    // id.
                    Boolean isSetReaded = data.getBooleanExtra("setreaded", false);
                    String tkID = data.getStringExtra("tkid");


                    if (isSetReaded) {

                        L.d(TAG, "返回已收到");
                        Message msg = new Message();
                        msg.what = HANDLE_MESSAGE_UPDATETASKSTATE;
                        msg.getData().putString("tkid", tkID);
                        // Posts to mHandler directly rather than through sendToHandler.
                        mHandler.sendMessage(msg);


                    }
                }

                break;

            case OPEN_SEARCH:
                if (resultCode == Activity.RESULT_OK) {
                    // A task picked in search opens the detail screen, whose result comes back
                    // under OPEN_TAKSINFO.
                    TaskModel taskModel = (TaskModel) data.getSerializableExtra("taskmodel");
                    Intent intentForTaskRemind = new Intent(this, MessageTaskRemindShowActivity.class);
                    intentForTaskRemind.putExtra("taskmodel", taskModel);
                    // FLAG_ACTIVITY_CLEAR_TOP: if the detail activity is already in the task's
                    // stack, the activities above it are closed.
                    intentForTaskRemind.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 删除以上所有actity
                    startActivityForResult(intentForTaskRemind, OPEN_TAKSINFO);

                }

                break;
            default:
                break;
        }

    }


    private AdapterView.OnItemClickListener taskRemindOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The search header is added with no data object, so a tap on it yields null and is
            // ignored.
            TaskModel taskModel = (TaskModel) taskRemindListView.getItemAtPosition(position);

            if (taskModel != null) {
                Intent intentForTaskRemind = new Intent(MessageTaskRemindListActivity.this,
                        MessageTaskRemindShowActivity.class);

                intentForTaskRemind.putExtra("taskmodel", taskModel);

                intentForTaskRemind.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 删除以上所有actity

                startActivityForResult(intentForTaskRemind, OPEN_TAKSINFO);
            }
        }
    };

    /**
     * 长按删除任务
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            // Deletion is allowed only when the stored preference reads "true", in any letter
            // case.
            boolean isUseDel = getSpUtil().getTaskIsCanDel().toLowerCase().equals("true") ? true : false;

            final TaskModel taskModel = (TaskModel) taskRemindListView.getItemAtPosition(position);

            // Requires the switch on and a real task row, which excludes the header.
            if (isUseDel && taskModel != null) {

                if (imService != null) {

                    // Confirming sends the delete IQ; the list refreshes only when the server's
                    // reply reaches reveiveIQForDelTask.
                    LZDialog.showAlertDialog(MessageTaskRemindListActivity.this, taskModel.getTitle(),

                            new LZDialog.AlertDialogItemClickListener() {

                                @Override
                                public void onDialogDismiss() {

                                }

                                @Override
                                public void confirm(String str) {
                                    HashMap<String, Object> otherPara = new HashMap<String, Object>();
                                    otherPara.put("tkid", taskModel.getTKID());
                                    otherPara.put("tktype", taskModel.getType());

                                    imService.sendLZIQToXmppServer(R.string.iq_lztype_lztask,
                                            R.string.iq_lztype_lztask_proce_deltask, otherPara);
                                }
                            });
                }

            }

            // Returning true consumes the long press so the normal item click does not also fire.
            return true;
        }
    };


    @Override
    protected void onDestroy() {

        // Detaches and disables the views before dropping references so no further scroll or load
        // events reach this activity.
        if (pullToRefreshListView != null) {
            pullToRefreshListView.recycle();
            pullToRefreshListView.setEnabled(false);
            pullToRefreshListView = null;

        }

        if (taskRemindListView != null) {
            taskRemindListView.clearAnimation();
            taskRemindListView.clearChoices();
            taskRemindListView.clearDisappearingChildren();
            taskRemindListView.clearFocus();
            taskRemindListView.clearTextFilter();
            taskRemindListView.setEnabled(false);
            taskRemindListView = null;

        }


        if (ImService.imSmack != null) {
            // Clears the service slot only if it still holds this activity's listener, so a
            // listener registered later by another screen stays intact.
            if (taskIQListener != null && ImService.imSmack.iIQForTaskInterface == taskIQListener) {
                ImService.imSmack.iIQForTaskInterface = null;
            }
            if (taskMessageListener != null && ImService.imSmack.iMessageInterface == taskMessageListener) {
                ImService.imSmack.iMessageInterface = null;
            }
        }
        taskIQListener = null;
        taskMessageListener = null;

        // Passing null removes every pending message and callback; with the field null,
        // sendToHandler then drops late listener callbacks.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;

        }

        // Only drops the reference; no close call is made on the database helper.
        if (taskDB != null) {
            taskDB = null;
        }

        if (taskLinkedList != null) {
            taskLinkedList.clear();
            taskLinkedList = null;
        }

        everyPageTaskCount = 0;
        currentPageIndex = 0;
        newTaskCount = 0;


        super.onDestroy();
    }

    /**
     * Handles clicks reported by the adapter's custom callback; only type code 5 is acted on.
     */
    private class ItemClickListener implements MessageTaskAdapter.CustomOnItemClickListenerdForMessageTask {

        @Override
        public void onItemClick(View v, final TaskModel taskModel, int type, int position) {

            if (type == 5) {
                // 调用服务器URl，查看任务信息
                if (TextUtils.isEmpty(taskModel.getUrl())) {
                    Toast.makeText(MessageTaskRemindListActivity.this,
                            getString(R.string.message_task_showblank), Toast.LENGTH_SHORT).show();
                } else {
                    // For an unread task the row is marked read locally at once and the server is
                    // told through an update-state IQ.
                    if (!taskModel.getReaded()) {
                        Message msg = new Message();
                        msg.what = HANDLE_MESSAGE_UPDATETASKSTATE;
                        msg.getData().putString("tkid", taskModel.getTKID());
                        mHandler.sendMessage(msg);

                        HashMap<String, Object> otherPara = new HashMap<String, Object>();
                        otherPara.put("tkid", taskModel.getTKID());
                        otherPara.put("tktype", taskModel.getType()); // 待办任务类型
                        imService.sendLZIQToXmppServer(R.string.iq_lztype_lztask,
                                R.string.iq_lztype_lztask_proce_updatetaskstate, otherPara);
                    }


                    String url = taskModel.getUrl();

                    L.d(TAG, "进入查看详细信息");

                    // Rules are applied in order, so a later pair can rewrite the output of an
                    // earlier one. Example: "a|b$c|d" replaces every "a" with "b", then every "c"
                    // with "d"; entries that do not split into exactly two parts are skipped.
                    if (!TextUtils.isEmpty(getSpUtil().getTaskReplaceIP())) {

                        // 格式：原地址|替换地址$原地址|替换地址
                        String replaceIP = getSpUtil().getTaskReplaceIP();
                        String[] replaceIPArr = replaceIP.split("\\$");

                        for (int i = 0; i < replaceIPArr.length; i++) {
                            String[] ipRepipArr = replaceIPArr[i].split("\\|");

                            if (ipRepipArr.length == 2) {

                                String ip = ipRepipArr[0];
                                String repIp = ipRepipArr[1];


                                url = url.replace(ip, repIp);
                            }
                        }

                    }

                    // A URL containing "ValidateType" gets token and device parameters; any other
                    // URL gets the user id and display name.
                    if (url.indexOf("ValidateType") >= 0) {

                        // Stays 1 if the package lookup fails.
                        int appVersion = 1;
                        try {
                            appVersion = getPackageManager().getPackageInfo(

                                    getString(R.string.app_identifier), 0).versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            L.e("获取版本号出错", e.getMessage());
                        }

                        // Fills the "[UserInfo]" placeholder; a URL without it is left unchanged.
                        url = url.replace("[UserInfo]", "&TokenId=" + getSpUtil().getLoginId()

                                + "&DeviceCode=Android&appdevicecode=Android&appdevicetype=AndroidPhone"

                                + "&appid=MobileIM&appversion=" + appVersion);

                    } else {
                        url = url.replace("[UserInfo]", "&UserID1=" + getSpUtil().getCurrentUserID() + "&UserName="
                                + getSpUtil().getShowUserName());

                        // 低版本待办跳转处理
                        if (url.indexOf("%2FSystem%2FWF%2FWebUI%2FIndex%2Easpx") >= 0) {
                            // 低版本办理 /System/Mobile/WebUI/WfView/WfUndoExpandInfo.aspx
                            // /System/WF/WebUI/Index.aspx
                            url = url.replace("%2FSystem%2FWF%2FWebUI%2FIndex%2Easpx",
                                    "%2FSystem%2FMobile%2FWebUI%2FWfView%2FWfUndoExpandInfo%2Easpx");

                            // The extra parameters are appended encoded (%26 for &, %3D for =) so
                            // they join that encoded value rather than the outer URL.
                            url += "%26QueryCode%3DWfSubmitList%26QuCode%3DmobileSubitInfo";
                            url += "%26mobiletasksite%3Dtrue";
                        }
                    }

                    Intent webViewActivityIntent = new Intent(MessageTaskRemindListActivity.this,
                            OAWebViewActivity.class);

                    // The web view receives the task id and type together with the rewritten URL
                    // and a fixed root path.
                    webViewActivityIntent.putExtra("type", "task"); // 节点类型
                    webViewActivityIntent.putExtra("tkid", taskModel.getTKID());
                    webViewActivityIntent.putExtra("tasktype", taskModel.getType());
                    webViewActivityIntent.putExtra("url", url);
                    webViewActivityIntent.putExtra("rooturl", "/System/Mobile/WebUI/WfView/WfUndoExpandInfo.aspx");
                    webViewActivityIntent.putExtra("title",
                            MessageTaskRemindListActivity.this.getString(R.string.message_task_detail_view));

                    // Uses OPEN_TAKSINFO, so a "setreaded" true result from the web view marks the
                    // row read as well.
                    startActivityForResult(webViewActivityIntent, OPEN_TAKSINFO);

                }
            }

        }
    }

}
