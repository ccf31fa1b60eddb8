/*
 * Keeps a list of open activities and closes chosen groups of them by class or by simple class
 * name. There is one shared instance, made by a private constructor inside a holder class and
 * returned by getInstance. addActivity and removeActivity keep the list current. Each finish
 * method walks the list and calls finish on the activities that match, but none of them removes
 * entries; an entry leaves the list only through removeActivity. Every public method is
 * synchronized on the instance, so adding, removing and walking the list cannot overlap.
 */
package com.obrobex.im.activity;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.obrobex.im.activity.contact.PublicUserListActivity;
import com.obrobex.im.activity.contact.chat.ChatBaseActivity;
import com.obrobex.im.activity.contact.mixgroup.MixGroupInfoActivity;
import com.obrobex.im.activity.contact.mixgroup.MixGroupSetNameActivity;
import com.obrobex.im.activity.contact.publicgroup.PublicGroupInfoActivity;
import com.obrobex.im.activity.contact.publicgroup.PublicGroupSetAdminActivity;
import com.obrobex.im.activity.contact.publicgroup.PublicGroupSetNameActivity;
import com.obrobex.im.util.L;

import java.util.LinkedList;

public class ExitAppliation extends Application {
  /**
   * Entries keep the order in which they were added. The same activity can appear twice if
   * addActivity is called twice for it.
   */
  private LinkedList<Activity> activityList = new LinkedList<Activity>();
  private static final String TAG = "ExitAppliation";

  private ExitAppliation() {
    L.d(TAG, "被创建");
  }

  /**
   * The JVM creates the instance when the holder class is first loaded, on the first getInstance
   * call, and class loading runs only once even across threads.
   */
  private static class ExitAppliationHolder {
    private static ExitAppliation instance = new ExitAppliation();
  }

  public static ExitAppliation getInstance() {
    return ExitAppliationHolder.instance;
  }

  /**
   * 关闭所有聊天界面
   * */
  public synchronized void finishChatActivity() {
    // instanceof also matches subclasses of ChatBaseActivity, so every kind of chat screen in the
    // list is finished.
    for (Activity activity : activityList) {
      if (activity != null && activity instanceof ChatBaseActivity) {
        activity.finish();
      }
    }
  }

  /***
   * 从设置讨论组名称界面，退回至讨论组列表一级界面，PC和手机端同时在线处理
   * */
  public synchronized void finishToMixGroupListActivityWithSetMixGroupName() {
    // The three type checks are separate ifs, not else-ifs, so each check runs on every entry.
    for (Activity activity : activityList) {
      if (activity != null && activity instanceof MixGroupInfoActivity) {
        activity.finish();
      }
      if (activity != null && activity instanceof ChatBaseActivity) {
        activity.finish();
      }
      if (activity != null && activity instanceof MixGroupSetNameActivity) {
        activity.finish();
      }
    }

    L.d(TAG, "从设置讨论组名称界面，退回至讨论组列表一级界面，PC和手机端同时在线处理");
  }
  
  /***
   * 从讨论组信息界面，退回至讨论组列表一级界面，PC和手机端同时在线处理
   * */
  public synchronized void finishToMixGroupListActivityWithMixGroupInfo() {
    for (Activity activity : activityList) {
      if (activity != null && activity instanceof MixGroupInfoActivity) {
        activity.finish();
      }
      if (activity != null && activity instanceof ChatBaseActivity) {
        activity.finish();
      }
    }
  }

  /***
   * 从修改群组名称界面，退回至群组列表一级界面，PC和手机端同时在线处理
   * */
  public synchronized void finishToPublicGroupListActivityWithSetPublicGroupName() {
    for (Activity activity : activityList) {
      if (activity != null && activity instanceof PublicGroupSetNameActivity) {
        activity.finish();
      }
      if (activity != null && activity instanceof PublicGroupInfoActivity) {
        activity.finish();
      }
      if (activity != null && activity instanceof ChatBaseActivity) {
        activity.finish();
      }
    }

    L.d(TAG, "从修改群组名称界面，退回至群组列表一级界面，PC和手机端同时在线处理");
  }
  
