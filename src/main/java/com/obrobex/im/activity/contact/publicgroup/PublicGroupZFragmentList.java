/*
 * Shows the user's public groups in a pull-to-refresh list with a search header, and opens a group
 * chat when a row is tapped. The rows come from PublicGroupDB. They are first read on a background
 * executor once the activity is created, and read again whenever callbacks installed on
 * ImService.imSmack report a group change. Most of those callbacks post a code to mHandler, which
 * reloads the list and hands it to the adapter. After each full load, a second task caches each
 * group's creator display name and then tells the adapter to redraw. Pulling down sends an
 * online-user request to the server and starts a timeout task; either the reply listener or the
 * timeout reloads the list and closes the refresh header.
 */
package com.obrobex.im.activity.contact.publicgroup;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.activity.SearchActivity;
import com.obrobex.im.activity.contact.chat.ChatActivity;
import com.obrobex.im.adapter.PublicGroupListAdapter;
import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.PublicGroupNotificationModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IIQForPublicGroupAbstract;
import com.obrobex.im.interfaces.IIQForPublicGroupNotificationAbatract;
import com.obrobex.im.interfaces.IPresenceForOnLineUserAbstract;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZPixelUtil;
import com.obrobex.im.view.LZPullToRefreshListView;
import com.obrobex.im.view.refresh.PullToRefreshBase;

import java.util.LinkedList;

/**
 * Retained fragment that handles clicks on the search header and on the group rows of its list.
 */
public class PublicGroupZFragmentList extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{

    private static final String TAG = "PublicGroupZFragmentList";
    /**
     * The rows currently shown. Every reload replaces this reference instead of editing the list,
     * and the replacing can happen on the handler thread, the UI thread or background tasks, so
     * code that needs a stable view of it takes a copy.
     */
    private LinkedList<PublicGroupModel> publicGroupModels = new LinkedList<PublicGroupModel>();
    //适配器
    private PublicGroupListAdapter groupAdapter;
    //搜索组件
    private LinearLayout searchView;
    //我的群组主布局
    private LinearLayout myGroupView;
    //ListView组件
    private ListView public_Groupmodel_ListView;
    //刷新
    private LZPullToRefreshListView pullToRefreshListView;

    /**
     * Used by reloads that run through mHandler or runOnUiThread. Tasks on other threads create
     * their own PublicGroupDB instead.
     */
    private PublicGroupDB publicGroupDB;

    private LoadPublicGroupListAsyncTask loadPublicGroupListAsyncTask;

    private LoadPublicGroupCreateNameAsyncTask loadPublicGroupCreateNameAsyncTask;

    /**
     * Listener references are kept so onDestroy can check whether imSmack still holds this
     * fragment's instances before clearing them.
     */
    private IPresenceForOnLineUserAbstract presenceListener;

    private IIQForPublicGroupAbstract groupListener;

    private IIQForPublicGroupNotificationAbatract groupNotificationListener;

    //刷新
    private volatile boolean isGettingOnLineUser = false;


    /**
     * View returned by onCreateView, kept so onActivityCreated can wire up its children.
     */
    private View myGroupFragmentView;

    /**
     * Message codes for mHandler: 1 to 9 come from the group and notification callbacks, and 11 to
     * 13 from the loading and refresh tasks.
     */
    private static final int AGREEADD_NOTIFICATION = 1;

    private static final int REFUSEADD_NOTIFICATION = 2;

    private static final int AGREE_JOIN_TO_PUBLIC_GROUP = 3;

    private static final int GET_PUBLIC_GROUP_MODEL = 4;

    private static final int QUIT_PUBLIC_GROUP_MODEL = 5;

    private static final int DEL_GET_PUBLIC_GROUP_MODEL = 6;

    private static final int DEL_SET_PUBLIC_GROUP_MODEL = 7;

    private static final int MOD_SET_PUBLIC_GROUP_MODEL = 8;

    private static final int DELUSER_SET_PUBLIC_GROUP_MODEL = 9;

    private static final int HANDLE_LOAD_PUBLICGROUPDATA_SUCCESS = 11;

