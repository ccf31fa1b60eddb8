/*
 * Keeps one Android SharedPreferences file, chosen by name when an instance is built, and exposes
 * it as typed getters and setters for login identity, XMPP and file-server addresses, UI state,
 * feature switches, login-data sync markers and group limits. Each setter puts one value through a
 * single Editor created in the constructor and then calls commit; one setter passes the editor to
 * LZSharePreferenceCompat.apply instead. Most getters read the same key back with a fixed default,
 * so reads and writes meet only through the key strings declared at the top. A few methods do more
 * than store. setXmppServer splits a host:port string into two extra keys, getLZIMLanguage picks
 * its default from the device country, and the two getShowUserName methods choose between Chinese
 * and English names by that language.
 */
package com.obrobex.im.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.obrobex.im.R;
import com.obrobex.im.common.LZImApplication;

import java.util.Locale;

/**
 * Every key string below is the on-disk name of a stored value. Renaming a constant is harmless,
 * but changing a string leaves earlier saved data under the old name, where none of these getters
 * reads it.
 */
public class LZSharePreferenceUtil {

    //存储初次登入第二个人标识
    public static final String USER_ALLOWMORELOGIN = "com.obrobex.im.allowmorelogin";

    //存储初次登入登入ID信息
    public static final String USER_LOGINID = "com.obrobex.im.user_loginid";

    // 成员登录名标识
    public static final String USER_LOGINNAME_KEY = "com.obrobex.im.user_loginname";

    // 上次成员登录名标识
    public static final String USER_PRE_LOGINNAME_KEY = "com.obrobex.im.user_pre_id";
    // 密码标识
    public static final String USER_PASSWORD_KEY = "com.obrobex.im.user_password";

    // 成员头像标识
    public static final String USER_HEAD_ICON_PATH_KEY = "com.obrobex.im.user_headicon_path";

    // 当前用户的jid
    private static final String USER_JID_KEY = "com.obrobex.im.user_jid";

    // 登录成功后返回当前用户
    public static final String USER_ID_KEY = "com.obrobex.im.user_id";

    // 成员编号
    public static final String USER_CODE_KEY = "com.obrobex.im.user_code";

    // 成员姓名标识
    public static final String USER_NAME_KEY = "com.obrobex.im.user_name";
    // 成员英文姓名标识
    public static final String USER_NAME_EN_KEY = "com.obrobex.im.user_name_en";

    // 成员姓名扩展标识
    public static final String USER_NAMEEXT_KEY = "com.obrobex.im.user_name_ext";
    // 成员英文姓名扩展标识
    public static final String USER_NAMEEXT_EN_KEY = "com.obrobex.im.user_name_en_ext";

    // 成员姓名首字母
    public static final String USER_NAMEFIRSTCHAR_KEY = "com.obrobex.im.user_name_firstchar";

    // 成员姓名简拼
    public static final String USER_NAMESIMPLESPELL_KEY = "com.obrobex.im.user_name_simplespell";

    // 成员姓名全拼
    public static final String USER_NAMEFULLSPELL_KEY = "com.obrobex.im.user_name_fullspell";

    // 成员电话标识
    public static final String USER_TELEPHONE_KEY = "com.obrobex.im.user_telephone";

    // 成员手机标识
    public static final String USER_MOBILE_KEY = "com.obrobex.im.user_mobile";

    // 成员电邮标识
    public static final String USER_EMAIL_KEY = "com.obrobex.im.user_email";

    // 当前用户的xmpp Resource
    public static final String XMPP_RESOURCE_KEY = "com.obrobex.im.xmpp_resource";

    // 当前用户的xmpp server
    public static final String XMPP_SERVER_KEY = "com.obrobex.im.xmpp_server";

    /**
     * Holds the raw server text passed to setPreXmppServer. Nothing in this class splits it into
     * host and port, unlike the value stored under XMPP_SERVER_KEY.
     */
    public static final String XMPP_PRE_SERVER_KEY = "com.obrobex.im.xmpp_pre_server";

    /**
     * Written by setXmppServer with the part before the first colon, or the whole string when
     * there is no colon. getXmppServerHost returns an empty string until then.
     */
    public static final String XMPP_HOST_KEY = "com.obrobex.im.xmpp_host";

    /**
     * Stored as an int, unlike the string port keys of the MIS and file servers. setXmppServer
     * writes it, and getXmppServerPort falls back to 5222 when it is absent.
     */
    public static final String XMPP_PORT_KEY = "com.obrobex.im.xmpp_port";

    // app当前界面标识
    public static final String APP_CURRENTACTIVITY = "com.obrobex.im.app_currentactivity";

    // app当前聊天的dialogID标识
    public static final String APP_CURRENTCHATDIALOGID = "com.obrobex.im.app_currentchatdialogid";

    // 当前登录状态
    public static final String APP_ISLOGININ = "com.obrobex.im.app_isloginin";

    // 本地数据库名字
    public static final String APP_DB_NAME = "com.obrobex.im.app_db_name";

    // 当前sm连接状态
    public static final String APP_ISCONNECTWITHSERVER = "com.obrobex.im.app_isconnectedwithserver";

    // App自动ping服务器返回的时间
    public static final String AUTOPING_SERVERDATE = "com.obrobex.im.autoping_serverdate";

    // 登录方式标识
    public static final String LOGIN_ISASNY = "com.obrobex.im.login_isasny";

    /**
     * Boolean written by setLoginAsnyFinish; it reads back as false when never set.
     */
    public static final String LOGIN_ASNYFINISH = "com.obrobex.im.login_asnyfinish";

    // 进入程序后第一个登录标识
    public static final String LOGIN_IS_THIS_ONE_HADLOGIN = "com.obrobex.im.login_isthisonehadlogin";

    // 系统配置文件
    // 系统MD5
    public static final String SYS_DIGEST = "com.obrobex.im.sys_digest";

    // MisSiteIP
    public static final String SYS_MISSITEIP = "com.obrobex.im.sys_missiteip";

    // MisSitePort
    public static final String SYS_MISSITEPORT = "com.obrobex.im.sys_missiteport";

    // MisSitePath
    public static final String SYS_MISSITEPATH = "com.obrobex.im.sys_missitepath";

    // MisSiteProtocol
    public static final String SYS_MISSITEPROTOCOL = "com.obrobex.im.sys_missiteprotocol";

    // MisSiteDotype
    public static final String SYS_MISSITEDOTYPE = "com.obrobex.im.sys_missitedotype";

    // SysName
    public static final String SYS_NAME = "com.obrobex.im.sys_name";


    /**
     * The four upload-server keys below all hold plain strings, the port included. Each of their
     * getters returns an empty string when nothing has been saved, so callers must convert the
     * port and handle that empty value.
     */
    public static final String FILE_UPLOAD_PROTOCOL = "com.obrobex.im.oa.file_uploadserverprotocol";
    public static final String FILE_UPLOAD_PORT = "com.obrobex.im.oa.file_uploadserverport";
    public static final String FILE_UPLOAD_SERVER = "com.obrobex.im.oa.file_uploadserver";
    public static final String FILE_UPLOAD_PATH = "com.obrobex.im.oa.file_uploadpath";


    // 文件系统配置MD5
    public static final String FILE_DIGEST = "com.obrobex.im.file_digest";

    /**
     * The file-server values are all stored as strings. The port and size keys are not parsed
     * here, so any numeric use happens in the caller, which must also cope with the empty default.
     */
    public static final String FILE_SERVERIP = "com.obrobex.im.file_serverip";

    public static final String FILE_SERVERPORT = "com.obrobex.im.file_serverport";

    public static final String FILE_OFFLINEPROTOCOL = "com.obrobex.im.file_offlineprotocol";

    public static final String FILE_OFFLINESIZE = "com.obrobex.im.file_offlinesize";

    /**
     * The key text is used exactly as written. Editing the string, rather than the constant name,
     * loses any FTP user name already saved.
     */
    public static final String FILE_FTPUSERNAME = "com.obrobex.im.file_ftuusername";

    public static final String FILE_FTPUSERPASSWORD = "com.obrobex.im.file_ftpuserpassword";

    public static final String FILE_ONLINEPORT = "com.obrobex.im.file_onlineport";

    public static final String FILE_ONLINEPROTOCOL = "com.obrobex.im.file_onlineprotocol";