  /***
   * 从群组信息界面，退回至群组列表一级界面，PC和手机端同时在线处理
   * */
  public synchronized void finishToPublicGroupListActivityWithPublicGroupInfo() {
    for (Activity activity : activityList) {
      if (activity != null && activity instanceof PublicGroupInfoActivity) {
        activity.finish();
      }
      if (activity != null && activity instanceof ChatBaseActivity) {
        activity.finish();
      }
    }

    L.d(TAG, "从群组信息界面，退回至群组列表一级界面，PC和手机端同时在线处理");
  }
  
  /***
   * 从群成员界面(群成员或删除群成员)，退回至群组列表一级界面，PC和手机端同时在线处理
   * */
  public synchronized void finishToPublicGroupListActivityWithPublicGroupUserListView() {
    for (Activity activity : activityList) {

      if (activity != null && activity instanceof PublicUserListActivity) {
        activity.finish();
      }
      if (activity != null && activity instanceof PublicGroupInfoActivity) {
        activity.finish();
      }
      if (activity != null && activity instanceof ChatBaseActivity) {
        activity.finish();
      }
    }

    L.d(TAG, "从群成员界面(群成员或删除群成员)，退回至群组列表一级界面，PC和手机端同时在线处理");
  }
  
  /***
   * 从设置群管理员界面，退回至群组列表一级界面，PC和手机端同时在线处理
   * */
  public synchronized void finishToPublicGroupListActivityWithSetGroupAdminView() {
    for (Activity activity : activityList) {
      if (activity != null && activity instanceof PublicGroupSetAdminActivity) {
        activity.finish();
      }
      if (activity != null && activity instanceof PublicUserListActivity) {
        activity.finish();
      }
      if (activity != null && activity instanceof PublicGroupInfoActivity) {
        activity.finish();
      }
      if (activity != null && activity instanceof ChatBaseActivity) {
        activity.finish();
      }
    }

    L.d(TAG, "从设置群管理员界面，退回至群组列表一级界面，PC和手机端同时在线处理");
  }

  public synchronized void addActivity(Activity activity) {
    // No check for duplicates or null; the finish-by-type methods skip null entries.
    activityList.add(activity);
  }

  public synchronized void removeActivity(Activity activity) {
    // LinkedList.remove(Object) drops only the first matching entry and does nothing if the
    // activity is absent.
    activityList.remove(activity);
  }

  /**
   * Unlike the other loops, this one calls finish on every entry with no null or type filter.
   */
  public synchronized void exit() {
    Log.d("------------", "-------------" + activityList.size()
        + "---------------------");
    for (Activity activity : activityList) {
      activity.finish();
    }
  }

  public synchronized void backToMainActivity() {
    for (Activity activity : activityList) {
      // Default Object.toString gives "package.Class@hash". Cutting between the last '.' and the
      // '@' leaves the simple name, e.g. "com.obrobex.im.activity.MainActivity@41a2b3c8" becomes
      // "MainActivity". A toString without '@' makes indexOf return -1 and substring throw.
      String activityName = activity.toString();
      activityName = activityName.substring(
          activityName.lastIndexOf(".") + 1, activityName.indexOf("@"));
      // Screens with these six simple names stay open and every other registered activity is
      // finished; for example, "PublicGroupInfoActivity" is not in the set, so it is closed.
      if (!activityName.equals("MainActivity")
          && !activityName.equals("MessageActivity")
          && !activityName.equals("ContactActivity")
          && !activityName.equals("OAActivity")
          && !activityName.equals("SetActivity")
          && !activityName.equals("ChatActivity")) {
        activity.finish();
      }
    }
  }

}
