/*
 * Holds the IM client's shared process-wide state and codes: public static flags, counters and IDs
 * that other classes read and overwrite directly, and string or int codes for login, ping,
 * message, group, file-transfer and search states. The helper methods read settings through
 * LZImApplication.getInstance().getSpUtil(), so they rely on the running application object.
 * Dialog IDs join two user IDs with "-" in a fixed order, and GetReceiveUserIDByDialogID takes the
 * current user back out. The chat log index is a counter advanced on every read.
 */
package com.obrobex.im.common;

import android.text.TextUtils;

import com.obrobex.im.util.LZSharePreferenceUtil;

import java.sql.Date;

public class LZDataManager {
	/**
	 * These flags are plain mutable statics with no locking, so any class can flip them and every
	 * reader sees one shared value.
	 */
	public static boolean isRecycleGC = true;
	public static boolean isUserSynchronized = false;
	public static boolean isNeedCheckVersion = true;
	public static boolean isNeedShowAlertInMainActivity = true;
	public static boolean isPullToRefreshListView = false;
	public static boolean isClickCheckUpdateVersion = false;

	public static boolean isLoginning = true;
	public static long pullToRefreshTimeOut = 8000;
	/**
	 * The XMPP connection codes -1, 0 and 1 are distinct ints, so a state can be compared with ==.
	 */
	public static final int XMPP_DISCONNECTED = -1;

	public static long msgNotificationDelayMillis = 3000;
	/**
	 * These IDs start as empty strings rather than null, so equals can be called on them before
	 * any dialog is set.
	 */
	public static String currentDialogID = "";
	public static String receiveMsgDialogID = "";
	// 重联
	public static final int XMPP_CONNECTED = 0;
	public static final int XMPP_CONNECTING = 1;

	// 接收消息刷新数据使用
	public static long receiveMsgDelayMillis = 500;
	public static int receiveMsgCount = 0;
	public static boolean isNeedRefreshMsgListView = false;
	public static boolean isRefreshGroupModelListView = false;
	public static String userContactInfoID = "";
	/**
	 * Unlike the fields above, these three have no initialiser: the boolean starts false and the
	 * two strings start null until assigned.
	 */
	public static boolean chatUserContactInfoUserIsOnLineBoolean;
	public static String chatUserContactInfoUserID;
	public static String chatUserContactInfoUserStatus;
	/**
	 * A single shared mutable array: changing one element changes it for every user of the field.
	 */
	public static long[] MSG_VIBRATOR_ARRAY = { 0, 200, 100, 200 };

	public static final int DELETEISNEWSTATUSFOR1_TRYCOUNT = 5;
	// login 状态
	public static final String LOGIN_SUCCESS = "login success";
	/**
	 * The exact text of each status string is its value, so callers that compare these must use
	 * the constants rather than retyped literals.
	 */
	public static final String LOGIN_SUCCESS_SYNC = "sync lgoin success";
	public static final String LOGIN_SUCCESS_ASYN = "asyn lgoin success";
	public static final String NETWORK_ERROR = "network error";
	public static final String LOGIN_CONNECT_FAILED = "login connect failed";
	public final static String LOGOUT = "logout";
	public static final String LOGIN_CHECK_FAILED = "login check failed";

	public static final String PING_SUCCESS = "ping success";
	public static final String PING_CONNECTSERVER_FAIL = "ping connect server faile";
	public static final String PING_CONNECTNET_FAIL = "ping connect net faile";
	public static final String PONG_TIMEOUT = "pong timeout";

	public static final String PUBLICGROUP_FILETYPE_IMAGE = "Image";
	public static final String PUBLICGROUP_FILETYPE_RAR = "Rar";
	public static final String PUBLICGROUP_FILETYPE_DOC = "DOC";
	public static final String PUBLICGROUP_FILETYPE_VIDEO = "Video";
	public static final String PUBLICGROUP_FILETYPE_OTHER = "Other";