    public static final String FILE_ONLINESIZE = "com.obrobex.im.file_onlinesize";

    /**
     * Holds an int that the name-display methods compare against SET_LANGUAGE_ENGLISH and
     * SET_LANGUAGE_CHINESE. When it is absent, getLZIMLanguage derives a default from the device
     * country instead.
     */
    public static final String SET_LANGUAGE = "com.obrobex.im.setting.language";
    /**
     * Boolean flag kept apart from the language value itself. setLZIMLanguage does not touch it,
     * so callers update the two separately.
     */
    public static final String SET_LANGUAGE_SETTING = "com.obrobex.im.setting.language_setting";

    /**
     * Boolean that reads back as false until setLZIMLanguageOrgRecvFinish stores a value.
     */
    public static final String SET_LANGUAGE_ORGRECVFINISH = "com.obrobex.im.setting.language_orgrecvfinish";

    /**
     * The literals 2 and 1 used as defaults in getLZIMLanguage equal these two constants. The
     * switches in getShowUserName and getShowUserName_ext branch on them, so any other stored
     * number matches neither case.
     */
    public static final int SET_LANGUAGE_CHINESE = 2;
    public static final int SET_LANGUAGE_ENGLISH = 1;

    // 是否显示扫一扫功能
    public static final String SET_OPEN_SCANQRCODE = "com.obrobex.im.setting.openscancode";

    // 是否可修改个人信息
    public static final String SET_OPEN_ENABLEEDITINFO = "com.obrobex.im.setting.enableeditinfo";

    // 是否启用地图
    public static final String SET_OPEN_LOCATION = "com.obrobex.im.setting.openlocation";

    // 是否开启图片上传功能
    public static final String SET_OPEN_IMAGE_UPLOAD = "com.obrobex.im.setting.openimageupload";

    /**
     * 是否启用
     */
    public static final String SET_SERVER_ENABLE = "com.obrobex.im.setting.serverenable";

    // 任务
    /**
     * 是否允许移除任务
     */
    public static final String TASK_CANDEL = "com.obrobex.im.task_candel";
    /**
     * 替换IP
     */
    public static final String TASK_REPLACEIP = "com.obrobex.im.task_replaceip";

    // 消息提醒设置
    public static final String SET_MSG_NOTIFICATION_ISOPENSOUND = "com.obrobex.im.setting.msg_notification_isopensound";

    /**
     * The shake switch and the sound switch above both read back as true when never stored, unlike
     * most boolean keys here, which default to false.
     */
    public static final String SET_MSG_NOTIFICATION_ISOPENSHAKE = "com.obrobex.im.setting.msg_notification_isopenshake";

    /**
     * Stored as an int, not as a sound file name. getMsgNotificationSoundName returns 3 when
     * nothing has been saved.
     */
    public static final String SET_MSG_NOTIFICATION_SOUNDNAME = "com.obrobex.im.setting.msg_notification_soundname";

    //是否显示用户手机号码
    public static final String SET_SHOW_USER_MOBILE = "com.obrobex.im.setting.showusermobile";

    // 设置是否有新版本
    public static final String SET_IS_NEED_UPDATE_VERSION = "com.obrobex.im.setting.updateversion";

    //APK文件名
    public static final String SET_UPDATE_VERSION_FILENAME = "com.obrobex.im.setting.updatefilename";

    //APK更新说明
    public static final String SET_UPDATE_VERSION_REMARK = "com.obrobex.im.setting.updateremark";

    //APK最新版本
    public static final String SET_UPDATE_VERSION_NAME = "com.obrobex.im.setting.updateversionname";
    // 登录默认加载数据
    // 同组织MD5
    public static final String LOGINDATA_STATE_ORGMD5 = "com.obrobex.im.logintdate_state_org_md5";
    // 同组织
    public static final String LOGINDATA_STATE_ORG = "com.obrobex.im.logintdate_state_org";
    /**
     * The update time is kept as a string and read back as an empty string when absent. The change
     * flag beside it is a boolean that defaults to false.
     */
    public static final String LOGINDATA_STATE_ORG_UPDATETIME = "com.obrobex.im.logintdate_state_org_updatetime";
    public static final String LOGINDATA_STATE_ORG_CHANGEDATA = "com.obrobex.im.logintdate_state_org_ischangedata";

    // 成员信息MD5
    public static final String LOGINDATA_STATE_USERINFOMD5 = "com.obrobex.im.logintdate_state_userinfo_md5";
    // 成员MD5
    public static final String LOGINDATA_STATE_USERMD5 = "com.obrobex.im.logintdate_state_user_md5";
    // 成员
    public static final String LOGINDATA_STATE_USER = "com.obrobex.im.logintdate_state_user";
    /**
     * Same pairing for member data: a string update time and a boolean change flag, with the same
     * empty and false defaults.
     */
    public static final String LOGINDATA_STATE_USER_UPDATETIME = "com.obrobex.im.logintdate_state_user_updatetime";
    public static final String LOGINDATA_STATE_USER_CHANGEDATA = "com.obrobex.im.logintdate_state_user_ischangedata";

    // 成员机构MD5
    public static final String LOGINDATA_STATE_USERORGMAPMD5 = "com.obrobex.im.logintdate_state_userorgmap_md5";
    // 成员机构
    public static final String LOGINDATA_STATE_USERORGMAP = "com.obrobex.im.logintdate_state_userorgmap";
    /**
     * The same pattern again for the member-to-organisation map.
     */
    public static final String LOGINDATA_STATE_USERORGMAP_UPDATETIME = "com.obrobex.im.logintdate_state_userorgmap_updatetime";
    public static final String LOGINDATA_STATE_USERORGMAP_CHANGEDATA = "com.obrobex.im.logintdate_state_userorgmap_ischangedata";

    // 分组MD5
    public static final String LOGINDATA_STATE_GROUPMD5 = "com.obrobex.im.logintdate_state_group_md5";
    // 分组
    public static final String LOGINDATA_STATE_GROUP = "com.obrobex.im.logintdate_state_group";

    // 组织排序方式
    public static final String ORG_SORTTYPE = "com.obrobex.im.org_sorttype";

    // 登录数据是否获取完成
    public static final String LOGIN_DATA_FAILED = "com.obrobex.im.login_datafailed";

    // 限制创建数量
    public static final String PUBLICGROUP_CREATECOUNT = "com.obrobex.im.publicgroup_createcount";

    // 限制可添加人数
    public static final String PUBLICGROUP_PERSONCOUNT = "com.obrobex.im.publicgroup_personcount";

    // 限制管理员人数
    public static final String PUBLICGROUP_ADMINCOUNT = "com.obrobex.im.publicgroup_admincount";

    // 文件保留时间
    public static final String PUBLICGROUP_FILELOSETIME = "com.obrobex.im.publicgroup_filelosetime";

    // 登录时拉取公共群数量
    public static final String PUBLICGROUP_LOGIN_DATACOUNT = "com.obrobex.im.publicgroup_login_datacount";

    /**
     * Int count that reads back as 0 when absent, the same default as PUBLICGROUP_LOGIN_DATACOUNT.
     */
    public static final String MIXGROUP_LOGIN_DATACOUNT = "com.obrobex.im.mixgroup_login_datacount";

    // 是否打开聊天记录功能
    public static final String CHATLOG_OPENCHATLOGFUNCTION = "com.obrobex.im.chatlog_function";

    // 是否需要上传聊天记录
    public static final String CHATLOG_ISNEEDUPLOAD = "com.obrobex.im.chatlog_isneedupload";

    // 自动下载聊天记录
    public static final String CHATLOG_CHATLOGAUTODOWNLOAD = "com.obrobex.im.chatlog_chatlogautodownload";

    /**
     * Opened once in the constructor. Every getter reads through it, so a value put on the editor
     * is not seen here until it has been committed or applied.
     */
    private SharedPreferences sp;
    /**
     * One editor serves every setter of this instance. An editor batches puts until the next
     * commit or apply, so a value put by any setter is written by whichever commit or apply on
     * this editor runs next.
     */
    private Editor editor;