    private static final int HANDLE_LOAD_PUBLICGROUP_CREATENAME_SUCCESS = 12;

    //刷新
    private static final int HANDLE_PULL_REFRESH_SUCCESS = 13;


    /**
     * Built with no Looper argument, so messages run on the looper of the thread that constructed
     * the fragment. Background tasks send codes here so the adapter and views are only touched on
     * that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every group-change code except REFUSEADD_NOTIFICATION does the same work: re-read
            // the list from publicGroupDB and pass it to the adapter. REFUSEADD_NOTIFICATION is
            // received but changes nothing.
            switch (msg.what) {
                case GET_PUBLIC_GROUP_MODEL:// 获取群成功
                    publicGroupModels = publicGroupDB.getPublicGroupsByType("0",null);
                    groupAdapter.setUserGroupModels(publicGroupModels);
                    break;
                case QUIT_PUBLIC_GROUP_MODEL:
                    publicGroupModels = publicGroupDB.getPublicGroupsByType("0",null);
                    groupAdapter.setUserGroupModels(publicGroupModels);
                    break;
                case AGREEADD_NOTIFICATION:
                    publicGroupModels = publicGroupDB.getPublicGroupsByType("0",null);
                    groupAdapter.setUserGroupModels(publicGroupModels);
                    break;
                case REFUSEADD_NOTIFICATION:
                    break;
                case AGREE_JOIN_TO_PUBLIC_GROUP:
                    publicGroupModels = publicGroupDB.getPublicGroupsByType("0",null);
                    groupAdapter.setUserGroupModels(publicGroupModels);
                    break;
                case DEL_GET_PUBLIC_GROUP_MODEL:
                    publicGroupModels = publicGroupDB.getPublicGroupsByType("0",null);
                    groupAdapter.setUserGroupModels(publicGroupModels);
                    break;
                case DEL_SET_PUBLIC_GROUP_MODEL:
                    publicGroupModels = publicGroupDB.getPublicGroupsByType("0",null);
                    groupAdapter.setUserGroupModels(publicGroupModels);
                    break;
                case MOD_SET_PUBLIC_GROUP_MODEL:
                    publicGroupModels = publicGroupDB.getPublicGroupsByType("0",null);
                    groupAdapter.setUserGroupModels(publicGroupModels);
                    break;
                case DELUSER_SET_PUBLIC_GROUP_MODEL:
                    publicGroupModels = publicGroupDB.getPublicGroupsByType("0",null);
                    groupAdapter.setUserGroupModels(publicGroupModels);
                    break;
                // Ends the initial load. LoadPublicGroupListAsyncTask has already set
                // publicGroupModels, so the list is bound here and the creator-name pass then
                // starts on it.
                case HANDLE_LOAD_PUBLICGROUPDATA_SUCCESS:
                    groupAdapter.setUserGroupModels(publicGroupModels);
                    public_Groupmodel_ListView.setAdapter(groupAdapter);
                    public_Groupmodel_ListView.setDivider(null);
                    if (loadPublicGroupListAsyncTask != null) {
                        mHandler.removeCallbacks(loadPublicGroupListAsyncTask);
                    }
                    // The task copies publicGroupModels as it is built, so it has to be created
                    // after the list has been assigned.
                    loadPublicGroupCreateNameAsyncTask = new LoadPublicGroupCreateNameAsyncTask();
                    LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(loadPublicGroupCreateNameAsyncTask);
                    break;
                // Arrives once creator names are cached. Clearing the flag keeps onResume from
                // starting another full rebuild.
                case HANDLE_LOAD_PUBLICGROUP_CREATENAME_SUCCESS:
                    groupAdapter.notifyDataSetChanged();
                    if (loadPublicGroupCreateNameAsyncTask != null) {
                        mHandler.removeCallbacks(loadPublicGroupCreateNameAsyncTask);
                    }
                    LZDataManager.isRefreshGroupModelListView = false;
                    break;
                // Shared end of both pull-refresh paths: shows the reloaded list and closes the
                // pull header.
                case HANDLE_PULL_REFRESH_SUCCESS:
                    groupAdapter.setUserGroupModels(publicGroupModels);
                    pullToRefreshListView.onPullDownRefreshComplete();
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        //设置Fragment是否可以在Activity重新创建时恢复
        setRetainInstance(true);
        publicGroupDB = new PublicGroupDB(getActivity());
        groupAdapter = new PublicGroupListAdapter(getActivity(),publicGroupModels);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.my_group_fragment,container,false);
        myGroupFragmentView = view;
        return myGroupFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        initMyGroupView(myGroupFragmentView);
        loadPublicGroupList();
    }

    private void initMyGroupView(View view){
        //初始化view
        myGroupView = (LinearLayout)view.findViewById(R.id.my_group_view);
        //inflate方法进行实例化
        searchView = (LinearLayout)View.inflate(getActivity(),R.layout.search_view_layout,null);
        // The pull-to-refresh wrapper owns the real ListView, so headers, footers and item
        // listeners go on that inner list.
        pullToRefreshListView = (LZPullToRefreshListView)view.findViewById(R.id.public_groupmodel_list);
        public_Groupmodel_ListView = pullToRefreshListView.getRefreshableView();
        //设置下拉刷新
        pullToRefreshListView.setPullRefreshEnabled(true);
        // Added before any setAdapter call, which older ListView versions require. Because of this
        // header, list positions run one ahead of adapter indexes.
        public_Groupmodel_ListView.addHeaderView(searchView);
        // The footer is a strip at least 15 dp high, filled with the same drawable used as the
        // list background.
        ImageView imageViewFooter = new ImageView(getActivity());
        imageViewFooter.setMinimumHeight(LZPixelUtil.dp2px(15));
        imageViewFooter.setImageResource(R.drawable.body_color);
        imageViewFooter.setScaleType(ImageView.ScaleType.FIT_XY);
        public_Groupmodel_ListView.addFooterView(imageViewFooter);
        public_Groupmodel_ListView.setBackgroundResource(R.drawable.body_color);
        myGroupView.scrollTo(0, 0);
        //设置监听事件
        searchView.setOnClickListener(this);
        public_Groupmodel_ListView.setOnItemClickListener(this);
        //下拉刷新监听器
        initPullRefreshView();
    }


    @Override
    public void onResume(){
        super.onResume();
        L.d(TAG,"群群列表对用户可见");
        //接收同意处理通知
        initGroupNotificationListener();
        //初始化监听器
        initGroupListDataListener();
        //更新集体界面
        if(LZDataManager.isRefreshGroupModelListView){
            refreshGroupListView();
        }
    }


    /**
     * Can be called from any thread because the body runs on the UI thread. It reads the groups
     * synchronously, rebinds the adapter and starts the creator-name pass, the same steps as
     * HANDLE_LOAD_PUBLICGROUPDATA_SUCCESS but with its own database read.
     */
    public void refreshGroupListView() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                publicGroupModels = publicGroupDB.getPublicGroupsByType("0",null);
                groupAdapter.setUserGroupModels(publicGroupModels);
                public_Groupmodel_ListView.setAdapter(groupAdapter);
                public_Groupmodel_ListView.setDivider(null);
                if (loadPublicGroupListAsyncTask != null) {
                    mHandler.removeCallbacks(loadPublicGroupListAsyncTask);
                }
                loadPublicGroupCreateNameAsyncTask = new LoadPublicGroupCreateNameAsyncTask();
                LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(loadPublicGroupCreateNameAsyncTask);
            }
        });
    }

    /**
     * Replaces whatever presence and group listeners imSmack holds with this fragment's. Callbacks
     * can arrive off the UI thread, so each one defers view work to mHandler or runOnUiThread.
     */
    private void initGroupListDataListener() {
        ImService.imSmack.iPresenceForOnLineUserInterface = presenceListener = new IPresenceForOnLineUserAbstract() {
            @Override
            public void receiveIQForPullDownRefreshListView(boolean result) {
                isGettingOnLineUser = false;
                beginRefreshListView();
            }
        };
        ImService.imSmack.iIQForPublicGroupInterface = groupListener = new IIQForPublicGroupAbstract() {
            @Override
            public void receiveIQForGetPublicGroups(boolean result) {
                // Besides the list, the host's notification view is refreshed, which requires the
                // host activity to be a PublicGroupActivity.
                if(result){
                    refreshGroupListView();
                    ((PublicGroupActivity)getActivity()).getGroupNotificationView().refreshGroupNotificationView();
                }
            }

            @Override
            public void receiveIQForGetPublicGroup(boolean result) {
                if (result){
                    Message msg = new Message();
                    msg.what = GET_PUBLIC_GROUP_MODEL;
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void receiverIQForSetQuit(boolean quitresult,String groupid,String userid){
                if(quitresult){
                    // Has the same effect as QUIT_PUBLIC_GROUP_MODEL, but runs directly on the UI
                    // thread rather than through mHandler.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            publicGroupModels = publicGroupDB.getPublicGroupsByType("0",null);
                            groupAdapter.setUserGroupModels(publicGroupModels);
                        }
                    });
                }
            }

            @Override
            public void receiveIQForAdd(PublicGroupModel publicGroupModel) {
                // An added group triggers the full rebuild, creator names included, unlike the
                // code-based reloads that only swap the list.
                refreshGroupListView();
            }

            @Override
            public void receiverIQForQuit(boolean result,String userid) {
                if (result){
                    Message msg = new Message();
                    msg.what = QUIT_PUBLIC_GROUP_MODEL;
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void receiveIQForDelete(boolean result) {
                if (result){
                    Message msg = new Message();
                    msg.what = DEL_GET_PUBLIC_GROUP_MODEL;
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void receiveIQForSetDelete(boolean result,String groupid,String userid) {
                if (result){
                    Message msg = new Message();
                    msg.what = DEL_SET_PUBLIC_GROUP_MODEL;
                    msg.obj = userid;
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void receiveIQForSetMod(String groupId,String oldGroupName,String newGroupName) {
                L.d(TAG,"群组名称发生变化");
                Message msg = new Message();
                msg.what = MOD_SET_PUBLIC_GROUP_MODEL;
                mHandler.sendMessage(msg);
            }

            @Override
            public void receiverIQForSetDelUser(boolean result,String userid,String groupid) {
                if (result){
                    Message msg = new Message();
                    msg.what = DELUSER_SET_PUBLIC_GROUP_MODEL;
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void receiverIQForMemberAgreeAdd(boolean result) {
                if(result){
                    Message msg = new Message();
                    msg.what = AGREE_JOIN_TO_PUBLIC_GROUP;
                    mHandler.sendMessage(msg);
                }
            }
        };
    }


    /**
     * Installs the notification listener. Joins and accepted requests reload the list through
     * mHandler, while refreshPublicGroupView refreshes only the host's notification view.
     */
    private void initGroupNotificationListener() {
        //初始化监听器
        ImService.imSmack.iIQForPublicGroupNotificationInterface = groupNotificationListener = new IIQForPublicGroupNotificationAbatract() {
            @Override
            public void receiverIQForAgreeAdd(PublicGroupNotificationModel gnm, PublicGroupModel groupModel) {
                L.d(TAG,"收到同意处理操作");
                Message msg = new Message();
                msg.what = AGREEADD_NOTIFICATION;
                mHandler.sendMessage(msg);
            }

            // Both join callbacks reuse AGREE_JOIN_TO_PUBLIC_GROUP, since each only needs a
            // reload.
            @Override
            public void receiverIQForJoin(PublicGroupNotificationModel groupModel) {
                Message msg = new Message();
                msg.what = AGREE_JOIN_TO_PUBLIC_GROUP;
                mHandler.sendMessage(msg);
            }

            @Override
            public void receiverIQForAgreeJoin(PublicGroupModel groupModel){
                Message msg = new Message();
                msg.what = AGREE_JOIN_TO_PUBLIC_GROUP;
                mHandler.sendMessage(msg);
            }

            @Override
            public void refreshPublicGroupView() {
                ((PublicGroupActivity)getActivity()).getGroupNotificationView().refreshGroupNotificationView();
            }
        };
    }


    /**
     * Starts the initial background load. The task's completion message is what binds the adapter.
     */
    private void loadPublicGroupList() {
        loadPublicGroupListAsyncTask = new LoadPublicGroupListAsyncTask();
        LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(loadPublicGroupListAsyncTask);
    }


    @Override
    public void onDestroy() {
        if (publicGroupModels.size() > 0) {
            publicGroupModels.clear();
        }
        pullToRefreshListView.setOnRefreshListener(null);
        if (ImService.imSmack != null) {
            if (ImService.imSmack.iPresenceForOnLineUserInterface == presenceListener) {
                ImService.imSmack.iPresenceForOnLineUserInterface = null;
            }
            if (ImService.imSmack.iIQForPublicGroupInterface == groupListener) {
                ImService.imSmack.iIQForPublicGroupInterface = null;
            }
            if (ImService.imSmack.iIQForPublicGroupNotificationInterface == groupNotificationListener) {
                ImService.imSmack.iIQForPublicGroupNotificationInterface = null;
            }
        }
        if (ImService.imSmack != null && ImService.imSmack.lzLoginDataSend != null) {
            ImService.imSmack.lzLoginDataSend = null;
        }
        super.onDestroy();
    }



    @Override
    public void onSaveInstanceState(Bundle outState){
        L.d(TAG, "onSaveInstanceState.......");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent,View view,int position,long id){
        if(position<=groupAdapter.getCount()){
            PublicGroupModel groupModel = (PublicGroupModel)groupAdapter.getItem(position-1);
            //开启群聊界面
            Intent intent = new Intent(getActivity(),ChatActivity.class);
            intent.putExtra("Chat_Key","lzpublicgroup");
            intent.putExtra("dialogID", groupModel.getGroupID());
            intent.putExtra("chatTitleContent", groupModel.getGroupName());
            startActivity(intent);
        }
    }

    /**
     * 加载群组创建人名称
     */
    private class LoadPublicGroupCreateNameAsyncTask implements Runnable {
        // Copied when the task is created on the UI thread.
        private final LinkedList<PublicGroupModel> models = new LinkedList<PublicGroupModel>(publicGroupModels);

        @Override
        public void run() {
            // Walks the snapshot on the executor thread with its own UserDB. For each group it
            // caches, by group ID, the creator's show name, or an empty name when the creator is
            // not in UserDB, and then tells the handler to redraw.
            UserDB userDb = new UserDB(getActivity());
            for (int index = 0; index < models.size(); index++) {
                PublicGroupModel publicGroupModel = models.get(index);
                String creater = "";
                UserModel userModel = userDb.getUserModel(publicGroupModel.getCreater());
                if (userModel != null) {
                    creater = userModel.getShowUserName();
                }
                LZImApplication.getInstance().addPublicGroupCreaterNameToCache(publicGroupModel.getGroupID(), creater);
            }
            Message message = new Message();
            message.what = HANDLE_LOAD_PUBLICGROUP_CREATENAME_SUCCESS;
            mHandler.sendMessage(message);
        }
    }


    /**
     * 初始加载群组列表
     */
    private class LoadPublicGroupListAsyncTask implements Runnable {
        @Override
        public void run() {
            // 后台线程用自己的数据库对象：publicGroupDB在界面线程上查询后会关闭数据库
            publicGroupModels = new PublicGroupDB(getActivity()).getPublicGroupsByType("0",null);
            // The handler reads publicGroupModels only after this message arrives, so binding
            // waits for the database read to finish.
            Message message = new Message();
            message.what = HANDLE_LOAD_PUBLICGROUPDATA_SUCCESS;
            mHandler.sendMessage(message);
        }
    }


    @Override
    public void onClick(View v){
        // Only the search header registers this listener. Tapping it hides the host's title view
        // and opens SearchActivity with the "Key" extra set.
        switch (v.getId()) {
            case R.id.search_view:
                ((PublicGroupActivity)getActivity()).setTitleViewVisibility(View.GONE);
                Intent intent = new Intent(getActivity(),SearchActivity.class);
                intent.putExtra("Key","publicgroupactivity");
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    /**
     * 初始化刷新组件
     */
    private void initPullRefreshView() {
        // 设置下拉刷新
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The timeout task is queued before the request is sent, so a missing reply still
                // ends the refresh. Without the service handler or imSmack, nothing is sent and the
                // refresh ends at once.
                if (ImService.getLZIMServiceHandler() != null && ImService.imSmack != null) {
                    ImService.getLZIMServiceHandler().execute(new PullRefreshTimeOut());
                    ImService.imSmack.sendLZIQToXmppServer(R.string.iq_lztype_lzlogingdata, R.string.iq_lztype_lzlogingdata_proce_onlineuser, null);
                } else {
                    pullToRefreshListView.onPullDownRefreshComplete();
                }
            }

            // Pull-up is left empty; only pull-down refresh is enabled, in initMyGroupView.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
    }

    /**
     * 有网络连接返回true,无则返回false
     */
    private boolean isConnectedWithNet(boolean isShowInfo) {
        // A network that is still connecting counts as connected. A missing ConnectivityManager or
        // no active network gives false.
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo linfo = manager.getActiveNetworkInfo();
            if (linfo != null && linfo.isConnectedOrConnecting()) {
                return true;
            }
        }

        L.d(TAG, "网络连接断开。");
        return false;
    }


    /**
     * 下拉刷新超时任务
     */
    private class PullRefreshTimeOut implements Runnable {
        public PullRefreshTimeOut() {
        }

        @Override
        public void run() {
            // Runs on the service handler's executor and blocks that thread while it waits. The
            // flag is set here and cleared by the presence listener when the reply arrives.
            LZDataManager.isLoginning = false;
            isGettingOnLineUser = true;
            if (isConnectedWithNet(false)) {
                // Each sleep doubles while it is below 3000 ms: 100, 200, 400, 800, 1600, 3200,
                // then 3200 every time after. With an example timeout of 10000 ms, the sleeps
                // reach 9500 ms at the last check that passes, so one more sleep ends the wait
                // near 12700 ms. An interrupt only cuts one sleep short, and the loop keeps going.
                int idleTime = 100;
                long timeNow = System.currentTimeMillis() + LZDataManager.pullToRefreshTimeOut;
                while (isGettingOnLineUser && System.currentTimeMillis() < timeNow) {
                    try {
                        L.d(TAG, "等待----" + idleTime);
                        Thread.sleep(idleTime);
                        if (idleTime < 3000) {
                            idleTime = idleTime * 2;
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }

            // If the flag is still set, either no reply came in time or there was no network and
            // the wait was skipped. The list is reloaded from the database anyway so the pull
            // header closes.
            if (isGettingOnLineUser) {
                L.d(TAG, "刷新异常，再次执行....");
                publicGroupModels = new PublicGroupDB(getActivity()).getPublicGroupsByType("0",null);
                Message message = Message.obtain();
                message.what = HANDLE_PULL_REFRESH_SUCCESS;
                mHandler.sendMessage(message);
            }
        }
    }


    /**
     * 开始下拉刷新
     */
    protected void beginRefreshListView() {
        // Marks LZDataManager.isPullToRefreshListView and reloads with a fresh PublicGroupDB on
        // the service handler. Nothing runs when the service handler is missing.
        LZDataManager.isPullToRefreshListView = true;
        if (ImService.getLZIMServiceHandler() != null) {
            ImService.getLZIMServiceHandler().execute(new Runnable() {
                @Override
                public void run() {
                    // Same reload as the timeout fallback, so both paths end in
                    // HANDLE_PULL_REFRESH_SUCCESS.
                    publicGroupModels = new PublicGroupDB(getActivity()).getPublicGroupsByType("0",null);
                    Message message = Message.obtain();
                    message.what = HANDLE_PULL_REFRESH_SUCCESS;
                    mHandler.sendMessage(message);
                }
            });
        }
    }

}