	// 短消息类型
	public static final String MESSAGETYPE_SINGLE = "chat";
	public static final String MESSAGETYPE_MIXGROUP = "groupchat";
	public static final String MESSAGETYPE_PUBLICGROUP = "lzpublicgroup";

	/**
	 * Group type codes: "1" marks a mixed group and "0" a public group.
	 */
	public static final String GROUP_MIXGROUP_TYPE = "1";
	public static final String GROUP_PUBLICGROUP_TYPE = "0";

	// 聊天消息类型
	public static final String CHATTYPE_TXT = "txt";
	public static final String CHATTYPE_IMAGE = "image";
	public static final String CHATTYPE_FILE = "file";
	public static final String CHATTYPE_FOLDER = "folder";
	/**
	 * Send states go 0 sending, 1 sent, 2 failed.
	 */
	public static final int MESSAGE_SENDING = 0;
	public static final int MESSAGE_SENDSUCCESS = 1;
	public static final int MESSAGE_SENDFAILED = 2;

	public static final String IMAGE_DISKCACHE_FOLDER_NAME = "thumbs";

	// 登录,查询用户和组织数据
	public static final int QUERY_SORT_ORG = 2;
	public static final int QUERY_SORT_USERGROUP = 1;
	public static final int QUERY_SORT_PUBLICGROUP = 3;

	// 登录,查询用户时操作标识
	public static final int HANDLE_LOADIMAGE = 99;

	// 改变时间参数
	public static final String LOGIN_CHANGEDATE_USER_UPDATE_TYPE_ADD = "1";
	public static final String LOGIN_CHANGEDATE_USER_UPDATE_TYPE_MOD = "3";
	public static final String LOGIN_CHANGEDATE_USER_UPDATE_TYPE_DEL = "2";

	public static final String LOGIN_CHANGEDATE_ORGMAP_UPDATE_TYPE_ADD = "1";
	public static final String LOGIN_CHANGEDATE_ORGMAP_UPDATE_TYPE_MOD = "3";
	public static final String LOGIN_CHANGEDATE_ORGMAP_UPDATE_TYPE_DEL = "2";

	public static final String LOGIN_CHANGEDATE_ORG_UPDATE_TYPE_ADD = "1";
	public static final String LOGIN_CHANGEDATE_ORG_UPDATE_TYPE_MOD = "3";
	public static final String LOGIN_CHANGEDATE_ORG_UPDATE_TYPE_DEL = "2";

	public static int getUserCountWithLogin = 0;
	public static int getOrgCountWithLogin = 0;
	public static int getUserOrgMapCountWithLogin = 0;
	public static int getUserGroupCountWithLogin = 0;
	public static int getPublicGroupCountWithLogin = 0;
	public static int getMixGroupCountWithLogin = 0;
	public static String mixGroupInfoViewGroupID = "";

	// 无上传下载动作标志
	public static final int PUBLICGROUP_FILE_NODOWNLOAD = 0;
	// 下载成功的
	public static final int PUBLICGROUP_FILE_DOWNLOADSUCCESS = 1;
	// 下载失败的
	public static final int PUBLICGROUP_FILE_DOWNLOADFAIL = 2;
	// 暂停的
	public static final int PUBLICGROUP_FILE_DOWNPAUSE = 3;

	// 上传的
	public static final int PUBLICGROUP_FILE_UPLOADING = 0;
	public static final int PUBLICGROUP_FILE_UPLOADSUCCESS = 1;
	public static final int PUBLICGROUP_FILE_UPLOADFAIL = 2;
	public static final int PUBLICGROUP_FILE_PAUSE = 3;

	// 正在下载状态
	public static final int PUBLICGROUP_FILE_DOWNING = 4;