    /**
     * The context comes from the application-wide LZImApplication instance, so callers pass only
     * the file name. MODE_PRIVATE keeps the file readable only by this app.
     */
    public LZSharePreferenceUtil(String databaseName) {
        Context context;
        context = LZImApplication.getInstance().getApplicationContext();
        // Calling getSharedPreferences again with the same name returns the same store. Two
        // instances built with one name therefore read each other's committed writes.
        sp = context.getSharedPreferences(databaseName, Context.MODE_PRIVATE);
        // Created once and kept for the life of the instance, rather than calling sp.edit() in
        // each setter.
        editor = sp.edit();
    }

    /**
     * 设置app的数据库名称
     *
     * @param userDatabaseName
     */
    public void setAppDbName(String userDatabaseName) {
        // commit writes synchronously and returns a success flag that is not passed back. A failed
        // write therefore looks the same to the caller as a successful one, here and in every
        // setter that ends with commit.
        editor.putString(APP_DB_NAME, userDatabaseName);
        editor.commit();
    }

    /**
     * 读取app的数据库名称，默认为lzdata.db
     *
     * @return
     */
    public String getAppDbName() {
        // Falls back to lzdata.db when no name has been stored. A fresh or cleared store therefore
        // returns that name rather than an empty string.
        return sp.getString(APP_DB_NAME, "lzdata.db");
    }

    /**
     * 设置app上次的登录用户名
     *
     * @param preuserloginname
     */
    public void setPreUserLoginName(String preuserloginname) {
        editor.putString(USER_PRE_LOGINNAME_KEY, preuserloginname);
        editor.commit();
    }

    /**
     * 获取app上次的登录用户名
     *
     * @return
     */
    public String getPrepreUserLoginName() {
        // Returns an empty string, not null, before any previous login name has been saved.
        return sp.getString(USER_PRE_LOGINNAME_KEY, "");
    }

    /**
     * 保持当前登录用户的头像地址
     *
     * @param path
     */
    public void setUserHeadIconPath(String path) {
        editor.putString(USER_HEAD_ICON_PATH_KEY, path);
        editor.commit();
    }

    /**
     * 获取当前登录用户头像地址
     *
     * @return
     */
    public String getUserHeadIconPath() {
        // An empty string means no head icon path has been stored yet.
        return sp.getString(USER_HEAD_ICON_PATH_KEY, "");
    }

    /**
     * 设置app当前的登录状态
     *
     * @param isLoginIn
     */
    public void setAppIsLoginIn(boolean isLoginIn) {
        // Stored as a plain boolean. Nothing else in this class changes it, so it stays as set
        // until the next call or until the store is cleared.
        editor.putBoolean(APP_ISLOGININ, isLoginIn);
        editor.commit();
    }

    /**
     * 获取app当前的登录状态，默认是false
     *
     * @return
     */
    public boolean getAppIsLoginIn() {
        // A fresh store reports false, so code reading it before any login sees a logged-out
        // state.
        return sp.getBoolean(APP_ISLOGININ, false);
    }

    /**
     * 设置app当前和服务器连接状态
     *
     * @param isConnectedWithServer
     */
    public void setAppIsConnectedWithServer(boolean isConnectedWithServer) {
        // Same pattern as the login flag, under its own key. The two flags are independent and
        // neither setter updates the other.
        editor.putBoolean(APP_ISCONNECTWITHSERVER, isConnectedWithServer);
        editor.commit();
    }

    /**
     * 获取当前app和服务器连接状态，默认是false
     *
     * @return
     */
    public boolean getAppIsConnectedWithServer() {
        return sp.getBoolean(APP_ISCONNECTWITHSERVER, false);
    }

    /**
     * 设置app当前界面名称
     *
     * @param currentActivity
     */
    public void setCurrentActiviry(String currentActivity) {
        // The text is stored exactly as passed, with its case kept.
        editor.putString(APP_CURRENTACTIVITY, currentActivity);
        editor.commit();
    }

    /**
     * 获取当前app界面名称
     *
     * @return
     */
    public String getCurrentActiviry() {
        // Lower-cased with Locale.US on every read, so comparisons against it need lower-case
        // text. For example, storing MainActivity reads back as mainactivity. Locale.US keeps the
        // result fixed even on devices whose default locale changes letter casing.
        return sp.getString(APP_CURRENTACTIVITY, "").toLowerCase(Locale.US);
    }

    /**
     * 设置当前聊天的dialogID
     *
     * @param curretnDailogID
     */
    public void setCurrentChatDailogID(String curretnDailogID) {
        editor.putString(APP_CURRENTCHATDIALOGID, curretnDailogID);
        // Unlike the other setters, this one hands the shared editor to
        // LZSharePreferenceCompat.apply rather than calling commit. Any puts still pending from
        // other setters are also written by that call.
        LZSharePreferenceCompat.apply(editor);
    }

    /**
     * 获取当前聊天的dialogID
     *
     * @return
     */
    public String getCurrentChatDailogID() {
        // An empty string means no dialog id has been stored.
        return sp.getString(APP_CURRENTCHATDIALOGID, "");
    }

    /**
     * 是否异步登录
     *
     * @param isasny
     */
    public void setLoginIsAsny(boolean isasny) {
        // Stored independently of LOGIN_ASNYFINISH; setting one flag does not clear the other.
        editor.putBoolean(LOGIN_ISASNY, isasny);
        editor.commit();
    }

    public boolean getLoginIsAsny() {
        return sp.getBoolean(LOGIN_ISASNY, false);
    }

    /**
     * 设置异步登录完成标识
     *
     * @param asnyfinish
     */
    public void setLoginAsnyFinish(boolean asnyfinish) {
        editor.putBoolean(LOGIN_ASNYFINISH, asnyfinish);
        editor.commit();
    }

    public boolean getLoginAsnyFinish() {
        // Defaults to false, so code that waits on it sees an unfinished state until
        // setLoginAsnyFinish(true) is called.
        return sp.getBoolean(LOGIN_ASNYFINISH, false);
    }

    /**
     * 设置是否第一个登录
     *
     * @param isthisonhadlogin
     */
    public void setIsThisOneHadLoginIn(boolean isthisonhadlogin) {
        editor.putBoolean(LOGIN_IS_THIS_ONE_HADLOGIN, isthisonhadlogin);
        editor.commit();
    }

    public boolean getIsThisOneHadLoginIn() {
        // Defaults to false on a fresh store.
        return sp.getBoolean(LOGIN_IS_THIS_ONE_HADLOGIN, false);
    }

    /**
     * 设置用户xmpp的xmppserver
     *
     * @param xmppServer
     */
    public void setXmppServer(String xmppServer) {
        // Splits at the first colon only. chat:5223 gives host chat and port 5223, while a string
        // without a colon keeps the whole text as host with port 5222. A null argument throws
        // NullPointerException here, before anything is stored.
        int sepIndex = xmppServer.indexOf(":");
        String serverHost = xmppServer;
        int serverPort = 5222; // 默认值
        if (sepIndex >= 0) {
            serverHost = xmppServer.substring(0, sepIndex);
            // A port part that is not a decimal int throws NumberFormatException, and none of the
            // three keys is updated. Examples are an empty part after a trailing colon, or the
            // text after the first colon in a:b:1, which is b:1.
            serverPort = Integer.parseInt(xmppServer.substring(sepIndex + 1));
        }
        // Host and port each commit on their own before the raw string is put. The three keys are
        // therefore written by three separate commits, not as one unit.
        setXmppServerHost(serverHost);
        setXmppServerPort(serverPort);

        // The original unsplit text is kept as well, so getXmppServer returns exactly what was
        // passed in.
        editor.putString(XMPP_SERVER_KEY, xmppServer);
        editor.commit();
    }

    /**
     * 获取用户的xmpp server
     *
     * @return
     */
    public String getXmppServer() {
        // Returns the combined text. Callers needing the parts use getXmppServerHost and
        // getXmppServerPort, which setXmppServer keeps in step.
        return sp.getString(XMPP_SERVER_KEY, "");
    }

    /**
     * 设置预登录用户的xmpp server
     *
     * @param xmppServer
     */
    public void setPreXmppServer(String xmppServer) {
        editor.putString(XMPP_PRE_SERVER_KEY, xmppServer);
        editor.commit();
    }

    /**
     * 获取预登录用户的xmpp server
     *
     * @return
     */
    public String getPreXmppServer() {
        // An empty string means no pre-login server has been saved.
        return sp.getString(XMPP_PRE_SERVER_KEY, "");
    }

