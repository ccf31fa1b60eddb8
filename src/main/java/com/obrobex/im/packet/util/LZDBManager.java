/*
 * Prepares the per-user database and upgrades its tables when the installed version code rises.
 * checkIsNeedCreateTable builds the database name from the current user id and stores it in
 * settings. If the file does not exist yet, it creates every table and records version "1" in the
 * app-info table. It then compares the installed version code with the stored version and runs the
 * upgrade calls. After upgrading it saves the new version and empties the MD5 table.
 */
package com.obrobex.im.packet.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

import com.obrobex.im.R;
import com.obrobex.im.db.AllPublicGroupDB;
import com.obrobex.im.db.AppInfoDB;
import com.obrobex.im.db.ChatLogDB;
import com.obrobex.im.db.ChatRecentDB;
import com.obrobex.im.db.MD5DB;
import com.obrobex.im.db.MenuDB;
import com.obrobex.im.db.OnlineUserDB;
import com.obrobex.im.db.OrgDB;
import com.obrobex.im.db.PublicGroupDB;
import com.obrobex.im.db.PublicGroupFileDB;
import com.obrobex.im.db.PublicGroupFriendDB;
import com.obrobex.im.db.PublicGroupNotificationDB;
import com.obrobex.im.db.TaskDB;
import com.obrobex.im.db.UserDB;
import com.obrobex.im.db.UserGroupDB;
import com.obrobex.im.db.UserGroupMapDB;
import com.obrobex.im.db.UserInfoDB;
import com.obrobex.im.db.UserOrgMapDB;
import com.obrobex.im.packet.util.base.LZBasePacket;
import com.obrobex.im.util.L;

import java.io.File;

public class LZDBManager extends LZBasePacket {
    /**
     * Created eagerly, so getInstance returns this same object on every call.
     */
    private static LZDBManager lzDBManager = new LZDBManager();

    public static LZDBManager getInstance() {
        return lzDBManager;
    }

    /**
     * For example, user id 42 gives "lzdata_42.db". Each user gets a separate file, and the name
     * is saved to settings before any table helper is constructed.
     */
    public void checkIsNeedCreateTable(Context context) {
        // 表的创建
        String dbName = "lzdata_" + this.getSpUtil().getCurrentUserID() + ".db";
        this.getSpUtil().setAppDbName(dbName);
        boolean isDbCreated = false;
        // Only the file's existence decides whether tables are created. An existing file gets no
        // table creation at all.
        File file = context.getDatabasePath(dbName);
        if (file.exists()) {// 当前数据库已经存在
            isDbCreated = true;
        }
        if (!isDbCreated) {
            // 创建表
            new AllPublicGroupDB(context).createAllPublicGroupTableIfNotExists();
            new ChatLogDB(context).createChatLogTableIfNotExists();
            new ChatRecentDB(context).createChatRecentTableIfNotExists();
            new MD5DB(context).createMD5TableIfNotExists();
            new MenuDB(context).createMenuTableIfNotExists();
            new OnlineUserDB(context).createOnlineUserTableIfNotExists();
            new OrgDB(context).createOrgTableIfNotExists();
            new PublicGroupDB(context).createPublicGroupTableIfNotExists();
            new PublicGroupFriendDB(context).createPublicGroupFriendTableIfNotExists();
            new PublicGroupNotificationDB(context).createPublicGroupNotificationTableIfNotExists();
            new PublicGroupFileDB(context).createPublicGroupFileTableIfNotExists();
            new TaskDB(context).createTaskTableIfNotExists();
            new UserDB(context).createUserTableIfNotExists();
            new UserGroupDB(context).createUserGroupTableIfNotExists();
            new UserGroupMapDB(context).createUserGroupMapTableIfNotExists();
            new UserOrgMapDB(context).createUserOrgMapMapTableIfNotExists();
            new UserInfoDB(context).createUserInfoTableIfNotExists();
            new AppInfoDB(context).createAppInfoTableIfNotExists();
            // A new database starts at version "1". Example: with versionCode 9, the check below
            // gives 1 < 9, so the upgrade loop runs steps 2 to 9 and then saves "9".
            new AppInfoDB(context).addAppInfo(context.getString(R.string.appinfo_version), "1");
        }
        // 获取当前应用的版本号
        int appVersion = 1;
        try {
            PackageManager manager = context.getPackageManager();
            // The package looked up is the one named by R.string.app_identifier.
            PackageInfo info = manager.getPackageInfo(
                    context.getString(R.string.app_identifier), 0);
            appVersion = info.versionCode; // 版本号
        } catch (NameNotFoundException e) {
            L.e("获取版本号出错", e.getMessage());
        }
        // 从数据库中获取版本号
        int dbVersion = 1;
        String strdbVersion = new AppInfoDB(context).getAppInfoValue(context.getString(R.string.appinfo_version));
        if (!TextUtils.isEmpty(strdbVersion)) {
            dbVersion = Integer.parseInt(strdbVersion);
        }
        // 数据库中版本号低于应用版本号时
        if (dbVersion < appVersion) {
            int i = dbVersion + 1;
            // Steps run in ascending order, and only step 8 has work. Example: stored 7 and
            // installed 10 visits i = 8, 9 and 10, so the case 8 updates run once. Each update
            // receives the whole old-to-new range, not the single step.
            for (i = dbVersion + 1; i <= appVersion; i++) {// 遍历的时候从小到大
                switch (i) {
                    case 8:
                        // 第八版更新的东西
                        new MD5DB(context).updateMD5Table(dbVersion, appVersion);
                        // 更新用户表
                        new UserDB(context).updateUserTable(dbVersion, appVersion);
                        // 更新组织机构表
                        new OrgDB(context).updateOrgTable(dbVersion, appVersion);
                        new UserOrgMapDB(context).updateUserTable(dbVersion, appVersion);
                        break;
                    default:
                        break;
                }
            }
            // 更新用户表
            new UserDB(context).updateUserTable(dbVersion, appVersion);
            // 更新最近联系人表
            new ChatRecentDB(context).updateChatRecentTable(dbVersion, appVersion);
            new ChatLogDB(context).updateChatLogTable(dbVersion, appVersion);
            // 遍历所有版本
            for (i = dbVersion + 1; i <= appVersion; i++) {
            }
            // 数据库表更新成功后，存入最新的版本号
            new AppInfoDB(context).addAppInfo(context.getString(R.string.appinfo_version),
                    appVersion + "");
            // 清空md5表中的数据
            new MD5DB(context).deleteAllMd5();
        }
    }
}
