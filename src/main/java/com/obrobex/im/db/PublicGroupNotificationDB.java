/*
 * Stores and reads public group notification rows in an SQLite table named
 * PublicGroup_Notification, converting each row to and from a PublicGroupNotificationModel. When
 * LZDataManager.isUserSynchronized is set, every public method holds the helper's monitor while it
 * calls a matching private Sync_ method; otherwise it calls that method directly. Each Sync_
 * method opens the database from the helper, runs one statement, closes its cursor and the
 * database, and then returns. The table must exist before the other calls, so
 * createPublicGroupNotificationTableIfNotExists has to run first.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrobex.im.bean.PublicGroupNotificationModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * 公共群通知信息数据管理
 * 
 */
public class PublicGroupNotificationDB {
	/**
	 * Log tag, used only when reading the pending list fails.
	 */
	private static final String TAG = "PublicGroupNotificationDB";
	private Context context;
	/**
	 * The helper whose database every Sync_ method opens and closes; when the flag is set, public
	 * methods also lock on its monitor.
	 */
	private LZIMDBHelper lzimdbHelper;

	/**
	 * The flag is read once here to pick the helper: LZIMDBHelper.getInstance when it is set, a
	 * new LZIMDBHelper otherwise. Public methods read the flag again on each call to decide
	 * whether to lock, so the two choices can differ if the flag changes after construction.
	 */
	public PublicGroupNotificationDB(Context context) {

		if (LZDataManager.isUserSynchronized) {
			lzimdbHelper = LZIMDBHelper.getInstance(context);
		} else
			lzimdbHelper = new LZIMDBHelper(context);
		this.context = context;
	}