    public void setXmppServerHost(String host) {
        // Writing the host directly does not update XMPP_SERVER_KEY, so the combined string and
        // the parts can differ if this is called on its own.
        editor.putString(XMPP_HOST_KEY, host);
        editor.commit();
    }

    public String getXmppServerHost() {
        // Empty until setXmppServer or this setter has stored a host.
        return sp.getString(XMPP_HOST_KEY, "");
    }

    public void setXmppServerPort(int port) {
        // Like the host setter, this leaves the combined server string unchanged.
        editor.putInt(XMPP_PORT_KEY, port);
        editor.commit();
    }

    public int getXmppServerPort() {
        // The 5222 fallback matches the port setXmppServer uses when its input has no colon.
        return sp.getInt(XMPP_PORT_KEY, 5222);
    }

    /**
     * 设置用户的xmppResource
     *
     * @param resource
     */
    public void setXMPPResource(String resource) {
        editor.putString(XMPP_RESOURCE_KEY, resource);
        editor.commit();
    }

    /**
     * 获取用户的xmppResource
     *
     * @return
     */
    public String getXMPPResource() {
        // Returns an empty string when no resource has been saved.
        return sp.getString(XMPP_RESOURCE_KEY, "");
    }

    /**
     * 设置用户的登录名
     *
     * @param loginName
     */
    public void setUserLoginName(String loginName) {
        editor.putString(USER_LOGINNAME_KEY, loginName);
        editor.commit();
    }

    public String getUserLoginName() {
        // Login name and password are stored under separate keys and written by separate commits.
        return sp.getString(USER_LOGINNAME_KEY, "");
    }

    /**
     * 设置用户的登录密码
     *
     * @param passWord
     */
    public void setUserPassWord(String passWord) {
        editor.putString(USER_PASSWORD_KEY, passWord);
        editor.commit();
    }

    public String getUserPassWord() {
        // Returns an empty string when nothing has been saved, not null.
        return sp.getString(USER_PASSWORD_KEY, "");
    }

    /**
     * 设置当前用户登录ID
     * @param loginId
     */
    public void setLoginId(String loginId){
        editor.putString(USER_LOGINID, loginId);
        editor.commit();
    }

    public String getLoginId(){
        // Kept apart from USER_ID_KEY. Neither setter derives one value from the other.
        return sp.getString(USER_LOGINID, "");
    }

    /**
     * 设置当前用户的usr_id
     *
     * @param userID
     */
    public void setCurrentUserID(String userID) {
        // Upper-cased with Locale.US before storing, so ab12 is saved as AB12. A null userID
        // throws NullPointerException and nothing is written.
        editor.putString(USER_ID_KEY, userID.toUpperCase(Locale.US));
        editor.commit();
    }

    /**
     * 获取当前用户的usr_id
     *
     * @return
     */
    public String getCurrentUserID() {
        // Upper-cased again on read. This also covers values written under USER_ID_KEY without
        // going through setCurrentUserID. An absent value becomes an empty string.
        return sp.getString(USER_ID_KEY, "").toUpperCase(Locale.US);
    }

    /**
     * 设置当前用户名
     * @param userName
     */
    public void setUserName(String userName) {
        editor.putString(USER_NAME_KEY, userName);
        editor.commit();
    }

    /**
     * 读取当前用户名
     */
    public String getUserName() {
        // Returns the stored name as is. getShowUserName is the method that picks between this
        // name and the English one.
        return sp.getString(USER_NAME_KEY, "");
    }

    /**
     * 设置当前用户的JID
     *
     * @param userJid
     */
    public void setUserJid(String userJid) {
        // USER_JID_KEY is private, so these two methods are the only members of the class that
        // name it.
        editor.putString(USER_JID_KEY, userJid);
        editor.commit();
    }

    /**
     * 获取当前用户的JID
     *
     * @return
     */
    public String getUserJid() {
        return sp.getString(USER_JID_KEY, "");
    }
    /**
     * 设置当前登录用的usr_code
     *
     * @param userCode
     */
    public void setUserCode(String userCode) {
        editor.putString(USER_CODE_KEY, userCode);
        editor.commit();
    }

    /**
     * 获取当前登录用户的usr_code
     *
     * @return
     */
    public String getUserCode() {
        // An empty string means no user code has been stored.
        return sp.getString(USER_CODE_KEY, "");
    }

    /**
     * 设置当前登录用户的扩展姓名
     *
     * @param userName_ext
     */
    public void setUserName_ext(String userName_ext) {
        // This key has no getter of its own. Its value is read back only by getShowUserName_ext.
        editor.putString(USER_NAMEEXT_KEY, userName_ext);
        editor.commit();
    }

    /**
     * 设置当前用户姓名首字母
     *
     * @param firstChar
     */
    public void setUserFirstChar(String firstChar) {
        editor.putString(USER_NAMEFIRSTCHAR_KEY, firstChar);
        editor.commit();
    }

    /**
     * 获取当前读取姓名首字母
     *
     * @return
     */
    public String getUserFirstChar() {
        // The first letter, the short spelling and the full spelling are three independent keys.
        // Setting the name does not fill them in.
        return sp.getString(USER_NAMEFIRSTCHAR_KEY, "");
    }

    /**
     * 设置当前用户姓名简拼
     *
     * @param simpleSpell
     */
    public void setUserSimpleSpell(String simpleSpell) {
        editor.putString(USER_NAMESIMPLESPELL_KEY, simpleSpell);
        editor.commit();
    }

    /**
     * 获取当前用户姓名简拼
     *
     * @return
     */
    public String getUserSimpleSpell() {
        // Returns an empty string when nothing has been saved.
        return sp.getString(USER_NAMESIMPLESPELL_KEY, "");
    }

    /**
     * 设置当前用户姓名全拼
     *
     * @param fullSpell
     */
    public void setUserFullSpell(String fullSpell) {
        editor.putString(USER_NAMEFULLSPELL_KEY, fullSpell);
        editor.commit();
    }

    /**
     * 获取当前用户姓名全拼
     *
     * @return
     */
    public String getUserFullSpell() {
        // Returns an empty string when nothing has been saved.
        return sp.getString(USER_NAMEFULLSPELL_KEY, "");
    }

    /**
     * 设置当前用户电话
     *
     * @param telephone
     */
    public void setUserTelephone(String telephone) {
        editor.putString(USER_TELEPHONE_KEY, telephone);
        editor.commit();
    }

    /**
     * 获取当前用户电话
     *
     * @return
     */
    public String getUserTelephone() {
        // Telephone and mobile use different keys, so each has to be set on its own.
        return sp.getString(USER_TELEPHONE_KEY, "");
    }

    /**
     * 设置当前登录用户的mobile
     *
     * @param mobile
     */
    public void setUserMobile(String mobile) {
        editor.putString(USER_MOBILE_KEY, mobile);
        editor.commit();
    }

    /**
     * 获取当前登录用户的电话号码
     *
     * @return
     */
    public String getUserMobile() {
        // Returns an empty string when no mobile number has been stored.
        return sp.getString(USER_MOBILE_KEY, "");
    }

    /**
     * 设置当前用户的Email
     *
     * @param email
     */
    public void setUserEmail(String email) {
        editor.putString(USER_EMAIL_KEY, email);
        editor.commit();
    }

    /**
     * 获取当前用户的Email
     *
     * @return
     */
    public String getUserEmail() {
        // Returns an empty string when no email has been stored.
        return sp.getString(USER_EMAIL_KEY, "");
    }

    /**
     * 设置当前用户英文姓名
     *
     * @param userNameEn
     */
    public void setUserNameEn(String userNameEn) {
        // Besides its own getter, this value is the fallback or first choice used by
        // getShowUserName.
        editor.putString(USER_NAME_EN_KEY, userNameEn);
        editor.commit();
    }

    /**
     * 获取当前用户的英文姓名
     *
     * @return
     */
    public String getUserNameEn() {
        // Returns the English name as stored, with no fallback to the Chinese one.
        return sp.getString(USER_NAME_EN_KEY, "");
    }

    /**
     * 设置当前用户的扩展英文姓名
     *
     * @param userNameEn_ext
     */

    public void setUserNameEn_ext(String userNameEn_ext) {
        // Read back only through getShowUserName_ext, which prefers this value when the language
        // is English.
        editor.putString(USER_NAMEEXT_EN_KEY, userNameEn_ext);
        editor.commit();
    }

