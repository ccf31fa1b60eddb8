/*
 * Reacts to three system broadcasts. On a connectivity change it calls onNetChange on every
 * handler in the static mListeners list, and it only reads that list, never changes it. On
 * shutdown it stops ImService. On boot it starts ImService with the boot-completed action string
 * set on the intent.
 */
package com.obrobex.im.a.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.ArrayList;

/**
 * 监听网络变化、关机与开机广播<br>
 * 网络变化时回调 mListeners 中保存的监听器；关机时停止 ImService；开机时按配置启动 ImService
 */
public class ImBroadcastReceiver extends BroadcastReceiver {

    /**
     * Callback run once per handler for each connectivity broadcast, on the thread that delivers
     * onReceive.
     */
    public static interface EventHandler {
        public void onNetChange();
    }

    // 用来存listener
    public static ArrayList<EventHandler> mListeners = new ArrayList<EventHandler>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The preferences are fetched for every action, although only the boot branch reads them.
        LZSharePreferenceUtil spUtil = LZImApplication.getInstance().getSpUtil();
        if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (mListeners.size() > 0)// 通知所有监听器网络变化
            {
                for (EventHandler ev : mListeners) {
                    ev.onNetChange();
                }
            }
        } else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            Intent i = new Intent(context, ImService.class);
            // stopService on a service that is not running has no effect, so repeated shutdown
            // broadcasts do no harm.
            context.stopService(i);// 关闭自己的连接服务
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                && (context.getString(R.string.app_isautoreconnect).equals("1") || spUtil.getAppIsLoginIn())) {
            // Auto-start on boot happens only when the app_isautoreconnect resource is "1" or the
            // stored login flag is true.
            String startPrupose = context.getString(R.string.action_boot_completed);// 触发启动
            Intent i = new Intent(context, ImService.class);
            // The boot-completed resource string is set as the intent action, so ImService
            // receives it with this start.
            i.setAction(startPrupose);
            context.startService(i);
        }

    }

}
