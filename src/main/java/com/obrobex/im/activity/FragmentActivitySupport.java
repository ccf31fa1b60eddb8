/*
 * Base activity that ties each screen to ImService and offers network and server reachability
 * checks. onCreate starts the service, onStart binds it, and onDestroy unbinds it. Once the
 * binding connects, the activity registers itself for connection-status callbacks, starts an async
 * login if the stored login flag is set but the service is not authenticated, and then calls the
 * bindIMServiceFinish hook. isConnectedWithServer sends a ping IQ and polls a flag on a worker
 * thread with growing sleeps. The poll result goes back through mHandler to hide the dialog or to
 * show an error, and on success the caller's listener is also run.
 */
package com.obrobex.im.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.obrobex.im.R;
import com.obrobex.im.a.service.ImService;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.interfaces.IIQForPingInterface;
import com.obrobex.im.interfaces.IMConnectionStatusCallback;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.obrobex.im.view.LZDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * FragmentActivity基类
 * 
 */
public class FragmentActivitySupport extends FragmentActivity implements
    IMConnectionStatusCallback {

  private static final String TAG = "FragmentActivitySupport";
  protected ImService imService;
  private Context context = null;

  protected LZSharePreferenceUtil spUtil;
  protected Dialog netCheckDialog;

  /**
   * Set false just before a ping is sent and set true by the ping reply callback; the wait thread
   * polls it.
   */
  protected boolean isConnectedWithServer;

  private static final int HANDLE_NET_FRAGMENT_HIDELOADING = 0x0000001;
  private static final int HANDLE_NET_FRAGMENT_CONNECTSERVERFAIL = 0x0000002;

  /**
   * Holds the result of bindService, so unbind is only tried after a bind request the system
   * accepted.
   */
  private boolean isBind = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    context = this;

    spUtil = LZImApplication.getInstance().getSpUtil();

    // Starting the service as well as binding it keeps it alive when this activity unbinds.
    startService(new Intent(this, ImService.class));

  }

  @Override
  protected void onStart() {
    super.onStart();
    // Binding happens on each start, and imService stays null until onServiceConnected runs.
    bindImService();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // A null token removes every pending message, so a late hide or failure result from the ping
    // thread is dropped once the screen is paused.
    mHandler.removeCallbacksAndMessages(null);
  }

  @Override
  protected void onDestroy() {
    unbindImService();
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (ImageLoader.getInstance().getMemoryCache() != null) {
      ImageLoader.getInstance().getMemoryCache().clear();
    }
  }

  protected String getCurrentActivityName() {
    // Same simple-name cut as in ExitAppliation: "pkg.ChatActivity@1f2e" yields "ChatActivity". It
    // throws if toString has no '@'.
    String activityName = context.toString();
    activityName = activityName.substring(activityName.lastIndexOf(".") + 1,
        activityName.indexOf("@"));
    L.d(TAG, activityName);
    return activityName;
  }

  protected void bindImService() {
    Intent imServiceIntent = new Intent(this, ImService.class);
    // Binds through the application context, so unbindImService must unbind through the same
    // context.
    isBind = getApplicationContext().bindService(imServiceIntent,
        serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
  }

  @SuppressLint("HandlerLeak")
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Both cases hide the check dialog first. Only the failure case goes on to show the network
      // error dialog.
      switch (msg.what) {
        case HANDLE_NET_FRAGMENT_HIDELOADING:
          if (netCheckDialog != null) {
            netCheckDialog.hide();
          }

          break;

        case HANDLE_NET_FRAGMENT_CONNECTSERVERFAIL:

          if (netCheckDialog != null) {
            netCheckDialog.hide();
          }

          // A failure that arrives after the screen was left shows no dialog on it.
          if (isFinishing()) {
            break;
          }
          String netWorkError = getResources().getString(
              R.string.public_network_request_error);

          LZDialog.showRadioDialog(context, getString(R.string.public_dialog_title),
              netWorkError, getString(R.string.public_ok),
              8, null);

          break;

        default:
          break;
      }
    }
  };
  ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceDisconnected(ComponentName name) {
      L.d(TAG, "onServiceDisconnected");
      // Stops callbacks to this activity before dropping the reference.
      imService.unRegisterConnectionStatusCallback();
      imService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      L.d(TAG, "onServiceConnected");
      imService = ((ImService.ImBinder) service).getService();
      // 注册xmpp连接监听
      imService.registerConnectionStatusCallback(FragmentActivitySupport.this);
      // 判断整个连接的状态
      imService.isAuthenticated();
      // Example: the stored flag says logged in but the service is not authenticated, so a login
      // is started with the stored name and password. If either condition is false, nothing is
      // sent.
      if (spUtil.getAppIsLoginIn() && !imService.isAuthenticated()) {
        L.d(TAG, "ActivitySupport-----------需要重新登录-----------");
        imService.loginAsyncTask(spUtil.getUserLoginName(),
            spUtil.getUserPassWord(), false);
      } else {
        L.d(TAG, "ActivitySupport-----------连接着-----------");
      }
      // Subclasses get control only after the callback is registered and any login has been
      // started.
      bindIMServiceFinish();
    }
  };

  /**
   * Hook for subclasses that need imService as soon as it is available.
   */
  protected void bindIMServiceFinish() {
    L.d(TAG, "绑定服务完成");
  }

  protected void unbindImService() {
    // Any exception from unbinding is swallowed, for example when the connection was never
    // registered.
    try {
      if (isBind) {
        getApplicationContext().unbindService(serviceConnection);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns true when the active network is connected or connecting. Otherwise it shows a
   * check-network dialog on this activity and returns false.
   */
  public boolean isConnectedWithNet() {

    ConnectivityManager m = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (m != null) {
      NetworkInfo n = m.getActiveNetworkInfo();
      if (n != null && n.isConnectedOrConnecting()) {
        return true;
      }
    }

    String netWorkError = getResources().getString(
        R.string.public_network_check);

    LZDialog.showRadioDialog(this, getString(R.string.public_dialog_title),
        netWorkError, getString(R.string.public_ok),
        8, null);

    return false;
  }

  public interface ConnectWithServerListener {
    public abstract void onAfterReceivePingIQ();
  }

  public void isConnectedWithServer(
      final ConnectWithServerListener connectWithServerListener) {
    // Without a network only the dialog from isConnectedWithNet appears; no ping is sent and the
    // listener is never called.
    if (isConnectedWithNet()) {
      isConnectedWithServer = false;
      // The callback goes into a static field on ImService.imSmack, so a later check replaces the
      // callback set by an earlier one.
      ImService.imSmack.iIQForPingInterface = new IIQForPingInterface() {
        @Override
        public void receiveIQForCheckConnectServerPing() {
          L.d(TAG, "收到ping，与服务器连接着");

          isConnectedWithServer = true;
        }
      };

      imService.sendLZIQToXmppServer(
          R.string.iq_lztype_ping,
          R.string.iq_lztype_pinttype_clientcheckping, null);

      if (netCheckDialog != null) {
        netCheckDialog.show();
      }

      new Thread(new Runnable() {

        @Override
        public void run() {

          // Each sleep doubles until it reaches 3200 ms: 100, 200, 400, 800, 1600, 3200, 3200,
          // 3200, about 12.7 s in all. Because the deadline is only checked between sleeps, the
          // last sleep can run past the 10 s limit. A reply is noticed only when the current sleep
          // ends.
          int waitTime = 100;

          long endTime = System.currentTimeMillis()
              + 10000L;

          while (!isConnectedWithServer
              && System.currentTimeMillis() < endTime) {
            try {
              L.d(TAG, "等待----" + waitTime);
              Thread.sleep(waitTime);

              if (waitTime < 3000) {
                waitTime = waitTime * 2;
              }
            } catch (InterruptedException e) {
            }
          }

          if (isConnectedWithServer) {
            Message msg = new Message();
            msg.what = HANDLE_NET_FRAGMENT_HIDELOADING;
            mHandler.sendMessage(msg);
            // The listener runs on this worker thread, not on the UI thread.
            connectWithServerListener.onAfterReceivePingIQ();
          } else {
            Message msg = new Message();
            msg.what = HANDLE_NET_FRAGMENT_CONNECTSERVERFAIL;
            mHandler.sendMessage(msg);

          }

        }
      }).start();

    }
  }

  /**
   * Empty by default; subclasses override it to react to connection changes.
   */
  @Override
  public void connectionStatusChanged(int connectedState, String reason) {

  }

}