    /**
     * 根据当前系统语言设置显示具体的姓名
     *
     * @return
     */
    public String getShowUserName() {
        // Starts empty, so a language value matching neither case returns an empty string even
        // when names are stored.
        String shwoUserName = "";
        String userName = sp.getString(USER_NAME_KEY, "");
        String userNameEn = sp.getString(USER_NAME_EN_KEY, "");
        // The language comes from the object returned by
        // LZImApplication.getInstance().getSpUtil(), not from a call to this instance's
        // getLZIMLanguage. The choice therefore follows whatever language that object holds.
        switch (LZImApplication.getInstance().getSpUtil().getLZIMLanguage()) {
            case SET_LANGUAGE_ENGLISH:
                // The literal text null counts as missing, the same as an empty value. For
                // example, with English selected, userNameEn stored as "null" and userName as "A",
                // the result is "A".
                if (TextUtils.isEmpty(userNameEn) || userNameEn.equals("null")) {
                    shwoUserName = userName;
                } else {
                    shwoUserName = userNameEn;
                }
                break;
            case SET_LANGUAGE_CHINESE:
                // Mirror of the English case: an empty or "null" Chinese name falls back to the
                // English one, which may itself be empty.
                if (TextUtils.isEmpty(userName) || userName.equals("null")) {
                    shwoUserName = userNameEn;
                } else {
                    shwoUserName = userName;
                }
                break;
        }
        return shwoUserName;
    }

    /**
     * 根据当前系统语言设置显示具体的扩展姓名
     *
     * @return
     */
    public String getShowUserName_ext() {
        // Same selection as getShowUserName, applied to the extended-name keys, and it also
        // returns an empty string for an unmatched language.
        String shwoUserName_Ext = "";
        String userName_Ext = sp.getString(USER_NAMEEXT_KEY, "");
        String userNameEn_Ext = sp.getString(USER_NAMEEXT_EN_KEY, "");
        switch (LZImApplication.getInstance().getSpUtil().getLZIMLanguage()) {
            case SET_LANGUAGE_ENGLISH:
                // As in getShowUserName, both an empty value and the text null make the other
                // language's extended name the result.
                if (TextUtils.isEmpty(userNameEn_Ext) || userNameEn_Ext.equals("null")) {
                    shwoUserName_Ext = userName_Ext;
                } else {
                    shwoUserName_Ext = userNameEn_Ext;
                }
                break;
            case SET_LANGUAGE_CHINESE:
                // When both extended names are empty, the result is empty, whichever case matched.
                if (TextUtils.isEmpty(userName_Ext) || userName_Ext.equals("null")) {
                    shwoUserName_Ext = userNameEn_Ext;
                } else {
                    shwoUserName_Ext = userName_Ext;
                }
                break;
        }
        return shwoUserName_Ext;
    }

    /**
     * 设置MIS系统MD5
     *
     * @param digest
     */
    public void setSysDigest(String digest) {
        // The stored digest is kept as a plain string. This class never compares it with anything,
        // so checking it against fresh data happens in the caller.
        editor.putString(SYS_DIGEST, digest);
        editor.commit();
    }

    /**
     * 读取MIS系统MD5
     *
     * @return
     */
    public String getSysDigest() {
        // An empty string means no MIS digest has been saved yet.
        return sp.getString(SYS_DIGEST, "");
    }

    /**
     * 设置MIS系统配置Server地址
     *
     * @param misSiteIP
     */
    public void setSysMisSiteIP(String misSiteIP) {
        // The MIS address parts (IP, port, path, protocol, connection type) are separate string
        // keys. A caller building an address reads all of them, and each may be empty.
        editor.putString(SYS_MISSITEIP, misSiteIP);
        editor.commit();
    }

    /**
     * 读取MIS系统配置Server地址
     * @return
     */
    public String getSysMisSiteIP() {
        return sp.getString(SYS_MISSITEIP, "");
    }

    /**
     * 设置MIS系统配置Port
     *
     * @param misSitePort
     */
    public void setSysMisSitePort(String misSitePort) {
        // The port is stored as text, not as an int like the XMPP port.
        editor.putString(SYS_MISSITEPORT, misSitePort);
        editor.commit();
    }

    /**
     * 读取MIS系统配置Port
     *
     * @return
     */
    public String getSysMisSitePort() {
        // Returns an empty string, not a number, when no port has been saved.
        return sp.getString(SYS_MISSITEPORT, "");
    }

    /**
     * 设置MIS系统配置Path
     *
     * @param misSitePath
     */
    public void setSysMisSitePath(String misSitePath) {
        editor.putString(SYS_MISSITEPATH, misSitePath);
        editor.commit();
    }

    /**
     * 读取MIS系统配置Path
     *
     * @return
     */
    public String getSysMisSitePath() {
        // Returns an empty string when no path has been saved.
        return sp.getString(SYS_MISSITEPATH, "");
    }

    /**
     * 设置MIS系统配置协议
     *
     * @param sysMisSiteProtocol
     */
    public void setSysMisSiteProtocol(String sysMisSiteProtocol) {
        editor.putString(SYS_MISSITEPROTOCOL, sysMisSiteProtocol);
        editor.commit();
    }

    /**
     * 读取MIS系统配置协议
     *
     * @return
     */
    public String getSysMisSiteProtocol() {
        // Returns an empty string when no protocol has been saved.
        return sp.getString(SYS_MISSITEPROTOCOL, "");
    }

    /**
     * 设置MIS系统配置连接方式
     *
     * @param sysMisSiteDotype
     */
    public void setSysMisSiteDotype(String sysMisSiteDotype) {
        editor.putString(SYS_MISSITEDOTYPE, sysMisSiteDotype);
        editor.commit();
    }

    /**
     * 读取MIS系统配置连接方式
     *
     * @return
     */
    public String getSysMisSiteDotype() {
        // Returns an empty string when no connection type has been saved.
        return sp.getString(SYS_MISSITEDOTYPE, "");
    }

    /**
     * 设置系统标识
     *
     * @param sysName
     */
    public void setSysName(String sysName) {
        editor.putString(SYS_NAME, sysName);
        editor.commit();
    }

    /**
     * 读取系统标识
     *
     * @return
     */
    public String getSysName() {
        // Returns an empty string when no system name has been saved.
        return sp.getString(SYS_NAME, "");
    }

    /**
     * 设置文件系统MD5
     *
     * @param digest
     */
    public void setFileDigest(String digest) {
        // Kept apart from SYS_DIGEST, so the file-system and MIS digests are tracked
        // independently.
        editor.putString(FILE_DIGEST, digest);
        editor.commit();
    }

    /**
     * 读取文件系统MD5
     *
     * @return
     */
    public String getFileDigest() {
        // Returns an empty string when no file digest has been saved.
        return sp.getString(FILE_DIGEST, "");
    }

    /**
     * 设置文件系统IP
     *
     * @param fileServerIP
     */
    public void setFileServerIP(String fileServerIP) {
        editor.putString(FILE_SERVERIP, fileServerIP);
        // The IP is stored as given, with no check of its format.
        editor.commit();

    }

    /**
     * 读取文件系统IP
     *
     * @return
     */
    public String getFileServerIP() {
        // Returns an empty string when no file server IP has been saved.
        return sp.getString(FILE_SERVERIP, "");
    }

    /**
     * 设置文件系统Port
     *
     * @param fileServerPort
     */
    public void setFileServerPort(String fileServerPort) {
        // Port stored as a string; the matching getter returns an empty string when absent.
        editor.putString(FILE_SERVERPORT, fileServerPort);
        editor.commit();
    }

    /**
     * 读取文件系统Port
     *
     * @return
     */
    public String getFileServerPort() {
        // Returns an empty string when no port has been saved.
        return sp.getString(FILE_SERVERPORT, "");
    }

    /**
     * 设置文件系统offLine方式
     *
     * @param fileOffLineProtocol
     */
    public void setFileOfflineProtocol(String fileOffLineProtocol) {
        // The offline protocol, size and port values each live under their own key.
        editor.putString(FILE_OFFLINEPROTOCOL, fileOffLineProtocol);
        editor.commit();
    }

    /**
     * 读取文件系统offLine方式
     *
     * @return
     */
    public String getFileOfflineProtocol() {
        // Returns an empty string when nothing has been saved.
        return sp.getString(FILE_OFFLINEPROTOCOL, "");
    }

