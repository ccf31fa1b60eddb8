/*
 * Abstract base Activity that starts and binds the IM service, applies the stored language, and
 * checks network and server reachability. onCreate starts ImService and registers a private
 * EventBus handler, onStart binds, and onResume re-applies the locale, clears notification 1 and
 * calls the subclass's registerIQListener, retrying once after a delay if it throws. onDestroy
 * clears the ping callback, drains the LZAsyncTask queues and unbinds. Worker runnables post
 * LZEventBusMessage codes to the private bus, and its handler changes the network-check dialog on
 * the main thread.
 */
package com.obrobex.im.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZEventBusMessage;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.displayingbitmaps.util.LZAsyncTask;
import com.obrobex.im.interfaces.IIQForPingInterface;
import com.obrobex.im.interfaces.IMConnectionStatusCallback;
import com.obrobex.im.util.DialogUtil;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.view.LZDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.Locale;

/**
 * Implements IMConnectionStatusCallback so it can register itself with ImService once bound.
 * connectionStatusChanged is empty here, for subclasses to override.
 */
public abstract class ActivitySupport extends Activity implements IMConnectionStatusCallback {
    private static final String TAG = "ActivitySupport";

    /**
     * Set to this in onCreate. getCurrentActivityName and isConnectedWithNet read it, so neither
     * may run before onCreate.
     */
    public Context context = null;

    // 绑定imService

    protected ImService imService;

    /**
     * Holds the result of bindService; unbindImService unbinds only when this is true.
     */
    protected boolean isBind = false;
    
    private static final String TAG_onLowMemory="ActivitySupport_onLowMemory";

    /**
     * Called from onResume; if it throws, it is called once more from GoEvent after a 500 ms
     * delay, so an implementation may run twice in one resume.
     */
    protected abstract void registerIQListener();

    /**
     * Volatile because PullRefreshTimeOut polls it on a worker thread; that run sets it true at
     * the start, and its wait ends early once the flag is set false.
     */
    protected volatile boolean isGettingOnLineUser = false;

    protected RelativeLayout nav_TitleView;

    protected ImageButton nav_leftBt;

    protected ProgressBar nav_progress;

    protected TextView nav_progresstext;

    protected ImageButton nav_rightBt;

    protected LinearLayout nav_btView;

    protected Button nav_bt_all;

    protected Button nav_bt_group;

    protected TextView nav_titleText;

    protected Button nav_text_left_btn;

    protected Button nav_text_right_btn;

    protected Button nav_edit_button;

    protected Button nav_add_button;

    protected RelativeLayout nav_publicgroup_file_layout;
    
    protected ImageButton nav_publicgroup_file_icon;
    
    protected TextView nav_publicgroup_file_count;
    
    /**
     * A private bus instance rather than the default one, so messages posted here reach only this
     * activity's GoEvent.
     */
    private EventBus eventBus = new EventBus();

    private GoEvent goEvent = new GoEvent();

    protected class GoEvent {
        /**
         * EventBus delivers to onEventMainThread on the main thread, so codes posted from worker
         * runnables end up changing dialogs on the UI thread.
         */
        public void onEventMainThread(LZEventBusMessage msg) {
            L.log2File("Activity.onEventMainThread.what", String.format("%s", msg.what));
            lzEvent(msg);
        }