	/**
	 * 1、创建公共组通知表
	 */
	public void createPublicGroupNotificationTableIfNotExists() {
		// Every public method follows this pattern. When the flag is set, the whole Sync_ call
		// runs under the helper's monitor, including opening and closing the database.
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				Sync_createPublicGroupNotificationTableIfNotExists();
			}
		} else {
			Sync_createPublicGroupNotificationTableIfNotExists();
		}
	}

	/**
	 * 2、新增多条公共组通知
	 * 
	 * @param publicGroupNotificationModels
	 * @return
	 */
	public boolean addPublicGroupNotificationWithList(
			LinkedList<PublicGroupNotificationModel> publicGroupNotificationModels) {
		// A null list throws here. An empty list skips the database and returns true from the else
		// branch.
		int len = publicGroupNotificationModels.size();
		if (len > 0) {
			// The statement is one INSERT fed by a compound SELECT. Each model adds a "Select
			// v1,...,v11" term, and the terms are joined by "union all". For two models a and b
			// the text becomes "INSERT OR REPLACE INTO PublicGroup_Notification (...) Select
			// 'a',... union all Select 'b',...", so all rows go in through one execSQL call.
			// SQLite caps the number of terms a compound SELECT may have, so a very long list runs
			// into that cap.
			String strSql = "INSERT OR REPLACE INTO PublicGroup_Notification (PGN_ID,PGN_GroupID,PGN_MsgID,PGN_GroupName,PGN_DateTime,PGN_Progresstype,PGN_State,PGN_ProgressState,PGN_UserID,PGN_AddUserID,PGN_AdminUserID)";
			for (int j = 0; j < len; j++) {
				PublicGroupNotificationModel publicGroupNotificationModel = publicGroupNotificationModels
						.get(j);
				// Without this separator the second Select would follow the first one directly,
				// and the SQL would not parse.
				if (j != 0) {
					strSql += " union all";
				}
				// Each non-null value is embedded as quoted text. The user, added-user and admin IDs are
				// uppercased with Locale.US here, while the single-model insert stores them as
				// given. Lookups by these IDs therefore depend on which path wrote the row. These
				// three IDs must be non-null, or toUpperCase throws.
				strSql += String
						.format(" Select %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
								escapeSqlValue(publicGroupNotificationModel.getPKID()),
								escapeSqlValue(publicGroupNotificationModel.getGroupID()),
								escapeSqlValue(publicGroupNotificationModel.getMsgID()),
								escapeSqlValue(publicGroupNotificationModel.getGroupName()),
								escapeSqlValue(LZDateUtil.date2Str(publicGroupNotificationModel
										.getDateTime())),
								escapeSqlValue(publicGroupNotificationModel.getProgressType()),
								escapeSqlValue(publicGroupNotificationModel.getState()),
								escapeSqlValue(publicGroupNotificationModel
										.getProgressState()),
								escapeSqlValue(publicGroupNotificationModel.getUserID()
										.toUpperCase(Locale.US)),
								escapeSqlValue(publicGroupNotificationModel.getAddUserID()
										.toUpperCase(Locale.US)),
								escapeSqlValue(publicGroupNotificationModel.getAdminUserID()
										.toUpperCase(Locale.US)));
			}

			// The SQL text is fully built before the lock is taken, so only its execution runs
			// under the helper's monitor.
			if (LZDataManager.isUserSynchronized) {
				synchronized (lzimdbHelper) {
					return Sync_addPublicGroupNotificationWithList(strSql);
				}
			}

			return Sync_addPublicGroupNotificationWithList(strSql);
		} else {
			return true;
		}
	}

	/**
	 * Returns SQL NULL for null, otherwise a quoted SQL literal with single quotes doubled.
	 */
	private static String escapeSqlValue(Object value) {
		// A null value is stored as SQL NULL. Example: it's becomes 'it''s', which reads back as it's.
		return value == null ? "NULL" : "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * 3、新增一条公共组通知
	 * 
	 * @param publicGroupNotificationModel
	 * @return
	 */
	public boolean addPublicGroupNotificationWithModel(
			PublicGroupNotificationModel publicGroupNotificationModel) {
		// The model goes to the Sync_ method unchanged, and its values are bound there rather than
		// being written into the SQL text as in the batch path.
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_addPublicGroupNotificationWithModel(publicGroupNotificationModel);
			}
		}
		return Sync_addPublicGroupNotificationWithModel(publicGroupNotificationModel);
	}

	/**
	 * 4、更新公共组通知信息（根据主键ID作为条件）
	 * 
	 * @param pkid
	 * @param progressState
	 * @return
	 */
	public boolean updataPublicGroupNotificationWithPkid(String pkid,
			String progressState) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_updataPublicGroupNotificationWithPkid(pkid,
						progressState);
			}
		}
		return Sync_updataPublicGroupNotificationWithPkid(pkid, progressState);
	}

	/**
	 * 5、更新公共组通知信息（根据消息ID作为条件）
	 * 
	 * @param msgid
	 * @param progressState
	 * @return
	 */
	public boolean updataPublicGroupNotificationWithMsgID(String msgid,
			String progressState) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_updataPublicGroupNotificationWithMsgID(msgid,
						progressState);
			}
		}
		return Sync_updataPublicGroupNotificationWithMsgID(msgid,
				progressState);
	}

	/**
	 * 6、删除所有公共组通知信息
	 * 
	 * @return
	 */
	public boolean deletePublicGroupNotification() {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_deletePublicGroupNotification();
			}
		}
		return Sync_deletePublicGroupNotification();
	}

	/**
	 * 14、删除指定主键id对应的消息记录
	 * 
	 * @param msgPkID
	 */
	public boolean deletePublicGroupNotificationWithPkID(String msgPkID) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_deletePublicGroupNotificationWithPKID(msgPkID);
			}
		}
		return Sync_deletePublicGroupNotificationWithPKID(msgPkID);
	}

	/**
	 * 7、检测是否有被加入到公共组成功的通知信息
	 * 
	 * 
	 * @param groupid
	 * @param progressType
	 * @param userID
	 * @return
	 */
	public boolean checkIsBeenAddToPublicGroup(String groupid,
			String progressType, String userID) {
		// A null progressType throws inside the Sync_ method before any database access.
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_checkIsBeenAddToPublicGroup(groupid, progressType,
						userID);
			}
		}
		return Sync_checkIsBeenAddToPublicGroup(groupid, progressType, userID);
	}

	/**
	 * 8、获取所有公共组通知信息
	 * 
	 * @return
	 */
	public LinkedList<PublicGroupNotificationModel> getPublicGroupNotifications() {
		// Each call returns a new list, sorted by PGN_DateTime in descending order.
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_getPublicGroupNotifications();
			}
		}
		return Sync_getPublicGroupNotifications();
	}

	/**
	 * 9、获取所有未处理的公共组通知列表
	 * 
	 * @return
	 */
	public LinkedList<PublicGroupNotificationModel> getPublicGroupNotificationsWithPGNState0() {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_getPublicGroupNotificationsWithPGNState0();
			}
		}
		return Sync_getPublicGroupNotificationsWithPGNState0();
	}

	/**
	 * 10、根据pkid获取公共组通知信息
	 * 
	 * @param pkid
	 * @return
	 */
	public PublicGroupNotificationModel getPublicGroupNotificationWithPkid(
			String pkid) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_getPublicGroupNotificationWithPkid(pkid);
			}
		}
		return Sync_getPublicGroupNotificationWithPkid(pkid);
	}

	/**
	 * 11、根据msgid获取公共组用于显示的消息类
	 * 
	 * @param msgid
	 * @return
	 */
	public PublicGroupNotificationModel getPublicGroupNotificationWithMsgID(
			String msgid) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_getPublicGroupNotificationWithMsgID(msgid);
			}
		}
		return Sync_getPublicGroupNotificationWithMsgID(msgid);
	}

	/**
	 * 12、检测是否有待处理的公共组通知
	 * 
	 * @return
	 */
	public boolean checkIsExistsNoOperateNotification() {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_checkIsExistsNoOperateNotification();
			}
		}
		return Sync_checkIsExistsNoOperateNotification();
	}

	// ----------------------------------------sync DB----------------------------------------//

	/**
	 * 1、创建公共组通知表（Sync）
	 */
	private void Sync_createPublicGroupNotificationTableIfNotExists() {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();

		// The table is looked up in sqlite_master first, and the count is read through the CNT
		// alias. CREATE runs only when that count is 0. IF NOT EXISTS also stops the statement
		// from failing if the table appeared between the check and the create.
		String sql = "SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='PublicGroup_Notification'";
		Cursor c = db.rawQuery(sql, null);
		int table_count = 0;
		if (c.moveToFirst()) {
			table_count = c.getInt(c.getColumnIndex("CNT"));
		}
		c.close();
		if (table_count == 0) {
			// All eleven columns are declared text and have no key or constraint. Values written
			// as numbers, such as PGN_State=1 in the updates, take text affinity and are stored as
			// '1'. That is why the reads compare PGN_State against the quoted '0'.
			sql = "Create Table IF NOT EXISTS PublicGroup_Notification(PGN_ID  text,PGN_GroupID  text,PGN_MsgID  text,PGN_GroupName  text,PGN_DateTime text,PGN_Progresstype  text,PGN_State  text,PGN_ProgressState  text,PGN_UserID  text,PGN_AddUserID  text,PGN_AdminUserID  text)";
			db.execSQL(sql);
		}
		// The database is closed after each operation, so every Sync_ method opens it again from
		// the helper.
		db.close();
	}

	/**
	 * 2、新增多条公共组通知（Sync）
	 * 
	 * @param strSql
	 * @return
	 */
	private boolean Sync_addPublicGroupNotificationWithList(String strSql) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Any SQL error propagates as an exception. True is returned only after the statement has
		// run.
		db.execSQL(strSql);
		db.close();
		return true;
	}

	/**
	 * 3、新增一条公共组通知（Sync）
	 * 
	 * @param publicGroupNotificationModel
	 * @return
	 */
	private boolean Sync_addPublicGroupNotificationWithModel(
			PublicGroupNotificationModel publicGroupNotificationModel) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Values are bound through ? placeholders, so no escaping is needed here, and the three
		// user IDs keep their original case.
		String sql = "INSERT OR REPLACE INTO PublicGroup_Notification (PGN_ID,PGN_GroupID,PGN_MsgID,PGN_GroupName,PGN_DateTime,PGN_Progresstype,PGN_State,PGN_ProgressState,PGN_UserID,PGN_AddUserID,PGN_AdminUserID) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
		db.execSQL(
				sql,
				new String[] {
						publicGroupNotificationModel.getPKID(),
						publicGroupNotificationModel.getGroupID(),
						publicGroupNotificationModel.getMsgID(),
						publicGroupNotificationModel.getGroupName(),
						LZDateUtil.date2Str(publicGroupNotificationModel
								.getDateTime()),
						publicGroupNotificationModel.getProgressType(),
						publicGroupNotificationModel.getState(),
						publicGroupNotificationModel.getProgressState(),
						publicGroupNotificationModel.getUserID(),
						publicGroupNotificationModel.getAddUserID(),
						publicGroupNotificationModel.getAdminUserID() });
		db.close();
		return true;
	}

	/**
	 * 4、更新公共组通知信息（根据主键ID作为条件）（Sync）
	 * 
	 * @param pkid
	 * @param progressState
	 * @return
	 */
	private boolean Sync_updataPublicGroupNotificationWithPkid(String pkid,
			String progressState) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Marks the matching row as handled. PGN_State becomes 1 (stored as text '1'), so the row
		// drops out of queries that filter on PGN_State='0'. True is returned even when no row has
		// this PGN_ID.
		String sql = "UPDATE PublicGroup_Notification set PGN_State=1,PGN_ProgressState =? where PGN_ID=?";
		db.execSQL(sql, new String[] { progressState, pkid });
		db.close();
		return true;
	}

	/**
	 * 5、更新公共组通知信息（根据消息ID作为条件）（Sync）
	 * 
	 * @param msgid
	 * @param progressState
	 * @return
	 */
	private boolean Sync_updataPublicGroupNotificationWithMsgID(String msgid,
			String progressState) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// The same update keyed by PGN_MsgID. Every row that shares the message ID is marked
		// handled, not only the first one.
		String sql = "UPDATE PublicGroup_Notification set PGN_State=1,PGN_ProgressState =? where PGN_MsgID=?";
		db.execSQL(sql, new String[] { progressState, msgid });
		db.close();
		return true;
	}

	/**
	 * 6、删除所有公共组通知信息（Sync）
	 * 
	 * @return
	 */
	private boolean Sync_deletePublicGroupNotification() {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Deletes every row but keeps the table, so later inserts need no new create.
		String sql = "delete from PublicGroup_Notification ";
		db.execSQL(sql);
		db.close();
		return true;
	}

	/**
	 * 13、删除指定主键id对应的消息记录（Sync）
	 * 
	 * @param msgPkID
	 */
	private boolean Sync_deletePublicGroupNotificationWithPKID(String msgPkID) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Removes all rows with this PGN_ID, and returns true whether or not any existed.
		String sql = "delete from PublicGroup_Notification where PGN_ID=?";
		db.execSQL(sql, new String[] { msgPkID });
		db.close();
		return true;
	}

	/**
	 * 7、检测是否有被加入到公共组成功的通知信息（Sync）
	 * 
	 * 
	 * @param groupid
	 * @param progressType
	 * @param userID
	 * @return
	 */
	private boolean Sync_checkIsBeenAddToPublicGroup(String groupid,
			String progressType, String userID) {
		boolean isBeenAddToPublicGroup = false;
		// Only the types "agreeadd" and "join" can yield true. Any other value returns false
		// without opening the database, and a null type throws on equals.
		if (!progressType.equals("agreeadd") && !progressType.equals("join"))
			return isBeenAddToPublicGroup;

		SQLiteDatabase db = null;
		Cursor c = null;
		// The two types differ only in which ID column is matched: "agreeadd" compares userID with
		// PGN_UserID, and "join" compares it with PGN_AddUserID. Both require PGN_ProgressState to
		// be the text '-1'. Example: groupid "g1", type "join" and userID "u2" count the rows
		// whose PGN_GroupID is 'g1', PGN_Progresstype is 'join' and PGN_AddUserID is 'u2'.
		if (progressType.equals("agreeadd")) {
			db = lzimdbHelper.getWritableDatabase();
			String sql = "Select COUNT(*)  as CNT From PublicGroup_Notification where PGN_ProgressState='-1' and PGN_GroupID=? and PGN_Progresstype=? and PGN_UserID=? ";
			c = db.rawQuery(sql, new String[] { groupid, progressType, userID });

		} else if (progressType.equals("join")) {
			db = lzimdbHelper.getWritableDatabase();
			String sql = "Select COUNT(*)  as CNT From PublicGroup_Notification where PGN_ProgressState='-1' and PGN_GroupID=? and PGN_Progresstype=? and PGN_AddUserID=? ";
			c = db.rawQuery(sql, new String[] { groupid, progressType, userID });

		}

		// c is non-null here, because the early return leaves only the two branches that assign
		// it.
		int table_count = 0;
		if (c.moveToFirst()) {
			table_count = c.getInt(c.getColumnIndex("CNT"));
		}
		// Any count of 1 or more gives true, so duplicate matching rows change nothing.
		if (table_count > 0) {
			isBeenAddToPublicGroup = true;
		}
		c.close();
		db.close();
		return isBeenAddToPublicGroup;
	}

	/**
	 * 8、获取所有公共组通知信息（Sync）
	 * 
	 * @return
	 */
	private LinkedList<PublicGroupNotificationModel> Sync_getPublicGroupNotifications() {
		LinkedList<PublicGroupNotificationModel> publicGroupNotificationModelList = new LinkedList<PublicGroupNotificationModel>();
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Rows are sorted by PGN_DateTime as text. The order is newest first only as far as the
		// stored date string sorts lexically in time order.
		String sql = "Select PGN_ID,PGN_GroupID,PGN_MsgID,PGN_GroupName,PGN_DateTime,PGN_Progresstype,PGN_State,PGN_ProgressState,PGN_UserID,PGN_AddUserID,PGN_AdminUserID From PublicGroup_Notification order by PGN_DateTime desc ";
		Cursor c = db.rawQuery(sql, null);
		// An empty table skips the loop and returns an empty list, never null.
		while (c.moveToNext()) {
			String pkid = c.getString(c.getColumnIndex("PGN_ID"));
			String groupid = c.getString(c.getColumnIndex("PGN_GroupID"));
			String msgid = c.getString(c.getColumnIndex("PGN_MsgID"));
			String groupname = c.getString(c.getColumnIndex("PGN_GroupName"));
			// str2Date parses the text that date2Str wrote on insert. Columns are looked up by
			// name, so the mapping does not depend on the order of the select list.
			Date dateTime = LZDateUtil.str2Date(c.getString(c
					.getColumnIndex("PGN_DateTime")));
			String progresstype = c.getString(c
					.getColumnIndex("PGN_Progresstype"));
			String state = c.getString(c.getColumnIndex("PGN_State"));
			String progressstate = c.getString(c
					.getColumnIndex("PGN_ProgressState"));
			String userid = c.getString(c.getColumnIndex("PGN_UserID"));
			String adduserid = c.getString(c.getColumnIndex("PGN_AddUserID"));
			String adminuser = c
					.getString(c.getColumnIndex("PGN_AdminUserID"));

			PublicGroupNotificationModel publicGroupNotificationModel = new PublicGroupNotificationModel();
			publicGroupNotificationModel.setPKID(pkid);
			publicGroupNotificationModel.setGroupID(groupid);
			publicGroupNotificationModel.setMsgID(msgid);
			publicGroupNotificationModel.setGroupName(groupname);
			publicGroupNotificationModel.setDateTime(dateTime);
			publicGroupNotificationModel.setProgressType(progresstype);
			publicGroupNotificationModel.setState(state);
			publicGroupNotificationModel.setProgressState(progressstate);
			publicGroupNotificationModel.setUserID(userid);
			publicGroupNotificationModel.setAddUserID(adduserid);
			publicGroupNotificationModel.setAdminUserID(adminuser);
			publicGroupNotificationModelList.add(publicGroupNotificationModel);
		}
		c.close();
		db.close();
		return publicGroupNotificationModelList;
	}

	/**
	 * 9、获取所有未处理的公共组通知列表（Sync）
	 * 
	 * @return
	 */
	private LinkedList<PublicGroupNotificationModel> Sync_getPublicGroupNotificationsWithPGNState0() {
		LinkedList<PublicGroupNotificationModel> publicGroupNotificationModelList = new LinkedList<PublicGroupNotificationModel>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = lzimdbHelper.getWritableDatabase();
			// Pending rows are those whose PGN_State is '0' and whose type is neither 'join' nor
			// 'adduser'. A row with a NULL PGN_Progresstype is also left out, because <> against
			// NULL is not true in SQL.
			String sql = "Select PGN_ID,PGN_GroupID,PGN_MsgID,PGN_GroupName,PGN_DateTime,PGN_Progresstype,PGN_State,PGN_ProgressState,PGN_UserID,PGN_AddUserID,PGN_AdminUserID From PublicGroup_Notification where PGN_State='0' and PGN_Progresstype<>'join' and PGN_Progresstype<>'adduser' order by PGN_DateTime desc ";
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				String pkid = c.getString(c.getColumnIndex("PGN_ID"));
				String groupid = c.getString(c.getColumnIndex("PGN_GroupID"));
				String msgid = c.getString(c.getColumnIndex("PGN_MsgID"));
				String groupname = c.getString(c
						.getColumnIndex("PGN_GroupName"));
				Date dateTime = LZDateUtil.str2Date(c.getString(c
						.getColumnIndex("PGN_DateTime")));
				String progresstype = c.getString(c
						.getColumnIndex("PGN_Progresstype"));
				String state = c.getString(c.getColumnIndex("PGN_State"));
				String progressstate = c.getString(c
						.getColumnIndex("PGN_ProgressState"));
				String userid = c.getString(c.getColumnIndex("PGN_UserID"));
				String adduserid = c.getString(c
						.getColumnIndex("PGN_AddUserID"));
				String adminuser = c.getString(c
						.getColumnIndex("PGN_AdminUserID"));

				PublicGroupNotificationModel publicGroupNotificationModel = new PublicGroupNotificationModel();
				publicGroupNotificationModel.setPKID(pkid);
				publicGroupNotificationModel.setGroupID(groupid);
				publicGroupNotificationModel.setMsgID(msgid);
				publicGroupNotificationModel.setGroupName(groupname);
				publicGroupNotificationModel.setDateTime(dateTime);
				publicGroupNotificationModel.setProgressType(progresstype);
				publicGroupNotificationModel.setState(state);
				publicGroupNotificationModel.setProgressState(progressstate);
				publicGroupNotificationModel.setUserID(userid);
				publicGroupNotificationModel.setAddUserID(adduserid);
				publicGroupNotificationModel.setAdminUserID(adminuser);
				publicGroupNotificationModelList
						.add(publicGroupNotificationModel);
			}

		} catch (Exception e) {
			// A failure is only logged. The caller gets the rows read before it, possibly an empty
			// list, instead of an exception.
			L.d(TAG, "获取未处理群通知列表发生异常: " + e.getMessage());
		} finally {
			// Both handles may still be null if getWritableDatabase or rawQuery threw, hence the
			// checks.
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return publicGroupNotificationModelList;
	}

	/**
	 * 10、根据pkid获取公共组通知信息（Sync）
	 * 
	 * @param pkid
	 * @return
	 */
	private PublicGroupNotificationModel Sync_getPublicGroupNotificationWithPkid(
			String pkid) {
		// Stays null when no row has this PGN_ID, so a miss returns null to the caller.
		PublicGroupNotificationModel publicGroupNotificationModel = null;
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		String sql = "Select PGN_ID,PGN_GroupID,PGN_MsgID,PGN_GroupName,PGN_DateTime,PGN_Progresstype,PGN_State,PGN_ProgressState,PGN_UserID,PGN_AddUserID,PGN_AdminUserID From PublicGroup_Notification where PGN_ID=? ";
		Cursor c = db.rawQuery(sql, new String[] { pkid });
		// Only the first matching row is read. If several rows share the ID, the query has no
		// ORDER BY, so which row comes first is not fixed.
		if (c.moveToFirst()) {
			String pkID = c.getString(c.getColumnIndex("PGN_ID"));
			String groupid = c.getString(c.getColumnIndex("PGN_GroupID"));
			String msgid = c.getString(c.getColumnIndex("PGN_MsgID"));
			String groupname = c.getString(c.getColumnIndex("PGN_GroupName"));
			Date dateTime = LZDateUtil.str2Date(c.getString(c
					.getColumnIndex("PGN_DateTime")));
			String progresstype = c.getString(c
					.getColumnIndex("PGN_Progresstype"));
			String state = c.getString(c.getColumnIndex("PGN_State"));
			String progressstate = c.getString(c
					.getColumnIndex("PGN_ProgressState"));
			String userid = c.getString(c.getColumnIndex("PGN_UserID"));
			String adduserid = c.getString(c.getColumnIndex("PGN_AddUserID"));
			String adminuser = c
					.getString(c.getColumnIndex("PGN_AdminUserID"));

			publicGroupNotificationModel = new PublicGroupNotificationModel();
			publicGroupNotificationModel.setPKID(pkID);
			publicGroupNotificationModel.setGroupID(groupid);
			publicGroupNotificationModel.setMsgID(msgid);
			publicGroupNotificationModel.setGroupName(groupname);
			publicGroupNotificationModel.setDateTime(dateTime);
			publicGroupNotificationModel.setProgressType(progresstype);
			publicGroupNotificationModel.setState(state);
			publicGroupNotificationModel.setProgressState(progressstate);
			publicGroupNotificationModel.setUserID(userid);
			publicGroupNotificationModel.setAddUserID(adduserid);
			publicGroupNotificationModel.setAdminUserID(adminuser);
		}
		c.close();
		db.close();
		return publicGroupNotificationModel;
	}

	/**
	 * 11、根据msgid获取公共组用于显示的消息类（Sync）
	 * 
	 * @param msgid
	 * @return
	 */
	private PublicGroupNotificationModel Sync_getPublicGroupNotificationWithMsgID(
			String msgid) {
		PublicGroupNotificationModel publicGroupNotificationModel = null;
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		String sql = "Select PGN_ID,PGN_GroupID,PGN_MsgID,PGN_GroupName,PGN_DateTime,PGN_Progresstype,PGN_State,PGN_ProgressState,PGN_UserID,PGN_AddUserID,PGN_AdminUserID From PublicGroup_Notification where PGN_MsgID=? ";
		Cursor c = db.rawQuery(sql, new String[] { msgid });
		// Same rule keyed by message ID: null when nothing matches, otherwise only the first
		// returned row.
		if (c.moveToFirst()) {
			String pkID = c.getString(c.getColumnIndex("PGN_ID"));
			String groupid = c.getString(c.getColumnIndex("PGN_GroupID"));
			String msgID = c.getString(c.getColumnIndex("PGN_MsgID"));
			String groupname = c.getString(c.getColumnIndex("PGN_GroupName"));
			Date dateTime = LZDateUtil.str2Date(c.getString(c
					.getColumnIndex("PGN_DateTime")));
			String progresstype = c.getString(c
					.getColumnIndex("PGN_Progresstype"));
			String state = c.getString(c.getColumnIndex("PGN_State"));
			String progressstate = c.getString(c
					.getColumnIndex("PGN_ProgressState"));
			String userid = c.getString(c.getColumnIndex("PGN_UserID"));
			String adduserid = c.getString(c.getColumnIndex("PGN_AddUserID"));
			String adminuser = c
					.getString(c.getColumnIndex("PGN_AdminUserID"));

			publicGroupNotificationModel = new PublicGroupNotificationModel();
			publicGroupNotificationModel.setPKID(pkID);
			publicGroupNotificationModel.setGroupID(groupid);
			publicGroupNotificationModel.setMsgID(msgID);
			publicGroupNotificationModel.setGroupName(groupname);
			publicGroupNotificationModel.setDateTime(dateTime);
			publicGroupNotificationModel.setProgressType(progresstype);
			publicGroupNotificationModel.setState(state);
			publicGroupNotificationModel.setProgressState(progressstate);
			publicGroupNotificationModel.setUserID(userid);
			publicGroupNotificationModel.setAddUserID(adduserid);
			publicGroupNotificationModel.setAdminUserID(adminuser);
		}
		c.close();
		db.close();
		return publicGroupNotificationModel;
	}

	/**
	 * 12、检测是否有待处理的公共组通知（Sync）
	 * 
	 * @return
	 */
	private boolean Sync_checkIsExistsNoOperateNotification() {
		boolean isExistsNoOperateNotification = false;
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Counts every row whose PGN_State is '0', including the 'join' and 'adduser' types that
		// getPublicGroupNotificationsWithPGNState0 leaves out. This can therefore return true
		// while that list is empty.
		String sql = "SELECT COUNT(*)  as CNT FROM PublicGroup_Notification where PGN_State='0' ";
		Cursor c = db.rawQuery(sql, null);
		int table_count = 0;
		if (c.moveToFirst()) {
			table_count = c.getInt(c.getColumnIndex("CNT"));
		}
		c.close();
		// Any count above zero means at least one notification is still pending.
		if (table_count > 0) {
			isExistsNoOperateNotification = true;
		}
		db.close();
		return isExistsNoOperateNotification;
	}
}