    public void setFileOffLineSize(String fileOffLineSize) {
        // Size is stored as text, so any numeric conversion and its failure happen in the caller.
        editor.putString(FILE_OFFLINESIZE, fileOffLineSize);
        editor.commit();
    }

    public String getFileOffLineSize() {
        // Returns an empty string when no size has been saved.
        return sp.getString(FILE_OFFLINESIZE, "");
    }

    /**
     * 设置文件系统ftp用户
     *
     * @param fileFtpUserName
     */
    public void setFileFtpUserName(String fileFtpUserName) {
        // The FTP user name and password are separate keys, each written by its own commit.
        editor.putString(FILE_FTPUSERNAME, fileFtpUserName);
        editor.commit();
    }

    /**
     * 读取文件系统ftp用户
     *
     * @return
     */
    public String getFileFtpUserName() {
        // Returns an empty string when nothing has been saved.
        return sp.getString(FILE_FTPUSERNAME, "");
    }

    /**
     * 设置文件系统Ftp用户名密码
     *
     * @param fileFtpUserPassWord
     */
    public void setFileFtpUserPassWord(String fileFtpUserPassWord) {
        // The value is stored as passed, with no transformation.
        editor.putString(FILE_FTPUSERPASSWORD, fileFtpUserPassWord);
        editor.commit();
    }

    /**
     * 读取文件系统Ftp用户名密码
     *
     * @return
     */
    public String getFileFtpUserPassWord() {
        // Returns an empty string when nothing has been saved.
        return sp.getString(FILE_FTPUSERPASSWORD, "");
    }

    /**
     * 设置文件系统OnLine方式端口
     *
     * @param fileOnlinePort
     */
    public void setFileOnlinePort(String fileOnlinePort) {
        // Online port is a string, like the offline and server ports.
        editor.putString(FILE_ONLINEPORT, fileOnlinePort);
        editor.commit();
    }

    /**
     * 读取文件系统OnLine方式端口
     *
     * @return
     */
    public String getFileOnlinePort() {
        // Returns an empty string when nothing has been saved.
        return sp.getString(FILE_ONLINEPORT, "");
    }

    /**
     * 设置文件系统OnLine方式
     *
     * @param fileOnLineProtocol
     */
    public void setFileOnlineProtocol(String fileOnLineProtocol) {
        // Stored as passed, under its own key.
        editor.putString(FILE_ONLINEPROTOCOL, fileOnLineProtocol);
        editor.commit();
    }

    /**
     * 读取文件系统OnLine方式
     *
     * @return
     */
    public String getFileOnlineProtocol() {
        // Returns an empty string when nothing has been saved.
        return sp.getString(FILE_ONLINEPROTOCOL, "");
    }

    public void setFileOnLineSize(String fileOnLineSize) {
        // Same string storage as the offline size.
        editor.putString(FILE_ONLINESIZE, fileOnLineSize);
        editor.commit();
    }

    public String getFileOnLineSize() {
        // Returns an empty string when nothing has been saved.
        return sp.getString(FILE_ONLINESIZE, "");
    }

    /**
     * 设置语言配置
     *
     * @param language
     */
    public void setLZIMLanguage(int language) {
        // Any int is accepted. Values other than 1 and 2 make the name-display methods return
        // empty strings.
        editor.putInt(SET_LANGUAGE, language);
        editor.commit();
    }


    /**
     * 获取语言配置
     *
     * @return
     */
    public int getLZIMLanguage() {
        // The default starts at 2 (SET_LANGUAGE_CHINESE) and stays there for any country that
        // matches neither resource string. Only a match with the US resource yields 1.
        int defaultLanguage = 2;
        // The two resource strings are looked up on every call, even when a stored language will
        // win, so the application instance is needed here as well.
        String countryCode = Locale.getDefault().getCountry();
        if (countryCode.equals(LZImApplication.getInstance()
                .getApplicationContext().getString(R.string.system_default_language_CN))) {
            defaultLanguage = 2;
        } else if (countryCode.equals(LZImApplication.getInstance()
                .getApplicationContext().getString(R.string.system_default_language_US))) {
            defaultLanguage = 1;
        }
        // A stored value always wins over the country default. The default applies only until
        // setLZIMLanguage has stored something.
        return sp.getInt(SET_LANGUAGE, defaultLanguage);
    }

    /**
     * 语言设置标识.
     *
     * @param issetting
     */
    public void setLZIMLanguageSetting(boolean issetting) {
        editor.putBoolean(SET_LANGUAGE_SETTING, issetting);
        editor.commit();
    }

    /**
     * 获取语言设置标识
     *
     * @return
     */
    public boolean getLZIMLanguageSetting() {
        // Defaults to false, meaning no explicit language choice has been recorded.
        return sp.getBoolean(SET_LANGUAGE_SETTING, false);
    }

    /**
     * 是否有需要更新的版本标志
     */
    public void setIsNeedUpdateVersion(boolean isNeedUpdateVersion) {
        // The update flag and the file name, remark and version name below are separate keys.
        // Setting this flag does not clear the others.
        editor.putBoolean(SET_IS_NEED_UPDATE_VERSION, isNeedUpdateVersion);
        editor.commit();
    }

    /**
     * 判断是否有需要更新的版本
     *
     * @return
     */
    public boolean getIsNeedUpdateVersion() {
        // Defaults to false on a fresh store.
        return sp.getBoolean(SET_IS_NEED_UPDATE_VERSION, false);
    }

    /**
     * 设置要下载APK的文件名
     * @param filename
     */
    public void setUpdateVersionFileName(String filename) {
        editor.putString(SET_UPDATE_VERSION_FILENAME, filename);
        editor.commit();
    }

    //读取要下载APK的文件名
    public String getUpdateVersionFileName() {
        // Defaults to null, not an empty string, so callers must check for null before using the
        // file name.
        return sp.getString(SET_UPDATE_VERSION_FILENAME,
                null);
    }

    /**
     * 设置新版本的更新说明
     * @param remark
     */
    public void setUpdateVersionReMark(String remark) {
        editor.putString(SET_UPDATE_VERSION_REMARK, remark);
        editor.commit();
    }

    /**
     * 获取新版本的更新说明
     * @return
     */
    public String getUpdateVersionReMark() {
        // Also defaults to null, like the file name.
        return sp.getString(SET_UPDATE_VERSION_REMARK,
                null);
    }

    public void setUpdateVersionName(String versionname) {
        editor.putString(SET_UPDATE_VERSION_NAME,
                versionname);
        editor.commit();
    }

    public String getUpdateVersionName() {
        // Also defaults to null, matching the other update getters.
        return sp.getString(SET_UPDATE_VERSION_NAME,
                null);
    }

    public void setLZIMLanguageOrgRecvFinish(boolean isorgrecvfinish) {
        editor.putBoolean(SET_LANGUAGE_ORGRECVFINISH, isorgrecvfinish);
        editor.commit();
    }

    public boolean getLZIMLanguageOrgRecvFinish() {
        // Reads back as false until a value has been stored.
        return sp.getBoolean(SET_LANGUAGE_ORGRECVFINISH, false);
    }

    /**
     * 是否播放提示音设置
     *
     * @param isopensound
     */
    public void setMsgNotificationIsOpenSound(boolean isopensound) {
        editor.putBoolean(SET_MSG_NOTIFICATION_ISOPENSOUND, isopensound);
        editor.commit();
    }

    public boolean getMsgNotificationIsOpenSound() {
        // Defaults to true, so sound is on before the user changes anything.
        return sp.getBoolean(SET_MSG_NOTIFICATION_ISOPENSOUND, true);
    }

    /**
     * 是否震动提示音设置
     *
     * @param isopenshake
     */
    public void setMsgNotificationIsOpenShake(boolean isopenshake) {
        editor.putBoolean(SET_MSG_NOTIFICATION_ISOPENSHAKE, isopenshake);
        editor.commit();
    }

    public boolean getMsgNotificationIsOpenShake() {
        // Defaults to true, like the sound switch.
        return sp.getBoolean(SET_MSG_NOTIFICATION_ISOPENSHAKE, true);
    }

    /**
     * 设置是否启用扫二维码功能
     *
     * @param openscancode
     */
    public void setOpenScanQrCode(boolean openscancode) {
        editor.putBoolean(SET_OPEN_SCANQRCODE, openscancode);
        editor.commit();
    }