        public void lzEvent(LZEventBusMessage msg) {
            switch (msg.what) {
                case HANDLE_NET_HIDELOADING:
                    if (netCheckDialog != null) {
                        netCheckDialog.dismiss();
                        netCheckDialog = null;
                    }
                    break;
                // Replaces the loading dialog with an error dialog; its OK button starts a new
                // login with the saved name and password only when the service is not
                // authenticated.
                case HANDLE_NET_CONNECTSERVERFAIL:
                    if (netCheckDialog != null) {
                        netCheckDialog.dismiss();
                        netCheckDialog = null;
                    }
                    String netWorkError = getResources().getString(R.string.public_network_request_error);
                    LZDialog.showRadioDialog(context, getString(R.string.public_dialog_title), netWorkError,
                            getString(R.string.public_ok), 8, new LZDialog.DialogClickListener() {
                                @Override
                                public void confirm() {
                                    if (!imService.isAuthenticated()) {
                                        L.d(TAG, "验证用户名，密码");
                                        imService.loginAsyncTask(getSpUtil().getUserLoginName(),
                                                getSpUtil().getUserPassWord(), false);
                                    }
                                }

                                @Override
                                public void cancel() {

                                }
                            });
                    break;
                // Retry after registerIQListener threw in onResume; a second exception is
                // swallowed and no further retry is scheduled.
                case HANDLE_REGISTER_LISTENER:
                    try {
                        registerIQListener();
                    } catch (Exception e) {
                    }
                    L.d(TAG, "数据包监听器注册失败，重新执行注册...");
                    break;
            }
        }
    }

    /**
     * Message codes shared by GoEvent and the runnables; each must stay distinct for the switch to
     * pick the right case.
     */
    private static final int HANDLE_NET_HIDELOADING = 1;

    private static final int HANDLE_NET_CONNECTSERVERFAIL = 2;

    private static final int HANDLE_REGISTER_LISTENER = 3;

    public LZSharePreferenceUtil getSpUtil() {
        return LZImApplication.getInstance().getSpUtil();
    }

    public String getCurrentUserID() {
        return LZImApplication.getInstance().getSpUtil().getCurrentUserID();
    }

    protected void beginRefreshListView() {
    }

    /**
     * Every activity start made through this class gets the in-right/out-left transition.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }

    ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            L.d(TAG, "onServiceDisconnected");
            // Unregisters this activity as the status callback before dropping the reference.
            imService.unRegisterConnectionStatusCallback();
            imService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            L.d(TAG, "onServiceConnected");
            // 连接成功后返回ImBinder对象，取得ImService对象
            imService = ((ImService.ImBinder) service).getService();

            // 注册连接状态回调
            imService.registerConnectionStatusCallback(ActivitySupport.this);
            imService.isAuthenticated();

            L.d(TAG, "当前窗口为：" + getCurrentActivityName().toLowerCase(java.util.Locale.ENGLISH));
            // Auto-login runs only when the saved login flag is set, the service is not
            // authenticated, and the lowercased class name is exactly loginactivity. For example,
            // LoginActivity matches and MainActivity does not.
            if (getSpUtil().getAppIsLoginIn()
                    && !imService.isAuthenticated()
                    && getCurrentActivityName().toLowerCase(java.util.Locale.ENGLISH)
                            .equals("loginactivity")) {
                L.d(TAG, "ActivitySupport-----------需要重新登录-----------");
                imService.loginAsyncTask(getSpUtil().getUserLoginName(), getSpUtil()
                        .getUserPassWord(), true);
            } else {
                L.d(TAG, "ActivitySupport-----------连接着-----------");
            }

            bindIMServiceFinish();
        }
    };

    /**
     * Hook run after the binder arrives and the login check is done; overrides can rely on
     * imService being set.
     */
    protected void bindIMServiceFinish() {
        L.d(TAG, "绑定服务完成");
    }

    /**
     * Takes the simple class name from Object.toString, e.g.
     * "com.obrobex.im.activity.LoginActivity@41a2b3c8" gives "LoginActivity". Requires context to
     * be set and its toString to contain "@".
     */
    protected String getCurrentActivityName() {
        String name;
        String mContext = context.toString();
        name = mContext.substring(mContext.lastIndexOf(".") + 1, mContext.indexOf("@"));
        L.d(TAG, name);
        return name;
    }