	// 公共群通知处理状态
	public static final String PUBLICGROUP_NOTIFICATION_PROGRESSSTATE_DEFAULT = "-1";
	public static final String PUBLICGROUP_NOTIFICATION_PROGRESSSTATE_REFUSE = "0";
	public static final String PUBLICGROUP_NOTIFICATION_PROGRESSSTATE_AGREE = "1";
	public static final String PUBLICGROUP_NOTIFICATION_PROGRESSSTATE_OTHERPROGRESS = "2";

	public static final String PUBLICGROUP_NOTIFICATION_PGN_STATE_DEFAULT = "0";
	public static final String PUBLICGROUP_NOTIFICATION_PGN_STATE_PROCESS = "1";
	/**
	 * Public group roles: "0" master, "1" admin, "2" normal member.
	 */
	public static final String PUBLICGROUP_USERTYPE_MASTER = "0";
	public static final String PUBLICGROUP_USERTYPE_ADMIN = "1";
	public static final String PUBLICGROUP_USERTYPE_NORMAL = "2";

	/**
	 * Pool sizes per network: Wi-Fi 2, 4G 3, 3G 2, 2G 1, and 4 when no case applies.
	 */
	public static final int EXECUTOR_SERVICE_WIFI_THREAD_COUNT = 2;
	public static final int EXECUTOR_SERVICE_NETWORK_4G_THREAD_COUNT = 3;
	public static final int EXECUTOR_SERVICE_NETWORK_3G_THREAD_COUNT = 2;
	public static final int EXECUTOR_SERVICE_NETWORK_2G_THREAD_COUNT = 1;
	public static final int EXECUTOR_SERVICE_DEFAULT_THREAD_COUNT = 4;

	// 图片拾取后缩放状态标识
	public static final int RESULT_IMAGE_TYPE_ORIGINAL = 3;
	public static final int RESULT_IMAGE_TYPE_SMALL = 1;
	public static final int RESULT_IMAGE_TYPE_DEFINITION = 2;

	public static final String IMAGE_PRE_FROM_ACTIVITY_NAME = "from_activityname";
	public static final String IMAGE_PRE_EXTRA_IMAGE_URLS = "image_urls";
	public static final String IMAGE_PRE_EXTRA_IMAGE_INDEX = "image_index";

	public static int msgCount = 0;

	/**
	 * Tags naming which screen started a search; the string values are what gets compared.
	 */
	public static final String ACTIVITY_SEARCH_CONTACTS_ORGANIZATION = "orgactivity";
	public static final String ACTIVITY_SEARCH_CONTACTS_PUBLICGROUP = "publicgroupactivity";
	public static final String ACTIVITY_SEARCH_CONTACTS_MIXGROUP = "mixgroupactivity";
	public static final String ACTIVITY_SEARCH_CHAT_MAIN = "messageactivity";
	public static final String ACTIVITY_SEARCH_CONTACTS_MAIN = "contactactivity";
	public static final String ACTIVITY_SEARCH_ADD_ADDTOPUBLICGROUP = "contactaddtopublicgroupactivity";
	public static final String ACTIVITY_SEARCH_CHOOSEPEOPLE_CONTACTS_ORG = "chooosepeopleorgactivity";
	public static final String ACTIVITY_SEARCH_CHOOSEPEOPLE_CONTACTS_MIXGROUP = "chooosepeoplemixgroupactivity";
	public static final String ACTIVITY_SEARCH_CHOOSEPEOPLE_CONTACTS_MAIN = "chooosepeoplecontactactivity";
	public static final String ACTIVITY_SEARCH_CHOOSEPEOPLE_CONTACTS_PUBLICGROUP = "chooosepeoplepublicgroupactivity";
	public static final String ACTIVITY_SEARCH_CHOOSEPEOPLE_CONTACTS_PMUSERS = "chooosepeoplepmusersactivity";
	public static final String ACTIVITY_SEARCH_TASK_MAIN = "messagetaskremindlistactivity";
	public static final String ACTIVITY_SEARCH_USERINFO_DEPARTMENT = "user_department";
	public static final String ACTIVITY_SEARCH_USERINFO_POSTNAME = "user_postname";
	public static final String ACTIVITY_SEARCH_CONTACTS_MIXGROUP_USERS = "mixgroupuseractivity";
	public static final String ACTIVITY_SEARCH_CONTACTS_PUBLICGROUP_USERS = "publicgroupuseractivity";
	public static final String ACTIVITY_SEARCH_CONTACTS_PUBLICGROUP_SETADMIN = "publicgroupsetadminactivity";
	public static final String ACTIVITY_SEARCH_CONTACTS_PUBLICGROUP_DELUSER = "publicgroupdeluseractivity";
	public static final String ACTIVITY_SEARCH_USERINFO_PERSONAL_SIGNATURE = "user_personal_signature";

