/*
 * Keeps the UserGroupMap table of group and user pairs, each with an isnew flag, in a SQLite
 * database reached through LZIMDBHelper. Each public method reads
 * LZDataManager.isUserSynchronized. When it is set, the method holds the monitor of the shared
 * helper around the matching Sync_ method; otherwise it calls that method with no lock. Every
 * Sync_ method opens the writable database and closes it before returning, so no connection is
 * kept between calls. User IDs are upper-cased with Locale.US on both insert and delete, so the
 * same ID in any case reaches the same rows.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrobex.im.bean.UserGroupMapModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.util.L;

import java.util.LinkedList;
import java.util.Locale;

public class UserGroupMapDB {
	private static final String TAG = "UserGroupMapDB";

	private Context	context;
	private LZIMDBHelper lzimdbHelper;
	
	/**
	 * The helper is chosen once here. Flipping isUserSynchronized later does not change which
	 * helper an instance holds, but each method reads the flag again on every call to decide
	 * whether to lock.
	 */
	public UserGroupMapDB(Context context){
		if (LZDataManager.isUserSynchronized) {
			lzimdbHelper = LZIMDBHelper.getInstance(context);
		}else {
			lzimdbHelper = new LZIMDBHelper(context);
		}
		this.context = context;
	}
	
	/** 创建表 */
	public void createUserGroupMapTableIfNotExists() {
		if (LZDataManager.isUserSynchronized) {
			synchronized(lzimdbHelper) {
				Sync_createUserGroupMapTableIfNotExists();
			}
		}else {
			Sync_createUserGroupMapTableIfNotExists();
		}
	}
	
	/***
	 * 批量添加或更新用户分组映射表
	 * @param insertModels
	 */
	public boolean addUserGroupMapWithList(LinkedList<UserGroupMapModel> insertModels) {
		// Rows are packed 400 at a time into one INSERT OR REPLACE ... SELECT ... union all
		// statement, and a batch runs as soon as its 400th row is added. For 950 rows, batches of
		// 400 and 400 run inside the loop and the last 150 run after it. Only the result of that
		// last partial batch reaches the caller.
		boolean boolarray = true;
		String strSql = "INSERT OR REPLACE INTO UserGroupMap (groupid,userid,isnew)";
		int size = insertModels.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				UserGroupMapModel userGroupMapModel = insertModels.get(i);
				// The first row of each batch (i = 0, 400, 800, ...) gets no leading "union all",
				// since it follows the INSERT prefix directly.
				if (i % 400 != 0) {
					strSql += " union all";
				}
				// Values are written as quoted SQL literals with each single quote doubled, so a
				// user ID of o'neil is stored as 'O''NEIL'.
				strSql += String.format(" Select '%s','%s','%s'", String.valueOf(userGroupMapModel.getGroupID()).replace("'", "''"), userGroupMapModel.getUserID().toUpperCase(Locale.US).replace("'", "''"), userGroupMapModel.getIsNew() + "");
				if ((i + 1) % 400 == 0) {
					if (LZDataManager.isUserSynchronized) {
						synchronized(lzimdbHelper) {
							Sync_addUserGroupMapWithList(strSql);
						}
					}else {
						Sync_addUserGroupMapWithList(strSql);
					}
					// Resetting to the bare prefix starts the next batch.
					strSql = "INSERT OR REPLACE INTO UserGroupMap (groupid,userid,isnew)";
				}
			}
			// With a size that is a multiple of 400, every batch already ran and strSql holds only
			// the prefix, which is not a complete statement, so the method returns true here.
			if (size % 400 == 0) {
				return boolarray;
			}
			if (LZDataManager.isUserSynchronized) {
				synchronized(lzimdbHelper) {
					boolarray = Sync_addUserGroupMapWithList(strSql);
				}
			}else {
				boolarray = Sync_addUserGroupMapWithList(strSql);
			}
		}
		return boolarray;
	}
	
	/**
	 * 变更数据表中所有数据的状态为0
	 */
	public boolean updateIsNewStatus() {
		boolean boolarray = false;
		if (LZDataManager.isUserSynchronized) {
			synchronized(lzimdbHelper) {
				boolarray = Sync_updateIsNewStatus();
			}
		}else {
			boolarray = Sync_updateIsNewStatus();
		}
		return boolarray;
	}
	
	/**
	 * 删除更新之前存在，更新之后不存在的脏数据
	 */
	public boolean deleteIsNewStatusFor1() {
		boolean boolarray = false;
		if (LZDataManager.isUserSynchronized) {
			synchronized(lzimdbHelper) {
				boolarray = Sync_deleteIsNewStatusFor1(1);
			}
		}else {
			boolarray = Sync_deleteIsNewStatusFor1(1);
		}
		return boolarray;
	}
	
	/***
	 * 批量删除用户分组映射
	 * @param insertModels
	 */
	public boolean deleteUserGroupMapWithList(LinkedList<UserGroupMapModel> insertModels) {
		boolean boolarray = false;
		if (LZDataManager.isUserSynchronized) {
			synchronized(lzimdbHelper) {
				boolarray = Sync_deleteUserGroupMapWithList(insertModels);
			}
		}else {
			boolarray = Sync_deleteUserGroupMapWithList(insertModels);
		}
		return boolarray;
	}
	
	/***
	 * 删除用户分组的userid
	 * @param groupid
	 */
	public boolean clearUserGroupMapAllUserWithGroupID(String groupid) {
		boolean boolarray = false;
		if (LZDataManager.isUserSynchronized) {
			synchronized(lzimdbHelper) {
				boolarray = Sync_clearUserGroupMapAllUserWithGroupID(groupid);
			}
		}else {
			boolarray = Sync_clearUserGroupMapAllUserWithGroupID(groupid);
		}
		return boolarray;
	}
	/** 创建表 **/
	private void Sync_createUserGroupMapTableIfNotExists() {
		String createTableSql = "Create Table IF NOT EXISTS UserGroupMap(" +
								"groupid varchar(50) NOT NULL," +
								"userid varchar(50) NOT NULL," +
								"isnew text)";
		// The table is created only when sqlite_master counts no table of that name. As created
		// here it has no unique constraint, so INSERT OR REPLACE never replaces and repeated pairs
		// stay until Sync_updateIsNewStatus collapses them.
		SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
		String strSql = "SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='UserGroupMap'";
		Cursor mCursor = database.rawQuery(strSql, null);
		int CNT = 0;
		if (mCursor.moveToFirst()) {
			int index0 = mCursor.getColumnIndex("CNT");
			CNT = mCursor.getInt(index0);
		}
		mCursor.close();
		if (CNT == 0) {
			database.execSQL(createTableSql);
		}
		database.close();
	}
	
	/***
	 * 批量添加或更新用户分组映射表
	 * @param strSql
	 */
	private boolean Sync_addUserGroupMapWithList(String strSql) {
		// finally closes the database even when execSQL throws; the exception still reaches the
		// caller, so true means the statement ran.
		SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
		try {
			database.execSQL(strSql);
		} finally {
			database.close();
		}
		return true;
	}
	
	private boolean Sync_updateIsNewStatus() {
		// Three steps run in order: rows already flagged '0' are removed, every remaining row is
		// set to '0', and duplicates are collapsed. Because the update leaves isnew the same
		// everywhere, the grouping keeps one row per groupid and userid, the one with the highest
		// rowid; two (g1, U1) rows with rowids 3 and 7 leave only rowid 7.
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		db.execSQL("Delete From UserGroupMap Where isnew = '0'");
		db.execSQL("update UserGroupMap set isnew='0'");
		//去除重复的数据 rowid最大的为最新数据
		String sql = "delete from UserGroupMap where rowid not in ( select rowid From (select groupid,userid,isnew ,max(rowid) as rowid from UserGroupMap group by  groupid,userid,isnew) d)";
		db.execSQL(sql);
		db.close();
		return true;
	}
	
	/**
	 * On an exception the database is closed if still open and the method calls itself with count
	 * + 1 while count is at most 5. Starting from 1 this allows six attempts in all, and true is
	 * returned whether or not any of them worked.
	 */
	private boolean Sync_deleteIsNewStatusFor1(int count) {
		
		SQLiteDatabase db = null;
		try {
			db = lzimdbHelper.getWritableDatabase();
			db.execSQL("Delete From UserGroupMap Where isnew = '1'");
			db.close();
		} catch (Exception e) {
			if (db != null && db.isOpen()) {
				db.close();
			}
			L.d(TAG, "删除状态为1的冗余数据出错了！");
			if (count <= 5)
				Sync_deleteIsNewStatusFor1(count + 1);
		}
		return true;
	}
	
	/***
	 * 批量删除用户分组映射
	 * @param insertModels
	 */
	private boolean Sync_deleteUserGroupMapWithList(LinkedList<UserGroupMapModel> insertModels) {
		// Each pair is deleted by its own bound statement on one open connection; an empty list
		// just opens and closes the database.
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		String deleteSql = "Delete FROM UserGroupMap Where groupid=? and userid=?";
		for (UserGroupMapModel model : insertModels) {
			db.execSQL(deleteSql, new String[]{model.getGroupID(), model.getUserID().toUpperCase(Locale.US)});
		}
		db.close();
		return true;
	}
	
	/***
	 * 删除用户分组的userid
	 * @param groupid
	 */
	private boolean Sync_clearUserGroupMapAllUserWithGroupID(String groupid) {
		SQLiteDatabase db = null;
		try{
			db = lzimdbHelper.getWritableDatabase();
			// Only rows of the group whose isnew is '0' are removed. Any exception is logged and
			// reported as false, and finally closes the database in both cases.
			String deleteSql = "Delete FROM UserGroupMap Where groupid=? and isnew='0' ";
			db.execSQL(deleteSql, new String[]{groupid});
		}catch(Exception e){
			L.d(TAG, "清空用户分组中的成员发生异常 "+e.getMessage());
			return false;
		}
		finally{
			if(null!=db)
				db.close();
		}
		
		return true;
	}
	
}
