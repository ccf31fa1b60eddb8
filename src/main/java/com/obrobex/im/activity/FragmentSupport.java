/*
 * Base fragment that applies the stored language, slides in new activities, checks the network,
 * and toggles the group-notification badge. The inner PullRefreshTimeOut runnable sets
 * isGettingOnLineUser and waits, with growing sleeps, for that flag to turn false. If the flag is
 * still set when it stops waiting, it calls beginRefreshListView, which subclasses override to
 * refresh again.
 */
package com.obrobex.im.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.obrobex.im.R;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.db.PublicGroupNotificationDB;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

/**
 * Fragment基类
 * 
 */
public class FragmentSupport extends Fragment {

  private static final String TAG = "FragmentSupport";
  /**
   * Volatile because the timeout runnable sleeps on another thread while it polls this flag.
   */
  protected volatile boolean isGettingOnLineUser = false;
 
  protected boolean isRefreshOrgAll = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Runs before the fragment loads any strings, so they come from the chosen locale.
    updateIMLanguageWithType();
  }

  /**
   * 获取SharePreference
   * */
  public LZSharePreferenceUtil getSpUtil() {
    return LZImApplication.getInstance().getSpUtil();
  }

  @Override
  public void startActivity(Intent intent) {
    super.startActivity(intent);
    getActivity().overridePendingTransition(R.anim.in_right,
        R.anim.out_left);
  }

  public boolean isConnectedWithNet(boolean isShowAlert) {

    // A detached or finishing host counts as no network. isShowAlert is not read.
    if (getActivity() != null && !getActivity().isFinishing()) {

      ConnectivityManager m = (ConnectivityManager) getActivity()
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      if (m != null) {
        NetworkInfo n = m.getActiveNetworkInfo();
        if (n != null && n.isConnectedOrConnecting()) {
          return true;
        }
      }

    }

    return false;

  }

  /**
   * 开始刷新UI
   * */
  protected void beginRefreshListView() {
  };

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (ImageLoader.getInstance().getMemoryCache() != null) {
      ImageLoader.getInstance().getMemoryCache().clear();
    }
  }
  

  /**
   * 设置公共组未处理通知提示的显示状态
   * */
  public void setGroupNotificationTabBadgeVisibility(View listHeaderView) {
    if (getActivity() != null && !getActivity().isFinishing()) {
      // This layout lives in the list header that the caller passes in, not in the fragment's own
      // view.
      LinearLayout groupnotification_Toast = (LinearLayout) listHeaderView
          .findViewById(R.id.main_contact_groupnotification_layout);

      PublicGroupNotificationDB gnotificationDB = new PublicGroupNotificationDB(
          getActivity());
      boolean isExists = gnotificationDB
          .checkIsExistsNoOperateNotification();
      if (isExists) {
        groupnotification_Toast.setVisibility(View.VISIBLE);
      } else {
        groupnotification_Toast.setVisibility(View.GONE);
      }
    }

  }

  public void updateIMLanguageWithType() {
    int languageOption = getSpUtil().getLZIMLanguage();
    // Any value other than 1 keeps Chinese, including values that were never saved.
    Locale locale = Locale.CHINESE;
    // 1：英文，2：中文
    switch (languageOption) {
      case 1:
        locale = Locale.ENGLISH;
        break;
      case 2:
        locale = Locale.CHINESE;
        break;
    }

    Configuration config = getResources().getConfiguration();
    config.locale = locale;
    // This changes the shared Resources configuration, so the locale applies beyond this fragment.
    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
  }

  // 等待获取在线用户，超时仍未完成则重新刷新
  public class PullRefreshTimeOut implements Runnable {

    @Override
    public void run() {
      LZDataManager.isLoginning = false;
      // Setting the flag here means the wait only ends early if other code clears it.
      isGettingOnLineUser = true;

      // With no network the wait is skipped. The flag is still true, so beginRefreshListView runs
      // at once.
      if (isConnectedWithNet(false)) {

        int waitTime = 100;

        long endTime = System.currentTimeMillis()
            + LZDataManager.pullToRefreshTimeOut;

        while (isGettingOnLineUser && System.currentTimeMillis() < endTime) {
          try {
            L.d(TAG, "等待----" + waitTime);
            Thread.sleep(waitTime);

            if (waitTime < 3000) {
              waitTime = waitTime * 2;
            }
          } catch (InterruptedException e) {
          }
        }
      }

      // A flag still true after the deadline means the fetch did not finish, so the refresh is
      // started again.
      if (isGettingOnLineUser) {
        L.d(TAG, "刷新异常，再次执行....");
        beginRefreshListView();

      }
    }
  }

}