    public boolean getOpenScanQrCode() {
        // Defaults to false, so scanning stays off until enabled.
        return sp.getBoolean(SET_OPEN_SCANQRCODE, false);
    }

    /**
     * 设置个人用户是否可编辑信息
     *
     * @param enableeditinfo
     */
    public void setOpenEnableedItInfo(boolean enableeditinfo) {
        editor.putBoolean(SET_OPEN_ENABLEEDITINFO, enableeditinfo);
        editor.commit();
    }

    /**
     * 是否启用地图
     * @return
     */
    public boolean getOpenLocationEnabled(){
        // Defaults to false when never set.
        return sp.getBoolean(SET_OPEN_LOCATION, false);
    }

    public void setOpenLocationEnabled(boolean openlocation){
        editor.putBoolean(SET_OPEN_LOCATION, openlocation);
        editor.commit();
    }

    public boolean getOpenEnableedItInfo() {
        // Defaults to false, so editing stays off until enabled.
        return sp.getBoolean(SET_OPEN_ENABLEEDITINFO, false);
    }

    public void setMsgNotificationSoundName(int soundname) {
        editor.putInt(SET_MSG_NOTIFICATION_SOUNDNAME, soundname);
        editor.commit();
    }

    public int getMsgNotificationSoundName() {
        // Returns 3 when no sound has been chosen.
        return sp.getInt(SET_MSG_NOTIFICATION_SOUNDNAME, 3);
    }
    public void setOpenImageUpload(boolean isopenimageupload) {
        editor.putBoolean(SET_OPEN_IMAGE_UPLOAD, isopenimageupload);
        editor.commit();
    }

    public boolean getOpenImageUpload(){
        // Defaults to false when never set.
        return sp.getBoolean(SET_OPEN_IMAGE_UPLOAD,false);
    }

    public void setShowUserMobile(boolean showusermobile){
        editor.putBoolean(SET_SHOW_USER_MOBILE, showusermobile);
        editor.commit();
    }

    public boolean getShowUserMobile(){
        // Defaults to false, so the mobile number stays hidden until enabled.
        return sp.getBoolean(SET_SHOW_USER_MOBILE, false);
    }

    public void setServerEnable(String serverEnable){
        editor.putString(SET_SERVER_ENABLE, serverEnable);
        editor.commit();
    }

    /**
     * 获取是否启用
     * @return
     */
    public String getServerEnable(){
        // Stored as a string. When absent, the getter returns the text 0 rather than an empty
        // string or a boolean.
        return sp.getString(SET_SERVER_ENABLE, "0");
    }

    /**
     * 设置当前用户是否有删除任务权限
     * @param taskIsCanDel
     */
    public void setTaskIsCanDel(String taskIsCanDel){
        editor.putString(TASK_CANDEL, taskIsCanDel);
        editor.commit();
    }

    /**
     * 获取当前用户是否有删除任务权限
     * @return
     */
    public String getTaskIsCanDel(){
        // The permission is kept as text, and an empty string is returned when it is unset, so
        // callers interpret the value themselves.
        return sp.getString(TASK_CANDEL, "");
    }

    /**
     * 设置替换IP
     * @param replaceIP
     */
    public void setTaskReplaceIP(String replaceIP){
        editor.putString(TASK_REPLACEIP, replaceIP);
        editor.commit();
    }

    /**
     * 获取替换IP
     * @return
     */
    public String getTaskReplaceIP(){
        // Returns an empty string when no replacement IP has been stored.
        return sp.getString(TASK_REPLACEIP, "");
    }

    // 同组织
    public void setLogDataRecvStateForOrg(boolean isRecv) {
        // The organisation data set uses five keys: a received flag, a digest, an update time and
        // a change flag. Each has its own setter and commit.
        editor.putBoolean(LOGINDATA_STATE_ORG, isRecv);
        editor.commit();
    }

    public boolean getLogDataRecvStateForOrg() {
        return sp.getBoolean(LOGINDATA_STATE_ORG, false);
    }

    public void setLogDataRecvStateForOrgMd5(String digest) {
        editor.putString(LOGINDATA_STATE_ORGMD5, digest);
        editor.commit();
    }

    public String getLogDataRecvStateForOrgMd5() {
        // Returns an empty string before any digest has been saved.
        return sp.getString(LOGINDATA_STATE_ORGMD5, "");
    }

    public void setLoginDataRecvStateForOrgUpdateTime(String updatetime) {
        editor.putString(LOGINDATA_STATE_ORG_UPDATETIME, updatetime);
        editor.commit();
    }

    public String getLoginDataRecvStateForOrgUpdateTime() {
        // Returns an empty string before any update time has been saved.
        return sp.getString(LOGINDATA_STATE_ORG_UPDATETIME, "");
    }

    public void setLoginOrgDataIsChange(boolean ischangedata) {
        editor.putBoolean(LOGINDATA_STATE_ORG_CHANGEDATA, ischangedata);
        editor.commit();
    }

    public boolean getLoginOrgDataIsChange() {
        // Defaults to false, meaning no change has been recorded.
        return sp.getBoolean(LOGINDATA_STATE_ORG_CHANGEDATA, false);
    }

    // 成员
    public void setLogDataRecvStateForUser(boolean isRecv) {
        // Member data keeps the same set of keys as the organisation data, plus the separate
        // member-info digest below.
        editor.putBoolean(LOGINDATA_STATE_USER, isRecv);
        editor.commit();
    }

    public boolean getLogDataRecvStateForUser() {
        return sp.getBoolean(LOGINDATA_STATE_USER, false);
    }

    public void setLogDataRecvStateForUserMD5(String digest) {
        editor.putString(LOGINDATA_STATE_USERMD5, digest);
        editor.commit();
    }

    public String getLogDataRecvStateForUserMD5() {
        // Returns an empty string when nothing has been saved.
        return sp.getString(LOGINDATA_STATE_USERMD5, "");
    }

    public void setLoginDataRecvStateForUserUpdateTime(String updatetime) {
        editor.putString(LOGINDATA_STATE_USER_UPDATETIME, updatetime);
        editor.commit();
    }

    public String getLoginDataRecvStateForUserUpdateTime() {
        // Returns an empty string when nothing has been saved.
        return sp.getString(LOGINDATA_STATE_USER_UPDATETIME, "");
    }

    public void setLoginUserDataIsChange(boolean ischangedata) {
        editor.putBoolean(LOGINDATA_STATE_USER_CHANGEDATA, ischangedata);
        editor.commit();
    }

    public boolean getLoginUserDataIsChange() {
        // Defaults to false when never set.
        return sp.getBoolean(LOGINDATA_STATE_USER_CHANGEDATA, false);
    }

    // 成员信息MD5
    public void setLogDataRecvStateForUserInfoMD5(String digest) {
        // Kept under its own key, separate from LOGINDATA_STATE_USERMD5, so the two digests can
        // differ.
        editor.putString(LOGINDATA_STATE_USERINFOMD5, digest);
        editor.commit();
    }

    public String getLogDataRecvStateForUserInfoMD5() {
        return sp.getString(LOGINDATA_STATE_USERINFOMD5, "");
    }

    //成员机构

    public void setLogDataRecvStateForUserOrgMap(boolean isRecv) {
        // Member-to-organisation map flags and values follow the organisation pattern under their
        // own keys.
        editor.putBoolean(LOGINDATA_STATE_USERORGMAP, isRecv);
        editor.commit();
    }

    public boolean getLogDataRecvStateForUserOrgMap() {
        return sp.getBoolean(LOGINDATA_STATE_USERORGMAP, false);
    }

    public void setLogDataRecvStateForUserOrgMapMD5(String digest) {
        editor.putString(LOGINDATA_STATE_USERORGMAPMD5, digest);
        editor.commit();
    }

    public String getLogDataRecvStateForUserOrgMapMD5() {
        // Returns an empty string when nothing has been saved.
        return sp.getString(LOGINDATA_STATE_USERORGMAPMD5, "");
    }

    public void setLoginDataRecvStateForUserOrgMapUpdateTime(String updatetime) {
        editor.putString(LOGINDATA_STATE_USERORGMAP_UPDATETIME, updatetime);
        editor.commit();
    }

    public String getLoginDataRecvStateForUserOrgMapUpdateTime() {
        // Returns an empty string when nothing has been saved.
        return sp.getString(LOGINDATA_STATE_USERORGMAP_UPDATETIME, "");
    }