	/**
	 * Copy buffers for chat and QR text default to null until something is copied.
	 */
	public static String chatViewCopyContentText;
	public static final int chatView_ImageSize = 240;
	/**
	 * Despite its upper-case name this is mutable and starts at 0, unlike the final
	 * chatView_ImageSize of 240.
	 */
	public static int CHOOSE_PHOTO_IMAGE_SIZE = 0;

	public static boolean isUseSound = true;

	public static String qrcodeViewCopyContentText;

	public static final int CHATRECENT_TYPE_TASK = 0;
	public static final int CHATRECENT_TYPE_REMIND = 1;
	/**
	 * Chat rows use 99, well apart from task 0 and remind 1.
	 */
	public static final int CHATRECENT_TYPE_CHAT = 99;

	/**
	 * These FTP strings serve both as status values and as readable messages.
	 */
	public static final String FTP_FILE_NOTEXISTS = "ftp上文件不存在";
	public static final String FTP_UPLOAD_FAIL = "ftp文件上传失败";
	public static final String FTP_UPLOAD_SUCCESS = "ftp文件上传成功";
	public static final String FTP_DOWN_FAIL = "ftp文件下载失败";
	public static final String FTP_DOWN_SUCCESS = "ftp文件下载成功";
	public static final String FTP_DOWN_LOADING = "ftp文件正在下载";
	public static final String FTP_UPLOAD_LOADING = "ftp文件正在上传";
	public static final String FTP_CONNECT_FAIL = "ftp连接失败";
	public static final String FTP_CONNECT_SUCCESSS = "ftp连接成功";
	public static final String FTP_DELETEFILE_FAIL = "ftp文件删除失败";
	public static final String FTP_DELETEFILE_SUCCESS = "ftp文件删除成功";
	public static final String FTP_DISCONNECT_SUCCESS = "ftp断开连接";
	/**
	 * -1 marks a message file that has not been downloaded, outside the 0-4 public group file
	 * codes.
	 */
	public static final int MESSAGE_FILE_NODOWN = -1;
	/**
	 * Both transfer directions allow 5 attempts.
	 */
	public static final int HTTP_FILE_TRANSFER_UPLOAD_RETRY_COUNT = 5;
	public static final int HTTP_FILE_TRANSFER_DOWNLOAD_RETRY_COUNT = 5;
	public static final int UPLOADFILE_CHAT_PICTURE = 1;
	public static final int UPLOADFILE_CHAT_PHOTO = 2;
	public static final int UPLOADFILE_CHAT_FILE = 3;


	/**
	 * Sets the counter directly; the next getChatlogMaxIndex returns this value plus one, e.g. set
	 * 41 then get returns "42".
	 */
	public static void setChatlogMaxIndex(long chatLogMaxIndex) {
		LZDataManager.chatLogMaxIndex = chatLogMaxIndex;
	}
	/**
	 * 
	 * 消息记录索引
	 */
	public static long chatLogMaxIndex = 0;
	public static String getChatlogMaxIndex() {
		// Pre-increments before returning, so from 0 the first call returns "1" and no call ever
		// returns the stored value unchanged.
		chatLogMaxIndex++;
		return String.valueOf(chatLogMaxIndex);
	}