    protected void bindImService() {
        Intent mServiceIntent = new Intent(this, ImService.class);
        // Binds through the application context, so unbindImService must and does unbind through
        // the application context too; BIND_AUTO_CREATE creates the service if it is not running.
        isBind = getApplicationContext().bindService(mServiceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);

    }

    /**
     * Exceptions thrown by unbindService, such as for a connection that is no longer registered,
     * are ignored.
     */
    protected void unbindImService() {
        try {
            if (isBind)
                getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
        }
    }

    /**
     * Sleeps 500 ms on an LZAsyncTask worker, then posts HANDLE_REGISTER_LISTENER so the retried
     * registration runs on the main thread through GoEvent.
     */
    private class RegisterListenerRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(500);

                LZEventBusMessage message = new LZEventBusMessage();
                message.what = HANDLE_REGISTER_LISTENER;
                eventBus.post(message);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private RegisterListenerRunnable registerListenerRunnable;

    /**
     * Waits until isGettingOnLineUser becomes false or LZDataManager.pullToRefreshTimeOut
     * milliseconds pass, sleeping 100, 200, 400, 800, 1600 and 3200 ms, then 3200 each time. If
     * the flag is still true afterwards it calls beginRefreshListView, which also happens at once
     * when there is no network.
     */
    public class PullRefreshTimeOut implements Runnable {
        @Override
        public void run() {
            LZDataManager.isLoginning = false;
            isGettingOnLineUser = true;
            if (isConnectedWithNet(false)) {
                int pullToRefreshWaitSecond = 100;
                long endTime = System.currentTimeMillis() + LZDataManager.pullToRefreshTimeOut;
                while ((isGettingOnLineUser) && (System.currentTimeMillis() < endTime)) {
                    try {
                        L.d(TAG, "等待----" + pullToRefreshWaitSecond);
                        Thread.sleep(pullToRefreshWaitSecond);
                        if (pullToRefreshWaitSecond < 3000)
                            pullToRefreshWaitSecond *= 2;
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (isGettingOnLineUser) {
                beginRefreshListView();
            }
        }
    }

    public interface ConnectWithServerListener {
        public void onAfterReceivePingIQ(String pingResult);
    }

    /**
     * Background wait for the ping answer started by isConnectedWithServer, with a deadline of
     * waitSecond seconds.
     */
    public class ConnectWithServerRunnable implements Runnable {

        private boolean mIsShowAlert;
        private ConnectWithServerListener connectWithServerListener;
        private int mWaitSecond;
        public ConnectWithServerRunnable(
                ConnectWithServerListener connectWithServerListener, boolean isShowAlert, int waitSecond) {
            this.connectWithServerListener = connectWithServerListener;
            this.mIsShowAlert = isShowAlert;
            this.mWaitSecond = waitSecond;

        }

        @Override
        public void run() {
            int waitTime = 100;
            // waitSecond is in seconds; for example, the default of 10 gives a deadline 10000 ms
            // from now.
            long endTime = System.currentTimeMillis() + mWaitSecond * 1000;
            // Polls with the same doubling sleeps as PullRefreshTimeOut, from 100 ms up to 3200
            // ms.
            while ((!ActivitySupport.this.isConnectedWithServer)
                    && (System.currentTimeMillis() < endTime)) {
                try {
                    L.d(TAG, "等待----" + waitTime);
                    Thread.sleep(waitTime);
                    if (waitTime < 3000)
                        waitTime *= 2;
                } catch (InterruptedException e) {
                }
            }
            // Acts only while the check dialog is still showing. If connected, it hides the dialog
            // and reports "ping success". If not connected and alerts are on, it posts the failure
            // code. Otherwise it reports the failure directly. Listener calls here run on the
            // worker thread, not the main thread.
            if ((netCheckDialog != null) && (netCheckDialog.isShowing())) {
                if (ActivitySupport.this.isConnectedWithServer) {

                    LZEventBusMessage message = new LZEventBusMessage();
                    message.what = HANDLE_NET_HIDELOADING;
                    eventBus.post(message);
                    this.connectWithServerListener.onAfterReceivePingIQ("ping success");
                } else if (this.mIsShowAlert) {

                    LZEventBusMessage message = new LZEventBusMessage();
                    message.what = HANDLE_NET_CONNECTSERVERFAIL;
                    eventBus.post(message);
                } else {
                    this.connectWithServerListener.onAfterReceivePingIQ("ping connect server faile");
                }
            } else {
                // Once the dialog is gone the result is dropped, and all pending callbacks and
                // messages on the ImService handler are removed.
                ImService.getLZIMServiceHandler().removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Reset to false before each ping and set true by the ping callback; ConnectWithServerRunnable
     * polls it.
     */
    protected boolean isConnectedWithServer;

    /**
     * Loading dialog shown during a server check; GoEvent dismisses it and sets it to null.
     */
    protected Dialog netCheckDialog;

    @Override
    public void connectionStatusChanged(int connectedState, String reason) {

    }

    /**
     * Returns true when the active network is connected or connecting. Otherwise it returns false,
     * first showing a network-check dialog if isShowAlert is set and the activity is not
     * finishing.
     */
    public boolean isConnectedWithNet(boolean isShowAlert) {
        NetworkInfo activeNetwork;
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn != null) {
            activeNetwork = conn.getActiveNetworkInfo();
            if ((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting()))
                return true;
        }

        if ((!isFinishing()) && (isShowAlert)) {
            String netWorkError = getResources().getString(R.string.public_network_check);
            LZDialog.showRadioDialog(this, getString(R.string.public_dialog_title), netWorkError,
                    getString(R.string.public_ok), 8, null);
        }

        return false;
    }

    /**
     * Default check: alerts on and a 10-second wait.
     */
    public void isConnectedWithServer(ConnectWithServerListener connectWithServerListener) {

        isConnectedWithServer(connectWithServerListener, true, 10);
    }

    /**
     * Returns without calling the listener when ImService.imSmack is null. With no network it
     * reports "ping connect net faile" at once. Otherwise it sends a ping IQ and shows the loading
     * dialog. The wait runs only if that dialog is showing, which needs isShowAlert true.
     */
    public void isConnectedWithServer(ConnectWithServerListener connectWithServerListener,
            boolean isShowAlert, int waitSecond) {// isShowAlert：是否显示提示框
        if (ImService.imSmack == null)
            return;
        if (!isConnectedWithNet(isShowAlert)) {

            connectWithServerListener.onAfterReceivePingIQ("ping connect net faile");
            return;
        }

        // The reset must come before the ping is sent, or a true left over from an earlier check
        // would end the new wait at once.
        isConnectedWithServer = false;
        // Replaces any earlier ping callback on imSmack; onDestroy clears it again.
        ImService.imSmack.iIQForPingInterface = new IIQForPingInterface() {

            @Override
            public void receiveIQForCheckConnectServerPing() {

                L.d(TAG, "收到ping，与服务器连接着");
                isConnectedWithServer = true;
            }
        };
        imService.sendLZIQToXmppServer(R.string.iq_lztype_ping, R.string.iq_lztype_pinttype_clientcheckping, null);
        netCheckDialog = DialogUtil.getLoginDialog(this);
        TextView titleText = ((TextView) netCheckDialog.findViewById(R.id.dialogText));
        String login_getdata = getString(R.string.message_login_loading);
        // Sizes the text view to the message length in ems so the whole message fits on one line.
        titleText.setEms(login_getdata.length());
        titleText.setText(login_getdata);
        if ((!isFinishing()) && (netCheckDialog != null) && (isShowAlert))
            netCheckDialog.show();
        if ((imService != null) && (netCheckDialog != null)
                && (netCheckDialog.isShowing()))
            ImService.getLZIMServiceHandler().execute(
                    new ConnectWithServerRunnable(connectWithServerListener, isShowAlert,
                            waitSecond));
    
    }

    /**
     * Stored value 1 selects English; every other value, including 2, falls through to Chinese.
     * The new locale is written into the shared Resources configuration, so strings looked up
     * afterwards use it.
     */
    public void updateIMLanguageWithType() {
        Locale appLocale;
        switch (getSpUtil().getLZIMLanguage()) {
            case 1:
                appLocale = Locale.ENGLISH;
                break;
            case 2:

            default:
                appLocale = Locale.CHINESE;
        }
        Configuration config = getResources().getConfiguration();
        config.locale = appLocale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * Looks up the title-bar views, caching each one in its field, and hides all of them except
     * the title view and the three public-group file views; the title text is centered but left
     * hidden. The layout must contain these ids, or setVisibility on a null view throws.
     */
    public void getNavAreaControl() {
        getNav_TitleView();
        getNav_LeftBt();
        getNav_ProgressBar();
        getNav_ProgressText();
        getNav_rightBt();
        getNav_BtView();
        getNav_TitleText();
        getNav_BtAll();
        getNav_BtGroup();
        getNav_TextLeftButton();
        getNav_TextRightButton();
        getNav_EditButton();
        getNav_AddButton();
        
        getNav_PublicGroupFileLayout();
        getNav_PublicGroupFileIcon();
        getNav_PublicGroupFileCount();

        nav_titleText.setGravity(Gravity.CENTER);
    }
    
    private RelativeLayout getNav_TitleView() {
        if (nav_TitleView == null)
            nav_TitleView = (RelativeLayout) findViewById(R.id.titleview);
        return nav_TitleView;
    }

    /**
     * Each getter resolves its view once and then reuses the field, but hides it again on every
     * call.
     */
    private ImageButton getNav_LeftBt() {
        if (nav_leftBt == null)
            nav_leftBt = (ImageButton) findViewById(R.id.left_btn);
        nav_leftBt.setVisibility(View.GONE);
        return nav_leftBt;
    }

    private ProgressBar getNav_ProgressBar() {
        if (nav_progress == null)
            nav_progress = (ProgressBar) findViewById(R.id.nav_progress);
        nav_progress.setVisibility(View.GONE);
        return nav_progress;
    }

    private TextView getNav_ProgressText() {
        if (nav_progresstext == null)
            nav_progresstext = (TextView) findViewById(R.id.nav_progress_text);
        nav_progresstext.setVisibility(View.GONE);
        return nav_progresstext;
    }

    private ImageButton getNav_rightBt() {
        if (nav_rightBt == null)
            nav_rightBt = (ImageButton) findViewById(R.id.right_btn);
        nav_rightBt.setVisibility(View.GONE);
        return nav_rightBt;
    }

    private LinearLayout getNav_BtView() {
        if (nav_btView == null)
            nav_btView = (LinearLayout) findViewById(R.id.bt_view);
        nav_btView.setVisibility(View.GONE);
        return nav_btView;
    }

    private Button getNav_BtAll() {
        if (nav_bt_all == null)
            nav_bt_all = (Button) findViewById(R.id.bt_all);
        nav_bt_all.setVisibility(View.GONE);
        return nav_bt_all;
    }

    private Button getNav_BtGroup() {
        if (nav_bt_group == null)
            nav_bt_group = (Button) findViewById(R.id.bt_group);
        nav_bt_group.setVisibility(View.GONE);
        return nav_bt_group;
    }

    private TextView getNav_TitleText() {
        if (nav_titleText == null)
            nav_titleText = (TextView) findViewById(R.id.title_text);
        nav_titleText.setVisibility(View.GONE);
        return nav_titleText;
    }

    private Button getNav_TextLeftButton() {
        if (nav_text_left_btn == null)
            nav_text_left_btn = (Button) findViewById(R.id.text_left_btn);
        nav_text_left_btn.setVisibility(View.GONE);
        return nav_text_left_btn;
    }

    private Button getNav_TextRightButton() {
        if (nav_text_right_btn == null)
            nav_text_right_btn = (Button) findViewById(R.id.text_right_btn);
        nav_text_right_btn.setVisibility(View.GONE);
        return nav_text_right_btn;
    }

    private Button getNav_EditButton() {
        if (nav_edit_button == null)
            nav_edit_button = (Button) findViewById(R.id.edit_btn);
        nav_edit_button.setVisibility(View.GONE);
        return nav_edit_button;
    }

    private Button getNav_AddButton() {
        if (nav_add_button == null)
            nav_add_button = (Button) findViewById(R.id.add_btn);
        nav_add_button.setVisibility(View.GONE);
        return nav_add_button;
    }

    /**
     * The three public-group file views are only looked up, never hidden, so they keep the
     * visibility set in the layout.
     */
    private RelativeLayout getNav_PublicGroupFileLayout() {
        if (nav_publicgroup_file_layout == null)
            nav_publicgroup_file_layout = (RelativeLayout) findViewById(R.id.publicgroup_file_layout);
        return nav_publicgroup_file_layout;
    }
    
    private ImageButton getNav_PublicGroupFileIcon() {
        if (nav_publicgroup_file_icon == null)
            nav_publicgroup_file_icon = (ImageButton) findViewById(R.id.publicgroup_file_icon);
        return nav_publicgroup_file_icon;
    }
    
    private TextView getNav_PublicGroupFileCount() {
        if (nav_publicgroup_file_count == null)
            nav_publicgroup_file_count = (TextView) findViewById(R.id.publicgroup_file_count);
        return nav_publicgroup_file_count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before anything that reads context.
        context = this;

        eventBus.register(goEvent);

        // Starting the service as well as binding it keeps it running after this activity unbinds,
        // until it is stopped.
        startService(new Intent(this, ImService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Unbinding happens only in onDestroy, not in onStop.
        bindImService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateIMLanguageWithType();
        
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification posted with id 1 whenever any subclass comes to the foreground.
        manager.cancel(1);

        getSpUtil().setLZIMLanguageSetting(false);
        try {
            registerIQListener();
            
            L.d(TAG, "注册数据包监听器");
        } catch (Exception e) {
            // 注册失败时延时后重新注册
            if (registerListenerRunnable == null)
                registerListenerRunnable = new RegisterListenerRunnable();
            // The runnable is created once and reused on later failures.
            LZAsyncTask.DUAL_THREAD_EXECUTOR.execute(registerListenerRunnable);
        }
        
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
        // Frees the image loader's in-memory bitmap cache when the system is low on memory.
        if(ImageLoader.getInstance().getMemoryCache()!=null){
        	ImageLoader.getInstance().getMemoryCache().clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // The ping callback is an anonymous class that holds this activity, so clearing it stops
        // imSmack from keeping a destroyed activity.
        if ((ImService.imSmack != null) && (ImService.imSmack.iIQForPingInterface != null))
            ImService.imSmack.iIQForPingInterface = null;

        // These LZAsyncTask members are static and shared by every activity, so destroying one
        // activity drops queued work and handler messages for all of them.
        LZAsyncTask.BLOCKING_QUEUE.clear();
        if (LZAsyncTask.sHandler != null) {
            LZAsyncTask.sHandler.removeCallbacksAndMessages(null);
        }

        unbindImService();

        // Unregisters before nulling goEvent, because EventBus needs the same instance to
        // unregister it.
        eventBus.unregister(goEvent);
        goEvent = null;
        super.onDestroy();
    }

    /**
     * Clears the connection used by bindImService and unbindImService, so it belongs after
     * unbinding.
     */
    public void removeServiceConnectionListener() {
        if (serviceConnection != null) {
            serviceConnection = null;
        }
    }
}