    public void setLoginUserOrgMapDataIsChange(boolean ischangedata) {
        editor.putBoolean(LOGINDATA_STATE_USERORGMAP_CHANGEDATA, ischangedata);
        editor.commit();
    }

    public boolean getLoginUserOrgMapDataIsChange() {
        // Defaults to false when never set.
        return sp.getBoolean(LOGINDATA_STATE_USERORGMAP_CHANGEDATA, false);
    }

    // 分组
    public void setLogDataRecvStateForGroup(boolean isRecv) {
        // Groups keep only a received flag and a digest, with no update time or change flag.
        editor.putBoolean(LOGINDATA_STATE_GROUP, isRecv);
        editor.commit();
    }

    public boolean getLogDataRecvStateForGroup() {
        return sp.getBoolean(LOGINDATA_STATE_GROUP, false);
    }

    public void setLogDataRecvStateForGroupMD5(String digest) {
        editor.putString(LOGINDATA_STATE_GROUPMD5, digest);
        editor.commit();
    }

    public String getLogDataRecvStateForGroupMD5() {
        // Returns an empty string when nothing has been saved.
        return sp.getString(LOGINDATA_STATE_GROUPMD5, "");
    }


    //登录数据是否获取成功
    public void setGetLoginDataIsFinish(boolean islogindatafailed) {
        // This pair stores the boolean under LOGIN_DATA_FAILED, and the getter reads that same key
        // with a false default, so whatever value is passed is returned.
        editor.putBoolean(LOGIN_DATA_FAILED, islogindatafailed);
        editor.commit();
    }

    public boolean getGetLoginDataIsFinish() {
        return sp.getBoolean(LOGIN_DATA_FAILED, false);
    }

    /**
     * 设置组织排序方式
     *
     * @param sortType
     */
    public void setOrgSortType(String sortType) {
        editor.putString(ORG_SORTTYPE, sortType);
        editor.commit();
    }

    /**
     * 获取组织排序方式
     *
     * @return
     */
    public String getOrgSortType() {
        // Stored as a string, with the text 1 returned when no sort type has been saved.
        return sp.getString(ORG_SORTTYPE, "1");
    }

    /**
     * 设置公共群上限创建组数量
     *
     * @param createCount
     */
    public void setPublicGroupCreateCount(int createCount) {
        editor.putInt(PUBLICGROUP_CREATECOUNT, createCount);
        editor.commit();
    }

    public int getPublicGroupCreateCount() {
        // When unset, the public-group limits read back as 300 groups, 1000 members and 10
        // administrators.
        return sp.getInt(PUBLICGROUP_CREATECOUNT, 300);
    }

    /**
     * 限制可添加人员人数
     *
     * @param personCount
     */
    public void setPublicGroupPersonCount(int personCount) {
        editor.putInt(PUBLICGROUP_PERSONCOUNT, personCount);
        editor.commit();
    }

    public int getPublicGroupPersonCount() {
        // Returns 1000 when no member limit has been saved.
        return sp.getInt(PUBLICGROUP_PERSONCOUNT, 1000);
    }

    /**
     * 限制可添加管理员数量
     *
     * @param adminCount
     */
    public void setPublicGroupAdminCount(int adminCount) {
        editor.putInt(PUBLICGROUP_ADMINCOUNT, adminCount);
        editor.commit();
    }

    public int getPublicGroupAdminCount() {
        // Returns 10 when no administrator limit has been saved.
        return sp.getInt(PUBLICGROUP_ADMINCOUNT, 10);
    }

    /**
     * 设置文件可保留时间
     *
     * @param fileLoseTime
     */
    public void setPublicGroupFileLoseTime(int fileLoseTime) {
        editor.putInt(PUBLICGROUP_FILELOSETIME, fileLoseTime);
        editor.commit();
    }

    public int getPublicGroupFileLoseTime() {
        // Returns -1 when no retention time has been saved. Callers must treat that number apart
        // from real values.
        return sp.getInt(PUBLICGROUP_FILELOSETIME, -1);
    }

    /**
     * 拉取公共群数量
     *
     * @param datacount
     */
    public void setPublicGroupLoginDataCount(int datacount) {
        editor.putInt(PUBLICGROUP_LOGIN_DATACOUNT, datacount);
        editor.commit();
    }

    public int getPublicGroupLoginDataCount() {
        // Returns 0 when no count has been saved.
        return sp.getInt(PUBLICGROUP_LOGIN_DATACOUNT, 0);
    }

    public void setMixGroupLoginDataCount(int datacount) {
        editor.putInt(MIXGROUP_LOGIN_DATACOUNT, datacount);
        editor.commit();
    }

    public int getMixGroupLoginDataCount() {
        // Returns 0 when no count has been saved.
        return sp.getInt(MIXGROUP_LOGIN_DATACOUNT, 0);
    }

    /**
     * 设置聊天记录功能是否打开
     * @param openchatlogfunction
     */
    public void setOpenChatlogFunction(boolean openchatlogfunction){
        editor.putBoolean(CHATLOG_OPENCHATLOGFUNCTION, openchatlogfunction);
        editor.commit();
    }

    public boolean getOpenChatlogFunction(){
        // The three chat-log switches all default to true, so they are on until set otherwise.
        return sp.getBoolean(CHATLOG_OPENCHATLOGFUNCTION, true);
    }

    public void setIsNeedUpload(boolean isneedupload){
        editor.putBoolean(CHATLOG_ISNEEDUPLOAD, isneedupload);
        editor.commit();
    }

    public boolean getIsNeedUpload(){
        // Defaults to true when never set.
        return sp.getBoolean(CHATLOG_ISNEEDUPLOAD, true);
    }

    public void setChatLogAutoDownload(boolean chatlogautodownload){
        editor.putBoolean(CHATLOG_CHATLOGAUTODOWNLOAD, chatlogautodownload);
        editor.commit();
    }

    public boolean getChatLogAutoDownload(){
        // Defaults to true when never set.
        return sp.getBoolean(CHATLOG_CHATLOGAUTODOWNLOAD, true);
    }

    /**
     * 记录登录时间差值
     * @param differ
     */
    public void setServerDateTime(long differ) {
        // Stored with putLong, so the full long value is kept with no narrowing to int.
        editor.putLong(AUTOPING_SERVERDATE, differ);
        editor.commit();
    }

    public long getServerDateTime() {
        // Returns 0 before any value has been saved.
        return sp.getLong(AUTOPING_SERVERDATE, 0);
    }

    public void setAllOwnerMoreLogin(boolean allowmorelogin){
        editor.putBoolean(USER_ALLOWMORELOGIN, allowmorelogin);
        editor.commit();
    }

    public boolean getAllOwnerMoreLogin(){
        // Defaults to false on a fresh store.
        return sp.getBoolean(USER_ALLOWMORELOGIN, false);
    }

    public void setOAFileUploadServerProtocol(String fileUploadServerProtocol){
        // The upload protocol, port, server and path are four independent string keys, each
        // committed on its own.
        editor.putString(FILE_UPLOAD_PROTOCOL, fileUploadServerProtocol);
        editor.commit();
    }

    public String getOAFileUploadServerProtocol(){
        // Returns an empty string when nothing has been saved.
        return sp.getString(FILE_UPLOAD_PROTOCOL, "");
    }

    public void setOAFileUploadServerPort(String fileUploadServerPort){
        editor.putString(FILE_UPLOAD_PORT, fileUploadServerPort);
        editor.commit();
    }

    public String getOAFileUploadServerPort(){
        // Returns an empty string when nothing has been saved.
        return sp.getString(FILE_UPLOAD_PORT, "");
    }

    public void setOAFileUploadServer(String fileUploadServer){
        editor.putString(FILE_UPLOAD_SERVER, fileUploadServer);
        editor.commit();
    }

    public String getOAFileUploadServer(){
        // Returns an empty string when nothing has been saved.
        return sp.getString(FILE_UPLOAD_SERVER, "");
    }

    public void setOAFileUploadPath(String fileUploadPath){
        editor.putString(FILE_UPLOAD_PATH, fileUploadPath);
        editor.commit();
    }

    public String getOAFileUploadPath(){
        // Returns an empty string when nothing has been saved.
        return sp.getString(FILE_UPLOAD_PATH, "");
    }
}