	/**
	 * 
	 * 根据登录名判断当前用户本地是否存在
	 */
	public static boolean CheckTheUserIsFirstLogin() {
		// Returns false only when a current user ID is stored and both the login name and the XMPP
		// server equal their previous values; every other case counts as a first login.
		boolean isFirstLogin = true;
		LZSharePreferenceUtil sp = LZImApplication.getInstance().getSpUtil();
		// 当前用户ID为空时视为首次登录
		if (TextUtils.isEmpty(sp.getCurrentUserID())) {
			isFirstLogin = true;
		} else {
			// Both comparisons must hold; a changed login name or a changed server alone makes it
			// a first login.
			if (sp.getUserLoginName().equals(
					sp.getPrepreUserLoginName())
					&& sp.getXmppServer()
							.equals(sp.getPreXmppServer())) {
				isFirstLogin = false;
			}
		}
		// The had-logged-in flag is only cleared here, never set to true.
		if (isFirstLogin)
			LZImApplication.getInstance().getSpUtil().setIsThisOneHadLoginIn(false);

		return isFirstLogin;
	}

	/**
	 * 
	 * 获取国际化时间
	 */
	public static Date GetCurrentDateTime() {
		// Adds the stored server offset to the device clock, e.g. device time 1,000,000 plus
		// stored 5,000 gives 1,005,000; the result is a java.sql.Date, whose toString prints only
		// the date part.
		Date currentDate = new Date(System.currentTimeMillis()
				+ LZImApplication.getInstance().getSpUtil()
						.getServerDateTime());
		return currentDate;
	}

	/**
	 * 
	 * 获取国际化时间
	 */
	public static Date GetCurrentDateTime(LZSharePreferenceUtil mLzSharePreferenceUtil) {
		// Same calculation, but reads the offset from the given preference helper instead of
		// looking up the application.
		Date currentDate = new Date(System.currentTimeMillis()
				+ mLzSharePreferenceUtil.getServerDateTime());
		return currentDate;
	}

	/**
	 * 
	 * 根据两个用户ID生成会话ID，较大的ID在前
	 */
	public static String GetDialogID(String oppositeUserID, String currentUserID) {
		String s = "";
		// String.compareTo is lexicographic, not numeric: for "9" and "10", "9" sorts higher,
		// giving "9-10"; equal IDs fall to the else branch and give "x-x".
		if (currentUserID.compareTo(oppositeUserID) > 0) {
			s = currentUserID + "-" + oppositeUserID;
		} else {
			s = oppositeUserID + "-" + currentUserID;
		}

		return s;
	}

	/**
	 * Returns the text after a leading "current-", else the text before a trailing "-current",
	 * else "". For example, dialog "7-3" with current user "3" gives "7".
	 */
	public static String GetReceiveUserIDByDialogID(String dialogID,
			String currentUserID) {
		String userID = "";
		// The prefix check runs first, so for dialog "3-3" with current user "3" the result is
		// "3"; an ID matching neither end yields "".
		if (dialogID.startsWith(currentUserID + "-")) {
			String searchText = currentUserID + "-";
			userID = dialogID.substring(searchText.length());
		} else {
			if (dialogID.endsWith("-" + currentUserID)) {
				String searchText = "-" + currentUserID;
				userID = dialogID.substring(0, dialogID.length() - searchText.length());
			}
		}
		return userID;
	}

	public static String GetMisSiteHost() {
		LZSharePreferenceUtil sp = LZImApplication.getInstance().getSpUtil();
		String misSiteHost = sp.getSysMisSiteProtocol()
				+ "://" + sp.getSysMisSiteIP()
				+ ":" + sp.getSysMisSitePort();
		return misSiteHost;
	}

	public static String GetMisSite() {
		LZSharePreferenceUtil sp = LZImApplication.getInstance().getSpUtil();
		String misSite = sp.getSysMisSiteProtocol()
				+ "://" + sp.getSysMisSiteIP();
		return misSite;
	}

}
