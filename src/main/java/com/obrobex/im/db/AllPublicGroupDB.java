/*
 * Keeps a local SQLite copy of the public group list in the AllPublicGroup table and uses the
 * isnew column to stage each refresh. addAllPublicGroupWithList appends new rows.
 * updateIsNewStatus then drops the rows of the previous refresh, marks the staged rows '0' and
 * keeps one row per groupid. The readers see only '0' rows, so a refresh stays hidden until that
 * step. Each public method hands off to a Sync_ method that opens the database, runs its SQL and
 * closes it, holding a lock on the helper from LZIMDBHelper.getInstance when
 * LZDataManager.isUserSynchronized is set.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obrobex.im.bean.AllPublicGroupModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.util.LinkedList;
import java.util.Locale;

public class AllPublicGroupDB {
	private static final String TAG = "AllPublicGroupDB";
	private LZIMDBHelper lzimdbHelper;
	private Context context;
	public AllPublicGroupDB(Context context) {
		// The helper is chosen once here. The public methods lock on it only when the flag is set,
		// so callers holding that same helper do not interleave; otherwise this object gets a
		// helper of its own.
		if (LZDataManager.isUserSynchronized) {
			this.lzimdbHelper = LZIMDBHelper.getInstance(context);
		} else {
			this.lzimdbHelper = new LZIMDBHelper(context);
		}
		this.context = context;
	}
	/**
	 * create Table for AllPublicGroup
	 */
	public void createAllPublicGroupTableIfNotExists() {
		if (LZDataManager.isUserSynchronized) {
			synchronized (this.lzimdbHelper) {
				Sync_createAllPublicGroupTableIfNotExists();
			}
		} else {
			Sync_createAllPublicGroupTableIfNotExists();
		}
	}
	
	/**
	 * 插入多条记录
	 * @param insertModels
	 */
	public boolean addAllPublicGroupWithList(
			LinkedList<AllPublicGroupModel> insertModels) {
		boolean result = true;
		int size = insertModels.size();
		if (size > LZIMDBHelper.MAX_COMPOUND_SELECT) {
			// SQLite takes at most MAX_COMPOUND_SELECT terms in one compound select, so the list goes in parts.
			LinkedList<AllPublicGroupModel> all = new LinkedList<AllPublicGroupModel>(insertModels);
			// The caller's list is emptied here, and again at the end of the single-batch path, so
			// callers cannot reuse it after the call; the copy above keeps the models for the
			// chunks.
			insertModels.clear();
			for (int start = 0; start < size; start += LZIMDBHelper.MAX_COMPOUND_SELECT) {
				// The recursive call stands before && so every chunk is written even after one
				// returns false; for example, with a limit of 500, 1,200 models go as 500, 500 and
				// 200.
				result = addAllPublicGroupWithList(new LinkedList<AllPublicGroupModel>(all.subList(start, Math.min(start + LZIMDBHelper.MAX_COMPOUND_SELECT, size)))) && result;
			}
			return result;
		}
		if (size > 0) {
			// The table declares no unique key, so OR REPLACE has nothing to replace here, and a
			// groupid sent twice gives two rows until updateIsNewStatus keeps the newer one.
			String strSql = "INSERT OR REPLACE INTO AllPublicGroup (groupid,groupname,showindex,creater,"
					+ "createtime,usercount,isnew)";
			for (int i = 0; i < size; i++) {
				AllPublicGroupModel allPublicGroupModel = insertModels.get(i);
				if (i != 0) {
					strSql += " union all";
				}
				// Values are spliced into the text as quoted literals, which is why the string
				// fields pass through escapeSqlValue; a null string is formatted as the text null.
				// Creator IDs are upper-cased with Locale.US, so the stored value does not depend
				// on the device language.
				strSql += String.format(" Select '%s','%s','%s','%s','%s','%s','%s'",
										escapeSqlValue(allPublicGroupModel.getGroupID()),
										escapeSqlValue(allPublicGroupModel.getGroupName()),
										allPublicGroupModel.getShowIndex() + "",
										escapeSqlValue(allPublicGroupModel.getCreater().toUpperCase(Locale.US)),
										LZDateUtil.date2Str(allPublicGroupModel.getCreateTime()),
										allPublicGroupModel.getUserCount() + "",
										allPublicGroupModel.getIsNew() + "");
			}
            if (insertModels != null) {
                insertModels.clear();
            }
			if (LZDataManager.isUserSynchronized) {
				synchronized (lzimdbHelper) {
					result = Sync_addAllPublicGroupWithList(strSql);
				}
			} else {
				result = Sync_addAllPublicGroupWithList(strSql);
			}
		}
		
		return result;
	}
	
	// 转义单引号，使值可以安全地放入SQL字符串字面量中
	private static String escapeSqlValue(String value) {
		// Doubling is how SQLite reads a quote inside a literal, so it''s is stored as it's.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 更新isNew状态，同时删除冗余数据
	 */
	public boolean updateIsNewStatus() {
		boolean result = false;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				result = Sync_updateIsNewStatus();
			}
		} else {
			result = Sync_updateIsNewStatus();
		}
		return result;
	}
	
	/**
	 * 删除所有isnew状态为1的冗余数据
	 * @return
	 */
	public boolean deleteIsNewStatusFor1() {
		boolean result = false;
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                // The 1 starts the attempt counter that Sync_deleteIsNewStatusFor1 uses for its
                // retries.
                result = Sync_deleteIsNewStatusFor1(1);
            }
        } else {
            result = Sync_deleteIsNewStatusFor1(1);
        }
		return result;
	}
	
	/**
	 * isNew状态为0
	 * @return
	 */
	public LinkedList<AllPublicGroupModel> getAllGroupsList(String searchCondition) {
		LinkedList<AllPublicGroupModel> allPublicGroupModelList = null;
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                allPublicGroupModelList = Sync_getAllGroupsList(searchCondition);
            }
        } else {
            allPublicGroupModelList = Sync_getAllGroupsList(searchCondition);
        }
		return allPublicGroupModelList;
	}
	
	/**
	 * 根据groupID获取对应的公共群群名
	 * @param groupid
	 * @return
	 */
	public String getPublicGroupNameWithGroupID(String groupid) {
		String groupName = "";
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                groupName = Sync_getPublicGroupNameWithGroupID(groupid);
            }
        } else {
            groupName = Sync_getPublicGroupNameWithGroupID(groupid);
        }
		return groupName;
	}
	
	/**
	 * Checks sqlite_master before creating; the CREATE also carries IF NOT EXISTS, so a second
	 * call leaves the table and its rows untouched. Every column but groupid is text, so isnew is
	 * compared as the string '0'.
	 */
	private void Sync_createAllPublicGroupTableIfNotExists() {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		String strSQL = "SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='AllPublicGroup'";

		Cursor cursor = db.rawQuery(strSQL, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(cursor.getColumnIndex("CNT"));
		}
		cursor.close();
		if (count == 0) {
			strSQL = "Create Table IF NOT EXISTS AllPublicGroup(groupid varchar(50) NOT NULL,groupname text,"
					+ "showindex text,creater   text,createtime text,usercount text,isnew text)";
			db.execSQL(strSQL);
		}
		db.close();
	}
	
	/**
	 * Runs the whole compound insert as one statement; it returns true or lets the SQLite
	 * exception propagate, never false.
	 */
	private boolean Sync_addAllPublicGroupWithList(String strSql) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		db.execSQL(strSql);
		db.close();
		return true;
	}
	
	//更新isNew状态，同时删除冗余数据
	private boolean Sync_updateIsNewStatus() {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		//首先删除所有isnew=0的冗余记录
		String strSql = "Delete From AllPublicGroup Where isnew = '0'";
		db.execSQL(strSql);
		//将所有isnew修改为0
		strSql = "update AllPublicGroup set isnew='0'";
		db.execSQL(strSql);
		//删除所有database中的重复数据(只保留最新的一条记录)
		strSql = "delete from AllPublicGroup where rowid not in ( select rowid From (select groupid,isnew "
				+ ",max(rowid) as rowid from AllPublicGroup group by  groupid,isnew) d)";
		db.execSQL(strSql);
		db.close();
		return true;
	}
	
	/**
	 * Runs the delete and, on any exception, closes the handle and calls itself with count + 1
	 * while count is at most 5; started at 1, that allows at most six attempts. It returns true
	 * even when every attempt failed.
	 */
	private boolean Sync_deleteIsNewStatusFor1(int count) {
		SQLiteDatabase db = null;
		try {
			db = lzimdbHelper.getWritableDatabase();
			String strSql = "Delete From AllPublicGroup Where isnew = '1'";
			db.execSQL(strSql);
			db.close();
		} catch (Exception e) {
			if (db != null && db.isOpen()) {
				db.close();
			}
			L.d(TAG, "删除状态为1的冗余数据出错了！");
			if (count <= 5) {
				Sync_deleteIsNewStatusFor1(count + 1);
			}
		}
		return true;
	}
	
	private LinkedList<AllPublicGroupModel> Sync_getAllGroupsList(String searchCondition) {
		LinkedList<AllPublicGroupModel> allPublicGroupModelList = new LinkedList<AllPublicGroupModel>();
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// The left join keeps every listed group. isJoin holds the PublicGroup groupid when a
		// matching row exists there and '' otherwise, and it becomes the joined flag below.
		String strSql = "Select a.groupid,a.groupname,a.showindex,a.creater,a.createtime"
				+ ",a.usercount,ifnull(b.groupid,'') as isJoin From AllPublicGroup  as a "
				+ "Left Join PublicGroup as b on a.groupid=b.groupid "
				+ "Where a.isnew='0' ";
		// The condition is appended right after the WHERE clause, so a non-empty value must be a
		// fragment that continues it, such as one starting with and; null or empty adds nothing.
		strSql += (TextUtils.isEmpty(searchCondition) ? "" : searchCondition);
		// showindex is text, so the cast makes 10 sort after 9 rather than after 1; ties are
		// ordered by name.
		strSql += " order by cast(a.showindex as int),a.groupname";
		Cursor cursor = db.rawQuery(strSql,null);
		while (cursor.moveToNext()) {
			AllPublicGroupModel allPublicGroupModel = new AllPublicGroupModel();
			allPublicGroupModel.setGroupID(cursor.getString(cursor.getColumnIndex("groupid")));
			allPublicGroupModel.setGroupName(cursor.getString(cursor.getColumnIndex("groupname")));
			allPublicGroupModel.setShowIndex(cursor.getInt(cursor.getColumnIndex("showindex")));
			allPublicGroupModel.setCreater(cursor.getString(cursor.getColumnIndex("creater")));
			allPublicGroupModel.setCreateTime(LZDateUtil.str2Date(cursor.getString(cursor.getColumnIndex("createtime"))));
			// usercount must hold an integer string; Integer.parseInt throws on null or other
			// text, and the exception leaves this method.
			allPublicGroupModel.setUserCount(Integer.parseInt(cursor.getString(cursor.getColumnIndex("usercount"))));
			if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("isJoin")))) {
				allPublicGroupModel.setIsJoin(false);
			} else {
				allPublicGroupModel.setIsJoin(true);
			}
			allPublicGroupModelList.add(allPublicGroupModel);
		}
		cursor.close();
		db.close();
		return allPublicGroupModelList;
	}
	
	private String Sync_getPublicGroupNameWithGroupID(String groupid) {
		String groupname = "";
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Only promoted rows count, so a group that is staged but not yet promoted yields "" here.
		String strSql = "Select groupname From AllPublicGroup Where isnew='0' and groupid=?";
		Cursor cursor = db.rawQuery(strSql,new String[]{groupid});
		if (cursor.moveToFirst()) {
			groupname = cursor.getString(cursor.getColumnIndex("groupname"));
		}
		cursor.close();
		db.close();
		return groupname;
	}
}
