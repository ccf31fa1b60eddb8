/*
 * Stores the chat app's public groups in the SQLite table PublicGroup and reads them back with
 * member and online counts. Each public method only picks a locking mode and delegates to a
 * private Sync_ twin that opens the database, runs its SQL and closes the database. When
 * LZDataManager.isUserSynchronized is set, all instances share one LZIMDBHelper and lock on it;
 * otherwise each instance has its own helper and nothing is locked. Rows carry an isnew flag:
 * reads return only isnew '0' rows, and updateIsNewStatus promotes the rows of a type to '0'.
 * Member data comes from the PublicGroupFriend and OnlineUser tables, partly through
 * PublicGroupFriendDB.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obrobex.im.bean.PublicGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class PublicGroupDB {

	/**
	 * Shared singleton or private per-instance helper, fixed in the constructor. Every public
	 * method locks on this object whenever the global flag is set.
	 */
	private LZIMDBHelper lzimdbHelper;
	private static final String TAG = "PublicGroupDB";
	/**
	 * Kept only to build PublicGroupFriendDB instances for member lookups.
	 */
	private Context context;

	public PublicGroupDB(Context context) {
		// The flag is read here and again in each call. If it changes in between, a private helper
		// may still be locked on, or the shared one used without a lock.
		if (LZDataManager.isUserSynchronized)
			lzimdbHelper = LZIMDBHelper.getInstance(context);
		else
			lzimdbHelper = new LZIMDBHelper(context);
		this.context = context;
	}

	// Create table operation
	public void createPublicGroupTableIfNotExists() {
		// Each public method below follows this shape: hold the helper's monitor around the Sync_
		// call so that open, work and close happen as one step for other users of the shared
		// helper.
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				Sync_createPublicGroupTableIfNotExists();
			}
		} else
			Sync_createPublicGroupTableIfNotExists();
	}

	// Add a public group
	public boolean addPublicGroupWithModel(PublicGroupModel publicGroupModel) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_addPublicGroupWithModel(publicGroupModel);
			}
		} else
			return Sync_addPublicGroupWithModel(publicGroupModel);
	}

	// Batch add grouping
	public boolean addPublicGroupWithList(LinkedList<PublicGroupModel> insertModels) {

		// A null list throws here, before any database work.
		int count = insertModels.size();
		if (count > LZIMDBHelper.MAX_COMPOUND_SELECT) {
			// SQLite takes at most MAX_COMPOUND_SELECT terms in one compound select, so the list goes in parts.
			boolean result = true;
			// Example: with a limit M and 2M+1 models, the slices are [0,M), [M,2M) and [2M,2M+1).
			// Each slice recurses into the single-statement path below.
			for (int start = 0; start < count; start += LZIMDBHelper.MAX_COMPOUND_SELECT) {
				// The recursive call comes before && so every slice is written even after an
				// earlier slice returned false. The result is true only if all slices succeeded.
				result = addPublicGroupWithList(new LinkedList<PublicGroupModel>(insertModels.subList(start, Math.min(start + LZIMDBHelper.MAX_COMPOUND_SELECT, count)))) && result;
			}
			return result;
		}
		// An empty list writes nothing and counts as success.
		if (count > 0) {
			String strSql = "INSERT OR REPLACE INTO PublicGroup (groupid,groupname,showindex,creater,createtime,type,isnew,renamestate)";
			for (int i = 0; i < count; i++) {
				PublicGroupModel publicGroupModel = insertModels.get(i);
				if (i != 0)
					strSql += " union all";
				// Builds one compound insert, for example "INSERT ... Select 'g1','A',... union
				// all Select 'g2','B',...". Every value is quoted, so numbers are stored as text,
				// the same as the column types. A null creator makes toUpperCase throw before the
				// statement runs.
				strSql += String.format(
						" Select '%s','%s','%s','%s','%s','%s','%s','%s'",
						escapeSql(publicGroupModel.getGroupID()),
						escapeSql(publicGroupModel.getGroupName()),
						publicGroupModel.getShowIndex() + "",
						escapeSql(publicGroupModel.getCreater().toUpperCase(Locale.US)),
						escapeSql(LZDateUtil.date2Str(publicGroupModel.getCreateTime())),
						escapeSql(publicGroupModel.getType()),
						publicGroupModel.getIsNew() + "",
						publicGroupModel.getRenameState() + "");
			}
			if (LZDataManager.isUserSynchronized) {
				synchronized (lzimdbHelper) {
					return Sync_addPublicGroupWithList(strSql);
				}
			} else
				return Sync_addPublicGroupWithList(strSql);
		} else
			return true;
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		if (value == null)
			return null;
		// Example: O'Brien becomes O''Brien, which SQLite reads back as O'Brien inside '...'.
		return value.replace("'", "''");
	}

	// Update group status
	public boolean updateIsNewStatus(final String type) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_updateIsNewStatus(type);
			}
		} else
			return Sync_updateIsNewStatus(type);
	}

	// Delete redundant group data
	public boolean deleteIsNewStatusFor1(final String type) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_deleteIsNewStatusFor1(type, 1);
			}
		} else
			return Sync_deleteIsNewStatusFor1(type, 1);
	}

	// Update group name
	public boolean updatePublicGroupName(String groupID, String groupName) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_updatePublicGroupName(groupID, groupName);
			}
		} else
			return Sync_updatePublicGroupName(groupID, groupName);
	}

	// Update modify group state
	public boolean updateRenameState(String groupID, String renameState) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_updateRenameState(groupID, renameState);
			}
		} else
			return Sync_updateRenameState(groupID, renameState);
	}

	// Delete a group and its members by group ID
	public boolean deletePublicGroupModel1(final String groupID) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_deletePublicGroupModel1(groupID);
			}
		} else
			return Sync_deletePublicGroupModel1(groupID);
	}

	// Delete the other users of the group, given its creator
	public boolean deletePublicGroupUser(final String groupID) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_deletePublicGroupUser(groupID);
			}
		} else
			return Sync_deletePublicGroupUser(groupID);
	}

	// Delete data
	public boolean deletePublicGroupWithType(final String type) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_deletePublicGroupWithType(type);
			}
		} else
			return Sync_deletePublicGroupWithType(type);
	}

	// Query groups by type, with an extra SQL condition appended
	public LinkedList<PublicGroupModel> getPublicGroupsByType(final String type,
			final String searchCondition) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_getPublicGroupsByType(type, searchCondition);
			}
		} else
			return Sync_getPublicGroupsByType(type, searchCondition);
	}

	// According to the group id to query the specific information
	public PublicGroupModel getPublicGroupModel(String groupID) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_getPublicGroupModel(groupID);
			}
		} else
			return Sync_getPublicGroupModel(groupID);
	}

	// According to the group id from the SQLite query group name
	public String getPublicGroupNameWithDialogID(String dialogID) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_getPublicGroupNameWithDialogID(dialogID);
			}
		} else
			return Sync_getPublicGroupNameWithDialogID(dialogID);
	}

	// Query the number of groups of a type
	public int getPublicGroupCountWithLogin(int isNew, String type) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_getPublicGroupCountWithLogin(isNew, type);
			}
		} else
			return Sync_getPublicGroupCountWithLogin(isNew, type);
	}

	/**
	 * Creates the PublicGroup table if it does not exist.
	 */
	private void Sync_createPublicGroupTableIfNotExists() {

		// The write handle is needed because the table may be created. It is closed at the end
		// like every other Sync_ method.
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();

		// Checks sqlite_master for an existing PublicGroup table. The create below runs only when
		// the count is 0.
		Cursor cursor = db
				.rawQuery(
						"SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='PublicGroup'",
						null);

		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(cursor.getColumnIndex("CNT"));
		}
		cursor.close();

		if (count == 0) {
			// All columns are text, including showindex and isnew. Queries therefore compare isnew
			// with '0' or '1' and cast showindex for ordering. renamestate defaults to 0, so rows
			// inserted without it still parse as an integer when read.
			db.execSQL("Create Table IF NOT EXISTS PublicGroup("
					+ "groupid   text NOT NULL,"
					+ "groupname text," + "showindex text," + "creater   text,"
					+ "createtime text," + "type       text,"
					+ "isnew      text," + "renamestate text default 0"
					+ ")");
		}
		db.close();
	}

	/**
	 * Adds a public group; a row with the same key is replaced.
	 * 
	 * @param publicGroupModel
	 *            publicGroupModel
	 */
	private boolean Sync_addPublicGroupWithModel(
			PublicGroupModel publicGroupModel) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Unlike the batch path, values are bound as parameters, so no quoting is needed here.
		String strSql = "INSERT OR REPLACE INTO "
				+ "PublicGroup (groupid,groupname,showindex,creater,createtime,type,isnew,renamestate) "
				+ "VALUES (?,?,?,?,?,?,?,?)";
		// The creator is upper-cased with Locale.US so the result does not depend on the device
		// locale's casing rules. createTime is stored through LZDateUtil.date2Str and read back
		// with str2Date.
		db.execSQL(strSql, new String[] { publicGroupModel.getGroupID(),
				publicGroupModel.getGroupName(),
				publicGroupModel.getShowIndex() + "",
				publicGroupModel.getCreater().toUpperCase(Locale.US),
				LZDateUtil.date2Str(publicGroupModel.getCreateTime()),
				publicGroupModel.getType(), publicGroupModel.getIsNew() + "",
				publicGroupModel.getRenameState() + "" });
		db.close();
		return true;
	}

	// Batch add grouping
	private boolean Sync_addPublicGroupWithList(String strSql) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		db.execSQL(strSql);
		db.close();
		return true;
	}

	// Update group status
	private boolean Sync_updateIsNewStatus(final String type) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Step one drops the current visible rows of this type, so the rows that replace them can
		// take over in step two.
		db.execSQL("Delete From PublicGroup Where isnew = '0' and type=?",
				new String[] { type });
		// Step two makes every remaining row of the type visible to the isnew='0' queries.
		db.execSQL("update PublicGroup set isnew='0' where type=?",
				new String[] { type });
		// Step three keeps only the highest rowid for each (groupid, isnew) pair. After step two
		// every row of the type has isnew '0', so each group keeps only its most recently inserted
		// row. Rows of other types are left alone because of the type filter.
		db.execSQL(
				"delete from PublicGroup where type=? and rowid not in ( select rowid From (select groupid,isnew ,max(rowid) as rowid from PublicGroup group by  groupid,isnew) d)",
				new String[] { type });
		db.close();
		return true;
	}

	// Delete redundant group data
	private boolean Sync_deleteIsNewStatusFor1(final String type, int count) {
		// Delete rows whose isnew is 1, retrying on failure
		SQLiteDatabase db = null;
		try {
			db = lzimdbHelper.getWritableDatabase();
			// Removes the pending isnew '1' rows of a type. The public caller starts the attempt
			// counter at 1.
			db.execSQL("Delete From PublicGroup Where isnew = '1' and type=?",
					new String[] { type });
			db.close();
		} catch (Exception e) {
			if (db != null && db.isOpen())
				db.close();
			L.d(TAG, "删除状态为1的冗余数据出错了！");
			// Attempts 1 to 5 each retry after a failure, so there are at most six tries in all. A
			// sixth failure returns false without rethrowing.
			if (count <= 5)
				return Sync_deleteIsNewStatusFor1(type, count + 1);
			return false;
		}
		return true;
	}

	// Update group name
	private boolean Sync_updatePublicGroupName(String groupID, String groupName) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		db.execSQL("update PublicGroup set groupname=? where groupid = ?",
				new String[] { groupName, groupID });
		db.close();
		return true;
	}

	// Update modify group state
	private boolean Sync_updateRenameState(String groupID, String renameState) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		db.execSQL("update PublicGroup set renamestate=? where groupid = ?",
				new String[] { renameState, groupID });
		db.close();
		return true;
	}

	// Delete a group and its members by group ID
	private boolean Sync_deletePublicGroupModel1(final String groupID) {
		boolean resultFlag = false;
		SQLiteDatabase db = null;
		// Delete the group information in the local database
		try {
			db = lzimdbHelper.getWritableDatabase();
			// Members are removed before the group row. An exception after the first delete leaves
			// the group row in place and returns false.
			db.execSQL("Delete FROM PublicGroupFriend Where groupid=?",
					new String[] { groupID });
			db.execSQL("Delete FROM PublicGroup Where groupid=?",
					new String[] { groupID });
			resultFlag = true;
		} catch (Exception e) {
			L.d(TAG,
					"根据groupID删除群组或讨论组发生异常: " + e.getMessage());
		} finally {
			// The database is closed on both success and failure, and the flag shows which one
			// happened.
			if (db != null)
				db.close();
		}
		return resultFlag;
	}

	// Delete the other users of the group, given its creator
	private boolean Sync_deletePublicGroupUser(final String groupID) {
		boolean result = false;
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Reads the stored, upper-cased creator of the group. If the group is absent, nothing is
		// deleted and the result is false.
		Cursor cursor = db.rawQuery(
				"SELECT creater FROM PublicGroup Where groupid=?",
				new String[] { groupID });
		if (cursor.moveToFirst()) {
			String createrUserID = cursor.getString(cursor
					.getColumnIndex("creater"));
			PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
					context);
			// Passes the group ID and its creator to PublicGroupFriendDB and returns that call's
			// result unchanged.
			result = publicGroupFriendDB.deleteOtherUserInGroup(groupID,
					createrUserID);
		}
		cursor.close();
		db.close();
		return result;
	}

	// Delete data
	private boolean Sync_deletePublicGroupWithType(final String type) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Removes all rows of the type, whatever their isnew value.
		db.execSQL("delete from PublicGroup where type=?",
				new String[] { type });
		db.close();
		return true;
	}

	// Query groups by type, with an extra SQL condition appended
	private LinkedList<PublicGroupModel> Sync_getPublicGroupsByType(
			final String type, String searchCondition) {

		LinkedList<PublicGroupModel> publicGroupList = new LinkedList<PublicGroupModel>();
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// A null or empty condition is made empty so that "null" is never concatenated into the
		// SQL.
		if (TextUtils.isEmpty(searchCondition))
			searchCondition = "";
		// searchCondition is pasted as raw SQL right after "type=? ". It must therefore begin with
		// a connector such as " and groupname like ...". Ordering is by numeric showindex, then by
		// name.
		String strSql = "Select groupid,groupname,showindex,creater,createtime,renamestate From PublicGroup Where "
				+ "isnew='0' and type=? " + searchCondition
				+ " order by cast(showindex as int),groupname";
		Cursor cursor = db.rawQuery(strSql, new String[] { type });
		while (cursor.moveToNext()) {

			String groupID = cursor.getString(cursor.getColumnIndex("groupid"));
			String groupName = cursor.getString(cursor
					.getColumnIndex("groupname"));
			int showIndex = cursor.getInt(cursor.getColumnIndex("showindex"));
			String creater = cursor.getString(cursor.getColumnIndex("creater"));
			Date createTime = LZDateUtil
					.str2Date(cursor.getString(cursor
							.getColumnIndex("createtime")));
			String renameState = cursor.getString(cursor
					.getColumnIndex("renamestate"));
			// The current user is looked up once per row and always counts as online, provided
			// they are a member.
			String userID = LZImApplication.getInstance().getSpUtil()
					.getCurrentUserID();

			// Number of people online
			int onlineCount = 0;
			// Counts distinct members of this group who are either in OnlineUser with isnew '0'
			// and show other than 'xa', or are the current user. Example: members a, b, me, with
			// only a online, gives 2.
			Cursor OnlineCursor = db
					.rawQuery(
							"Select count(distinct userid) as count from PublicGroupFriend  where isnew='0' "
									+ "and groupid=? and (Userid in (Select userid From OnlineUser where isnew='0' "
									+ "and show<>'xa') or userid=?)",
							new String[] { groupID, userID });
			if (OnlineCursor.moveToFirst()) {
				onlineCount = OnlineCursor.getInt(OnlineCursor
						.getColumnIndex("count"));
			}
			OnlineCursor.close();

			// Total number of group
			int allUserCount = 0;
			// The total is the distinct member userids with isnew '0', so a user listed twice
			// counts once.
			Cursor AllUserCursor = db
					.rawQuery(
							"Select Count(0) as count From ( Select distinct userid From PublicGroupFriend Where isnew='0' "
									+ "and groupid=? ) t",
							new String[] { groupID });
			if (AllUserCursor.moveToFirst()) {
				allUserCount = AllUserCursor.getInt(AllUserCursor
						.getColumnIndex("count"));
			}

			AllUserCursor.close();

			PublicGroupModel publicGroupModel = new PublicGroupModel();
			publicGroupModel.setGroupID(groupID);
			publicGroupModel.setGroupName(groupName);
			publicGroupModel.setShowIndex(showIndex);
			publicGroupModel.setCreater(creater);
			publicGroupModel.setCreateTime(createTime);
			// Integer.valueOf needs renamestate to hold a number string. The column default of 0
			// covers rows inserted without it.
			publicGroupModel.setRenameState(Integer.valueOf(renameState));
			publicGroupModel.setAlluserCount(allUserCount);
			publicGroupModel.setOnlinesCount(onlineCount);
			publicGroupList.add(publicGroupModel);
		}
		cursor.close();
		db.close();

		return publicGroupList;
	}

	// According to the group id to query the specific information
	private PublicGroupModel Sync_getPublicGroupModel(String groupID) {
		LinkedList<UserModel> userList;
		// Created before the query, so the member list can be loaded while this method's database
		// handle is still open.
		PublicGroupFriendDB publicGroupFriendDB = new PublicGroupFriendDB(
				context);
		PublicGroupModel publicGroupModel = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = lzimdbHelper.getWritableDatabase();
			cursor = db
					.rawQuery(
							"Select groupid,groupname,showindex,creater,createtime,renamestate "
									+ "From PublicGroup Where isnew='0' and groupid=?",
							new String[] { groupID });
			// Only the first row is used
			if (cursor.moveToFirst()) {
				String groupName = cursor.getString(cursor
						.getColumnIndex("groupname"));
				int showIndex = cursor.getInt(cursor
						.getColumnIndex("showindex"));
				// Creator
				String creater = cursor.getString(cursor
						.getColumnIndex("creater"));
				// Create time
				Date createTime = LZDateUtil.str2Date(cursor.getString(cursor
						.getColumnIndex("createtime")));
				// Rename state
				String renameState = cursor.getString(cursor
						.getColumnIndex("renamestate"));

				// User list
				userList = publicGroupFriendDB.getGroupUsersList(groupID, null);
				String userID = LZImApplication.getInstance().getSpUtil()
						.getCurrentUserID();

				// Number of people online
				int onlineCount = 0;
				db = lzimdbHelper.getWritableDatabase();
				Cursor OnlineCursor = db
						.rawQuery(
								"Select count(distinct userid) as count from PublicGroupFriend  where "
										+ "isnew='0' and groupid=? and (Userid in (Select userid From OnlineUser where "
										+ "isnew='0' and show<>'xa') or userid=?)",
								new String[] { groupID, userID });
				if (OnlineCursor.moveToFirst()) {
					onlineCount = OnlineCursor.getInt(OnlineCursor
							.getColumnIndex("count"));
				}

				publicGroupModel = new PublicGroupModel();
				publicGroupModel.setGroupID(groupID);
				publicGroupModel.setGroupName(groupName);
				publicGroupModel.setShowIndex(showIndex);
				publicGroupModel.setCreater(creater);
				publicGroupModel.setCreateTime(createTime);
				publicGroupModel.setRenameState(Integer.valueOf(renameState));
				// The total here is the size of the member list from PublicGroupFriendDB, not a
				// distinct-userid count as in getPublicGroupsByType.
				publicGroupModel.setAlluserCount(userList.size());
				publicGroupModel.setOnlinesCount(onlineCount);
				publicGroupModel.setUserList(userList);

				OnlineCursor.close();
			}
		} catch (Exception e) {
			// Any exception is only logged. The caller gets null, or a model that was already
			// built.
			L.d(TAG, "查询群组信息发生异常: " + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return publicGroupModel;
	}

	// According to the group id from the SQLite query group name
	private String Sync_getPublicGroupNameWithDialogID(String dialogID) {
		String result = null;
		String[] args = new String[] { dialogID };
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// A dialog ID is looked up directly as a groupid. Only the read handle is needed.
			db = lzimdbHelper.getReadableDatabase();
			cursor = db.rawQuery(
					"Select groupname From PublicGroup Where isnew='0' and groupid=?", args);
			if (cursor.moveToFirst()) {
				String publicGroupName = cursor.getString(cursor.getColumnIndex("groupname"));
				result = publicGroupName;
			}
		} catch (Exception e) {
			L.d(TAG, "根据dialogID从数据库中查询群组名称时发生异常: "
					+ e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		// Null means no visible group matched or the query failed.
		return result;
	}

	// According to the different types of queries, the number of group
	private int Sync_getPublicGroupCountWithLogin(int isNew, String type) {
		int count = 0;
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		Cursor cursor = null;
		// isNew selects which of the two flag values is counted for the type. Example: isNew 1
		// with type T counts T's pending rows.
		switch (isNew) {
		case 0:
			cursor = db.rawQuery(
					"SELECT COUNT(*)  as CNT FROM PublicGroup where isnew='0' and type=?",
					new String[] { type });
			break;
		case 1:
			cursor = db.rawQuery(
					"SELECT COUNT(*)  as CNT FROM PublicGroup where isnew='1' and type=?",
					new String[] { type });
			break;

		default:
			break;
		}

		// only one data
		if (cursor.moveToFirst()) {
			// COUNT(*) always returns one row, so the first row holds the result, including 0.
			count = cursor.getInt(cursor.getColumnIndex("CNT"));
		}
		cursor.close();
		db.close();

		return count;
	}
}
