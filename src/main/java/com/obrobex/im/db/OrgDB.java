/*
 * Keeps a local SQLite copy of an organization tree in table Org and reads it back as flattened,
 * depth-ordered department lists with their member users, optionally with per-department total and
 * online member counts. Rows carry an isnew flag: a login sync stages new rows as isnew='1'
 * through addOrgWithList, then updateIsNewStatus merges them into the live isnew='0' set, or
 * deleteOrgWithLoginDataFailed drops them. Tree, detail and member reads see only isnew='0' rows.
 * Most public methods, and the private wrappers the Sync_ bodies reach, run their Sync_ body
 * either under a lock on the shared helper or directly, depending on
 * LZDataManager.isUserSynchronized. Each Sync_ body opens the database, runs its SQL and closes
 * it.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obrobex.im.R;
import com.obrobex.im.bean.OrgModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import org.jivesoftware.smack.packet.Presence;

public class OrgDB {

	private static final String TAG = "OrgB";
	/**
	 * Used for every query; when isUserSynchronized is set it is the process-wide instance and
	 * also the monitor all Sync_ calls lock on, otherwise each OrgDB gets its own helper and no
	 * lock is taken.
	 */
	private LZIMDBHelper lzimdbHelper;
	private Context context;
	/**
	 * Read once from a string resource; only the exact value "1" turns on the count recomputation
	 * done before tree and detail reads.
	 */
	private boolean isShowDepartmentUserCount;

	public OrgDB(Context context) {
		if (LZDataManager.isUserSynchronized) {
			this.lzimdbHelper = LZIMDBHelper.getInstance(context);
		} else {
			this.lzimdbHelper = new LZIMDBHelper(context);
		}
		
		this.context = context;
		isShowDepartmentUserCount = context.getString(R.string.org_isshowdepartmentusercount).equals("1");
	}

	/**
	 * Wrappers here and below hold the helper's monitor while the Sync_ body runs; Java monitors
	 * are reentrant, so Sync_ bodies that call other wrappers (addOrgInfo, getUsersByOrgID,
	 * updateAllOrgOnlineUserCount) re-enter the same lock without blocking.
	 */
	public void createOrgTableIfNotExists() {
		if (LZDataManager.isUserSynchronized) {
			synchronized (this.lzimdbHelper) {
				Sync_createOrgTableIfNotExists();
			}
		} else {
			Sync_createOrgTableIfNotExists();
		}
	}

	/**
	 * Applies schema steps for every version after nCurDBVersion up to and including
	 * nCurAppVersion; only step 8 does anything, adding the updatetype column that the create
	 * statement lacks but inserts and merges use. Example: DB 6 and app 9 walk 7, 8, 9 and add the
	 * column once at 8; DB 8 or higher skips it.
	 */
	public void updateOrgTable(int nCurDBVersion, int nCurAppVersion) {
		for (int nVersion = nCurDBVersion + 1; nVersion <= nCurAppVersion; nVersion++) {
			L.d(TAG, "更新版本:" + nVersion);
			switch (nVersion) {
			case 8:
				this.lzimdbHelper.AddColumnToTableIfNotExist("Org", "updatetype", "text");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes the models as INSERT OR REPLACE ... SELECT ... UNION ALL SELECT ..., running one
	 * statement per 50 rows plus one for the remainder; e.g. 120 models run three statements of
	 * 50, 50 and 20 rows. Every value is quoted and escaped, so numbers are stored as text. The
	 * caller's list is emptied afterwards; an empty list writes nothing, and both paths return
	 * true.
	 */
	public boolean addOrgWithList(ArrayList<OrgModel> insertModels) {
		int nLen = insertModels.size();
		if (nLen > 0) {
			int nCount = 0;
			String strSqlTemp = "INSERT OR REPLACE INTO org (orgid,orgname,orgpid,orgshowindex,customshowindex,isnew,updatetype)";
			StringBuffer sb = new StringBuffer();
			sb.append(strSqlTemp);
			for (int i = 0; i < nLen; i++) {
				// The first SELECT follows the INSERT header directly; each later one is joined
				// with union all.
				if (nCount > 0) {
					sb.append(" union all ");
				}
				nCount++;
				OrgModel om = insertModels.get(i);
				String strSql = String.format(
						" Select '%s','%s','%s','%s','%s','%s','%s'",
						new Object[] { escapeSql(om.orgid), escapeSql(om.orgname), escapeSql(om.orgpid),
								om.orgshowindex+"", escapeSql(om.customshowindex),
								om.isnew+"", om.updateType+"" });
				sb.append(strSql);
				// Flush when the batch reaches 50 rows or the last model has been appended.
				if ((nCount == 50) || (i == nLen - 1)) {
					if (LZDataManager.isUserSynchronized) {
						synchronized (this.lzimdbHelper) {
							Sync_addOrgWithList(sb.toString());
						}
					} else {
						Sync_addOrgWithList(sb.toString());
					}

					// A fresh statement with the same header is started only if models remain;
					// after the last flush the buffer is left as is.
					if (i != nLen - 1) {
						nCount = 0;
						sb = new StringBuffer();
						sb.append(strSqlTemp);
					}
				}
			}

			if (insertModels != null) {
				insertModels.clear();
			}
			return true;
		}
		return true;
	}

	/**
	 * Returns false if any statement throws; the exception is logged and the database is still
	 * closed.
	 */
	public Boolean updateIsNewStatus() {
		Boolean bResult;
		if (LZDataManager.isUserSynchronized) {
			synchronized (this.lzimdbHelper) {
				bResult = Sync_updateIsNewStatus();
			}
		} else {
			bResult = Sync_updateIsNewStatus();
		}
		return bResult;
	}

	/**
	 * Removes all staged isnew='1' rows; on failure it retries, up to six attempts in total, and
	 * returns true whether or not any attempt succeeded.
	 */
	public boolean deleteIsNewStatusFor1() {
		boolean bResult;
		if (LZDataManager.isUserSynchronized) {
			synchronized (this.lzimdbHelper) {
				bResult = Sync_deleteIsNewStatusFor1(1);
			}
		} else {
			bResult = Sync_deleteIsNewStatusFor1(1);
		}
		return bResult;
	}

	/**
	 * Same deletion of staged isnew='1' rows as deleteIsNewStatusFor1, but with one attempt and no
	 * exception handling.
	 */
	public boolean deleteOrgWithLoginDataFailed() {
		boolean bResult;
		if (LZDataManager.isUserSynchronized) {
			synchronized (this.lzimdbHelper) {
				bResult = Sync_deleteOrgWithLoginDataFailed();
			}
		} else {
			bResult = Sync_deleteOrgWithLoginDataFailed();
		}
		return bResult;
	}

	/**
	 * Empties the Org table entirely, live and staged rows alike.
	 */
	public boolean deleteOrgWithTest() {
		boolean bResult;
		if (LZDataManager.isUserSynchronized) {
			synchronized (this.lzimdbHelper) {
				bResult = Sync_deleteOrgWithTest();
			}
		} else {
			bResult = Sync_deleteOrgWithTest();
		}
		return bResult;
	}
	
	/**
	 * Returns every live department as a flat depth-first list, each with its depth in orgLevel;
	 * members are loaded only for departments whose id appears in orgidsList, and a null list
	 * loads none.
	 */
	public LinkedList<OrgModel> getAllOrgsInfoList(boolean isOnlineFact,
			LinkedList<String> orgidsList) {
		LinkedList<OrgModel> list;
		if (LZDataManager.isUserSynchronized) {
			synchronized (this.lzimdbHelper) {
				list = Sync_getAllOrgsInfoList(isOnlineFact,
						orgidsList);
			}
		} else {
			list = Sync_getAllOrgsInfoList(isOnlineFact,
					orgidsList);
		}
		return list;
	}

	/**
	 * Fills the given model in place from its live row and returns the same object; if no live row
	 * matches its id, the model comes back unchanged.
	 */
	public OrgModel getDetailOrgModel(OrgModel orgModel, boolean isOnlineFact) {
		OrgModel model;
		if (LZDataManager.isUserSynchronized) {
			synchronized (this.lzimdbHelper) {
				model = Sync_getDetailOrgModel(orgModel, isOnlineFact);
			}
		} else {
			model = Sync_getDetailOrgModel(orgModel, isOnlineFact);
		}
		return model;
	}

	/**
	 * Passing null for both lists means start from every leaf department; see
	 * Sync_updateAllOrgOnlineUserCount.
	 */
	private void updateAllOrgOnlineUserCount(
			LinkedList<String> orgPidsList,
			LinkedList<OrgModel> targetOrgsList) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (this.lzimdbHelper) {
				Sync_updateAllOrgOnlineUserCount(orgPidsList,
						targetOrgsList);
			}
		} else {
			Sync_updateAllOrgOnlineUserCount(orgPidsList,
					targetOrgsList);
		}
	}

	private void updateOrgOnlineUserCount(String orgID) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (this.lzimdbHelper) {
				Sync_updateOrgOnlineUserCount(orgID);
			}
		} else {
			Sync_updateOrgOnlineUserCount(orgID);
		}
	}
	
	/**
	 * orgid is the parent whose descendants are appended to orgModelList; top-level departments
	 * hang under '-'.
	 */
	private void addOrgInfo(boolean isOnlineFact, String orgid,
			int orgLevel, LinkedList<String> orgidsList,
			LinkedList<OrgModel> orgModelList) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (this.lzimdbHelper) {
				Sync_addOrgInfo(isOnlineFact, orgid, orgLevel,
						orgidsList, orgModelList);
			}
		} else {
			Sync_addOrgInfo(isOnlineFact, orgid, orgLevel,
					orgidsList, orgModelList);
		}
	}



	public ArrayList<UserModel> getUsersByOrgID(String orgid,
			boolean isOnlineFact) {
		ArrayList<UserModel> list;
		if (LZDataManager.isUserSynchronized) {
			synchronized (this.lzimdbHelper) {
				list = Sync_getUsersByOrgID(orgid, isOnlineFact);
			}
		} else {
			list = Sync_getUsersByOrgID(orgid, isOnlineFact);
		}
		return list;
	}

	public int getOrgCountWithLogin(int queryType) {
		int nCount;
		if (LZDataManager.isUserSynchronized) {
			synchronized (this.lzimdbHelper) {
				nCount = Sync_getOrgCountWithLogin(queryType);
			}
		} else {
			nCount = Sync_getOrgCountWithLogin(queryType);
		}
		return nCount;
	}

	// 转义SQL字符串常量中的单引号
	private static String escapeSql(Object value) {
		// String.valueOf turns null into the text "null", which is then stored or matched as is;
		// O'Brien becomes O''Brien, which fits inside a '...' literal.
		return String.valueOf(value).replace("'", "''");
	}

	private void Sync_createOrgTableIfNotExists() {
		SQLiteDatabase db = this.lzimdbHelper.getWritableDatabase();
		// Counting matching rows in sqlite_master tells whether table Org already exists; the
		// CREATE below runs only when the count is zero.
		String strSql = "SELECT COUNT(*)  as CNT FROM sqlite_master where type=\'table\' and name=\'Org\'";
		Cursor cursor = db.rawQuery(strSql, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(cursor.getColumnIndex("CNT"));
		}
		cursor.close();

		if (count == 0) {
			// The created table lacks the updatetype column; updateOrgTable adds it at schema step
			// 8.
			strSql = "CREATE table IF NOT EXISTS "
					+ "Org (orgid varchar(50) NOT NULL,"
					+ "orgname text,orgpid text,orgshowindex text,customshowindex text,"
					+ "allusercount text,onlineusercount text,isnew text)";
			db.execSQL(strSql);
		}
		db.close();
	}

	/**
	 * Runs one batch statement built by addOrgWithList; an SQL error propagates to the caller, and
	 * this never returns false.
	 */
	private boolean Sync_addOrgWithList(String strSql) {
		SQLiteDatabase db = this.lzimdbHelper.getWritableDatabase();
		db.execSQL(strSql);
		db.close();
		return true;
	}

	private Boolean Sync_updateIsNewStatus() {
		Boolean bResult = false;
		SQLiteDatabase db = null;

		try {
			db = this.lzimdbHelper.getWritableDatabase();

			// The stored flag chooses between an incremental merge driven by updatetype and a full
			// replacement of the live set; both branches clear it afterwards.
			boolean isLoginDataChange = LZImApplication.getInstance()
					.getSpUtil().getLoginOrgDataIsChange();

			if (isLoginDataChange) {
				// Incremental merge: updatetype '1' rows become live; for ids with a staged '2'
				// row every copy, live or staged, is deleted; for ids with a staged '3' row the
				// old live copies are deleted before the '3' rows are made live. That delete must
				// precede the promote, because once the '3' rows are live the subquery finds
				// nothing and the old copies would stay beside the new ones.
				db.execSQL("update Org set isnew='0',updatetype='0' Where updatetype = '1' ");
				db.execSQL("Delete From Org Where orgid in (select orgid from Org where isnew ='1' and updatetype='2')");
				db.execSQL("Delete From Org Where isnew ='0' and orgid in (select orgid from Org where isnew ='1' and updatetype='3')");
				db.execSQL("update Org set isnew='0',updatetype='0' Where updatetype = '3' ");
				LZImApplication.getInstance().getSpUtil()
						.setLoginOrgDataIsChange(false);
			} else {
				// Full replacement: old live rows are deleted first and then every staged row is
				// made live; the other order would delete everything. The third statement keeps
				// only the highest rowid per orgid, so an id inserted as rowids 7 and 12 keeps 12.
				db.execSQL("Delete From Org Where isnew = '0'");
				db.execSQL("update Org set isnew='0'");
				db.execSQL("delete from Org where rowid not in ( select rowid From (select orgid,isnew ,max(rowid) as rowid from Org group by  orgid,isnew) d)");
				LZImApplication.getInstance().getSpUtil()
						.setLoginOrgDataIsChange(false);
			}

			bResult = true;
		} catch (Exception e) {
			L.d(
					TAG,
					"登录获取组织机构Org数据后更新状态发生异常: "
							+ e.getMessage());
		} finally {
			if (db != null) {
				db.close();
				L.d(TAG, "登录获取组织机构Org数据更新状态后，关闭数据库OrgDB");
			}
		}
		return bResult;
	}

	private boolean Sync_deleteIsNewStatusFor1(int count) {
		SQLiteDatabase db = null;
		try {
			db = this.lzimdbHelper.getWritableDatabase();
			String strSql = "Delete From Org Where isnew = '1'";
			db.execSQL(strSql);
			db.close();
		} catch (Exception e) {
			if (db != null && db.isOpen())
				db.close();
			L.d(TAG, "删除状态为1的冗余数据出错了！");
			// count numbers the current attempt, starting at 1; failures on attempts 1 through 5
			// recurse with the next number, and a failure on attempt 6 ends the retries silently.
			if (count <= 5) {
				count++;
				Sync_deleteIsNewStatusFor1(count);
			}
		}
		return true;
	}

	private boolean Sync_deleteOrgWithLoginDataFailed() {
		SQLiteDatabase db = this.lzimdbHelper.getWritableDatabase();
		String strSql = "delete from Org where isnew=\'1\'";
		db.execSQL(strSql);
		db.close();
		return true;
	}

	private boolean Sync_deleteOrgWithTest() {
		SQLiteDatabase db = this.lzimdbHelper.getWritableDatabase();
		String strSql = "delete from Org";
		db.execSQL(strSql);
		db.close();
		return true;
	}

	private LinkedList<OrgModel> Sync_getAllOrgsInfoList(boolean isOnlineFact,
			LinkedList<String> orgidsList) {
		// Counts for the whole tree are recomputed first, so the allusercount and onlineusercount
		// columns read by addOrgInfo are current.
		if (isShowDepartmentUserCount) {// 判断是否显示部门用户数
			updateAllOrgOnlineUserCount(null, null);
		}

		LinkedList<OrgModel> orgModelList = new LinkedList<OrgModel>();

		// Top-level departments are those whose orgpid is '-'; they get level 0.
		addOrgInfo(isOnlineFact, "-", 0, orgidsList, orgModelList);

		return orgModelList;
	}

	private OrgModel Sync_getDetailOrgModel(OrgModel orgModel,
			boolean isOnlineFact) {
		if (isShowDepartmentUserCount) {// 判断是否显示部门用户数
			// Collects the department's descendants and then the department itself, so only leaves
			// inside this subtree seed the upward recount; the recount keeps climbing through
			// parents, so ancestors above this department are refreshed too.
			LinkedList<OrgModel> targetOrgsList = new LinkedList<OrgModel>();
			addOrgInfo(isOnlineFact, orgModel.getOrgID(), 0, null,
					targetOrgsList);
			targetOrgsList.add(orgModel);
			updateAllOrgOnlineUserCount(null, targetOrgsList);
		}

		SQLiteDatabase db = this.lzimdbHelper.getWritableDatabase();
		// The userCount subquery counts live membership rows; users are fetched only when it is
		// above zero, sparing a query for empty departments. Null stored counts read as 0.
		String strSql = "Select orgid,orgname,customshowindex,(select count(0) from userorgmap where orgid=org.orgid and isnew='0') as userCount,ifnull(allusercount,'0') as allUser,ifnull(onlineusercount,'0') as onlineUser From org Where orgid=? and isnew='0'";
		Cursor cursor = db.rawQuery(strSql,
				new String[] { orgModel.getOrgID() });

		if (cursor.moveToFirst()) {
			String orgID = cursor.getString(cursor.getColumnIndex("orgid"));
			String orgName = cursor.getString(cursor.getColumnIndex("orgname"));
			String customShowIndex = cursor.getString(cursor
					.getColumnIndex("customshowindex"));
			int userCount = cursor.getInt(cursor.getColumnIndex("userCount"));
			int allUserCount = cursor.getInt(cursor.getColumnIndex("allUser"));
			int onlineUserCount = cursor.getInt(cursor
					.getColumnIndex("onlineUser"));

			orgModel.setOrgID(orgID);
			orgModel.setOrgName(orgName);
			orgModel.setCustomShowIndex(customShowIndex);
			orgModel.setAllUserCount(allUserCount);
			orgModel.setOnlineUserCount(onlineUserCount);

			ArrayList<UserModel> userList = new ArrayList<UserModel>();
			if (userCount > 0) {
				userList = getUsersByOrgID(orgID, isOnlineFact);
			}

			orgModel.setUserList(userList);
		}

		cursor.close();
		db.close();
		return orgModel;
	}

	private ArrayList<OrgModel> Sync_getBelongOrgsList(String userID) {
		ArrayList<OrgModel> orgModelList = new ArrayList<OrgModel>();
		SQLiteDatabase db = this.lzimdbHelper.getWritableDatabase();
		// Matches userid case-insensitively: the column is upper-cased in SQL and the argument
		// with Locale.US, so the result does not depend on the device locale. customshowindex is
		// compared as text, so "10" sorts before "9"; members are loaded without presence
		// (isOnlineFact false).
		String strSql = "Select orgid,orgname,customshowindex from Org Where "
				+ "Orgid in (SELECT orgid FROM UserOrgMap Where upper(userid)=?) and isnew=\'0\' Order by customshowindex";
		Cursor cursor = db.rawQuery(strSql, new String[] { userID
				.toUpperCase(Locale.US) });

		while (cursor.moveToNext()) {
			OrgModel orgModel = new OrgModel();
			String orgID = cursor
					.getString(cursor.getColumnIndex("orgid"));
			orgModel.setOrgID(orgID);
			orgModel.setOrgName(cursor.getString(cursor
					.getColumnIndex("orgname")));
			orgModel.setCustomShowIndex(cursor.getString(cursor
					.getColumnIndex("customshowindex")));
			orgModel.setUserList( getUsersByOrgID(orgID, false) );

			orgModelList.add(orgModel);
		}

		cursor.close();
		db.close();
		return orgModelList;
	}

	private LinkedList<OrgModel> Sync_getBelongPostList(String userID) {
		LinkedList<OrgModel> orgModelList = new LinkedList<OrgModel>();
		SQLiteDatabase db = this.lzimdbHelper.getWritableDatabase();
		// Unlike Sync_getBelongOrgsList, userid is matched exactly here. Each distinct post name
		// becomes an OrgModel with only its name set, without id or members.
		String strSql = "SELECT distinct postname FROM UserOrgMap Where userid=?";

		Cursor cursor = db.rawQuery(strSql, new String[] { userID });

		while (cursor.moveToNext()) {
			OrgModel orgModel = new OrgModel();
			orgModel.setOrgName(cursor.getString(cursor
					.getColumnIndex("postname")));
			orgModelList.add(orgModel);
		}

		cursor.close();
		db.close();
		return orgModelList;
	}

	private void Sync_updateAllOrgOnlineUserCount(
			LinkedList<String> orgPidsList,
			LinkedList<OrgModel> targetOrgsList) {
		// Recomputes counts bottom-up, one level per recursive pass: a leaf is an org whose id
		// never appears as any orgpid, and each pass updates the orgs it selects, collects their
		// distinct parent ids and recurses on them until a pass collects none. Example: P has leaf
		// A and child Q with leaf B; pass 1 updates A and B, pass 2 updates P from Q's stale
		// totals and also Q, and pass 3 updates P again because Q queued it, so P ends correct.
		SQLiteDatabase db = this.lzimdbHelper.getWritableDatabase();
		Cursor cursor;
		String strSql;
		if (orgPidsList != null) {
			// 按给定的上级部门ID查询部门
			String allPIds = "";
			for (String orgPID : orgPidsList) {
				if (!TextUtils.isEmpty(allPIds)) {
					allPIds += ",";
				}
				// Ids are inlined as escaped literals into the IN list; parents A and B give
				// 'A','B'.
				allPIds += "\'" + escapeSql(orgPID) + "\'";
			}
			strSql = "SELECT orgid,orgpid FROM Org Where orgid in (" + allPIds
					+ ")";
			cursor = db.rawQuery(strSql, null);
		} else if (targetOrgsList != null) {
			// 获取给定组织集合中的末级部门
			String orgIds = "";
			for (OrgModel orgModel : targetOrgsList) {
				if (!TextUtils.isEmpty(orgIds)) {
					orgIds += ",";
				}
				orgIds += "\'" + escapeSql(orgModel.getOrgID()) + "\'";
			}
			strSql = "SELECT orgid,orgpid FROM Org"
					+ " Where orgid not in (Select orgpid From Org) and orgid in ("
					+ orgIds + ")";
			cursor = db.rawQuery(strSql, null);
		} else {
			// 获取所有末级部门
			strSql = "SELECT orgid,orgpid FROM Org Where orgid not in (Select orgpid From Org)";
			cursor = db.rawQuery(strSql, null);
		}

		LinkedList<String> pidsList = new LinkedList<String>();
		while (cursor.moveToNext()) {
			String orgID = cursor.getString(cursor.getColumnIndex("orgid"));
			String orgPID = cursor.getString(cursor.getColumnIndex("orgpid"));

			updateOrgOnlineUserCount(orgID);

			// An org with id '-' contributes no parent; duplicates are skipped so each parent is
			// recounted once per pass, though it may return in a later pass.
			if (!orgID.equals("-") && !pidsList.contains(orgPID)) {
				pidsList.add(orgPID);
			}
		}
		// 逐级向上汇总上级部门的人数
		if (pidsList.size() > 0) {
			updateAllOrgOnlineUserCount(pidsList, null);
		}

		cursor.close();
		db.close();
	}

	private void Sync_updateOrgOnlineUserCount(String orgID) {

		// The current user always counts as online in their own departments, whatever the
		// OnlineUser table says.
		String currentUserID = LZImApplication.getInstance().getSpUtil()
				.getCurrentUserID();

		SQLiteDatabase db = this.lzimdbHelper.getWritableDatabase();
		// Direct members are live userorgmap rows for this org.
		String strSqlForAllCount = "select count(0) as count from userorgmap where isnew='0' and orgid=?";
		Cursor cursorForAll = db.rawQuery(strSqlForAllCount,
				new String[] { orgID });
		int innerAllCount = 0;
		if (cursorForAll.moveToFirst()) {
			innerAllCount = cursorForAll.getInt(cursorForAll
					.getColumnIndex("count"));
		}
		cursorForAll.close();

		// Online members are those present in OnlineUser with show other than 'xa', plus the
		// current user.
		String strSqlForOnlineCount = "select count(0) as count from userorgmap where isnew='0' and orgid=? and (Userid in (Select userid From OnlineUser where isnew='0' and show<>'xa') or userid=?)";
		Cursor cursorForOnline = db.rawQuery(strSqlForOnlineCount,
				new String[] { orgID, currentUserID });
		int innerOnlineCount = 0;
		if (cursorForOnline.moveToFirst()) {
			innerOnlineCount = cursorForOnline.getInt(cursorForOnline
					.getColumnIndex("count"));
		}
		cursorForOnline.close();

		// Child totals are summed only when at least one live child exists, with null counts taken
		// as 0. The children must already hold their own totals, which is why the caller goes from
		// leaves upward.
		String strSqlForCheckIsExist = "Select count(0) as count From org Where isnew='0' and orgpid=?";
		Cursor cursorForCheckIsExist = db.rawQuery(strSqlForCheckIsExist,
				new String[] { orgID });

		int sonAllCount = 0;
		int sonOnlineCount = 0;
		if (cursorForCheckIsExist.moveToFirst()) {
			int sonCount = cursorForCheckIsExist.getInt(cursorForCheckIsExist
					.getColumnIndex("count"));
			if (sonCount > 0) {
				Cursor cursorForSon = db
						.rawQuery(
								"select sum(cast(ifnull(allusercount,'0')  as int)) as allUser,"
										+ "sum(cast(ifnull(onlineusercount,'0')  as int)) as onlineUser"
										+ " from org Where isnew='0' and orgpid=?",
								new String[] { orgID });

				while (cursorForSon.moveToNext()) {
					sonAllCount = cursorForSon
							.getInt(cursorForSon.getColumnIndex("allUser"));
					sonOnlineCount = cursorForSon
							.getInt(cursorForSon.getColumnIndex("onlineUser"));
				}
				cursorForSon.close();
			}
		}

		cursorForCheckIsExist.close();

		// Example: 3 direct members, one online in OnlineUser and one being the current user, with
		// children totalling 10 and 4, stores 13 and 6; the values are written as text.
		int allusercount = innerAllCount + sonAllCount;
		int onlineusercount = innerOnlineCount + sonOnlineCount;
		db.execSQL("update org set allusercount=?,onlineusercount=? Where orgid=?",
						new String[] { allusercount + "", onlineusercount + "",	orgID });
		db.close();
	}

	private void Sync_addOrgInfo(boolean isOnlineFact, String orgid,
			int orgLevel, LinkedList<String> orgidsList,
			LinkedList<OrgModel> orgModelList) {
		
		SQLiteDatabase db = this.lzimdbHelper.getWritableDatabase();
		// Children are ordered by orgshowindex as an integer, then by name. Example: under '-', Y
		// (index 1) with child Z and X (index 2) yield Y level 0, Z level 1, X level 0.
		String SqlForAddOrg = "Select orgid,orgname,customshowindex,(select count(0) from userorgmap where orgid=org.orgid and isnew='0') as userCount,ifnull(allusercount,'0') as allUser,ifnull(onlineusercount,'0') as onlineUser From org Where "
				+ "orgpid=? and isnew='0' Order by cast(orgshowindex as int),orgname";
		Cursor cursor = db.rawQuery(SqlForAddOrg, new String[] { orgid });

		while (cursor.moveToNext()) {
			String orgID = cursor.getString(cursor.getColumnIndex("orgid"));
			String orgName = cursor.getString(cursor.getColumnIndex("orgname"));
			String customShowIndex = cursor.getString(cursor
					.getColumnIndex("customshowindex"));
			int userCount = cursor.getInt(cursor.getColumnIndex("userCount"));
			int allUserCount = cursor.getInt(cursor.getColumnIndex("allUser"));
			int onlineUserCount = cursor.getInt(cursor
					.getColumnIndex("onlineUser"));

			OrgModel orgModel = new OrgModel();
			orgModel.setOrgID(orgID);
			orgModel.setOrgName(orgName);
			orgModel.setCustomShowIndex(customShowIndex);
			orgModel.setAllUserCount(allUserCount);
			orgModel.setOnlineUserCount(onlineUserCount);
			orgModel.setOrgLevel(orgLevel);

			ArrayList<UserModel> userList = new ArrayList<UserModel>();
			// Members are loaded only for ids named in orgidsList that have mapped members;
			// otherwise the list stays empty, not null.
			if (orgidsList != null) {
				if (orgidsList.contains(orgID) && userCount > 0) {
					userList = getUsersByOrgID(orgID, isOnlineFact);
				}
			}
			orgModel.setUserList(userList);

			// Each department is appended before its subtree is walked, so it precedes its
			// descendants; the orgpid links must form a tree, since a cycle would recurse without
			// end.
			orgModelList.add(orgModel);

			// 递归加载下级部门
			addOrgInfo(isOnlineFact, orgID,orgLevel + 1, orgidsList, orgModelList);
		}
		cursor.close();
		db.close();
	}

	private ArrayList<UserModel> Sync_getUsersByOrgID(String orgid,
			boolean isOnlineFact) {

		LZSharePreferenceUtil spUtil = LZImApplication.getInstance()
				.getSpUtil();
		// 员工列表
		ArrayList<UserModel> userModelList = new ArrayList<UserModel>();
		SQLiteDatabase db = this.lzimdbHelper.getWritableDatabase();
		// Default order is fullspell alone. Language setting 2 switches the name key to username,
		// which applies only in sort type '1' (numeric usershowindex, firstchar, name) and type
		// '2' (online first via myshow desc, firstchar, name).
		String orderBy = "fullspell";
		// 后台配置中文名称排序或者英文名称排序
		String nameOrderBy = "fullspell";
		if (LZImApplication.getInstance().getSpUtil().getLZIMLanguage() == 2) {
			nameOrderBy = "username";
		}

		// 员工列表根据人员排序类型获取排序SQL
		if (spUtil.getOrgSortType().equals("1")) {
			orderBy = "cast(usershowindex as int),firstchar," + nameOrderBy;
		} else if (spUtil.getOrgSortType().equals("2")) {
			orderBy = "myshow desc,firstchar," + nameOrderBy;
		}

		if (isOnlineFact) {
			// The left join gives every user a row even without presence; myshow is 0 when show is
			// 'xa' or missing and 1 otherwise, and showstatus carries the raw show value. The org
			// id is inlined as an escaped literal.
			String Sql = "select userid,username,username_ext,simplespell,fullspell,firstchar,usershowindex,myshow,showstatus,orgname,opname,usernameen,usernameen_ext,orgnameen,opnameen "
					+ "from ( select a.*,  case  "
					+ "when show =\'xa\' or show is null then 0 "
					+ "else 1 end as myshow,show as showstatus From User a left outer join OnlineUser b on a.userid = b.userid )"
					+ " Where isnew=\'0\' and userid in "
					+ "(Select userid From userorgmap Where orgid='"
					+ escapeSql(orgid) + "' and isnew='0') Order by " + orderBy;
			Cursor cursor = db.rawQuery(Sql, null);
			while (cursor.moveToNext()) {
				UserModel userModel = new UserModel();
				userModel.setUserID(cursor.getString(cursor
						.getColumnIndex("userid")));
				userModel.setUserName(cursor.getString(cursor
						.getColumnIndex("username")));
				userModel.setUserName_Ext(cursor.getString(cursor
						.getColumnIndex("username_ext")));
				userModel.setSimpleSpell(cursor.getString(cursor
						.getColumnIndex("simplespell")));
				userModel.setFullSpell(cursor.getString(cursor
						.getColumnIndex("fullspell")));
				userModel.setFirstChar(cursor.getString(cursor
						.getColumnIndex("firstchar")));
				// usershowindex must be a decimal integer string; Integer.valueOf throws
				// NumberFormatException on anything else, null included.
				userModel.setUserShowIndex(Integer.valueOf(cursor
						.getString(cursor.getColumnIndex("usershowindex"))));
				// myshow comes back as text, so any value other than "0" means online.
				userModel.setIsOnline(!cursor.getString(
						cursor.getColumnIndex("myshow")).equals("0"));
				userModel.setOnlineMode(cursor.getString(cursor
						.getColumnIndex("showstatus")));

				// getColumnIndex returns -1 for a column the cursor lacks, so these optional
				// fields are set only when present.
				if (cursor.getColumnIndex("orgname") != -1) {
					userModel.setOrgName(cursor.getString(cursor
							.getColumnIndex("orgname")));
				}

				if (cursor.getColumnIndex("opname") != -1) {
					userModel.setOPName(cursor.getString(cursor
							.getColumnIndex("opname")));
				}

				// 英文名称
				if (cursor.getColumnIndex("usernameen") != -1) {
					userModel.setUserNameEn(cursor.getString(cursor
							.getColumnIndex("usernameen")));
				}

				if (cursor.getColumnIndex("usernameen_ext") != -1) {
					userModel.setUserNameEn_Ext(cursor.getString(cursor
							.getColumnIndex("usernameen_ext")));
				}

				if (cursor.getColumnIndex("orgnameen") != -1) {
					userModel.setOrgNameEn(cursor.getString(cursor
							.getColumnIndex("orgnameen")));
				}

				if (cursor.getColumnIndex("opnameen") != -1) {
					userModel.setOPNameEn(cursor.getString(cursor
							.getColumnIndex("opnameen")));
				}

				userModelList.add(userModel);
			}
			cursor.close();
		} else {
			// Without presence the query omits showstatus and ignores myshow when building each
			// user.
			String Sql = "select userid,username,username_ext,simplespell,fullspell,firstchar,usershowindex,myshow,orgname,opname,usernameen,usernameen_ext,orgnameen,opnameen "
					+ "from ( select a.*,  case  "
					+ "when show =\'xa\' or show is null then 0 "
					+ "else 1 end as myshow From User a left outer join OnlineUser b on a.userid = b.userid )"
					+ " Where isnew=\'0\' and userid in "
					+ "(Select userid From userorgmap Where orgid='"
					+ escapeSql(orgid) + "' and isnew='0') Order by " + orderBy;
			Cursor cursor = db.rawQuery(Sql, null);
			while (cursor.moveToNext()) {
				UserModel userModel = new UserModel();
				userModel.setUserID(cursor.getString(cursor
						.getColumnIndex("userid")));
				userModel.setUserName(cursor.getString(cursor
						.getColumnIndex("username")));

				userModel.setUserName_Ext(cursor.getString(cursor
						.getColumnIndex("username_ext")));

				userModel.setSimpleSpell(cursor.getString(cursor
						.getColumnIndex("simplespell")));
				userModel.setFullSpell(cursor.getString(cursor
						.getColumnIndex("fullspell")));
				userModel.setFirstChar(cursor.getString(cursor
						.getColumnIndex("firstchar")));
				userModel.setUserShowIndex(Integer.valueOf(cursor.getString(cursor
						.getColumnIndex("usershowindex"))));
				// Every user in this branch is marked online with Smack's chat mode string.
				userModel.setIsOnline(true);
				userModel.setOnlineMode(Presence.Mode.chat.toString());

				if (cursor.getColumnIndex("orgname") != -1) {
					userModel.setOrgName(cursor.getString(cursor
							.getColumnIndex("orgname")));
				}

				if (cursor.getColumnIndex("opname") != -1) {
					userModel.setOPName(cursor.getString(cursor
							.getColumnIndex("opname")));
				}

				// 英文名称
				if (cursor.getColumnIndex("usernameen") != -1) {
					userModel.setUserNameEn(cursor.getString(cursor
							.getColumnIndex("usernameen")));
				}

				if (cursor.getColumnIndex("usernameen_ext") != -1) {
					userModel.setUserNameEn_Ext(cursor.getString(cursor
							.getColumnIndex("usernameen_ext")));
				}

				if (cursor.getColumnIndex("orgnameen") != -1) {
					userModel.setOrgNameEn(cursor.getString(cursor
							.getColumnIndex("orgnameen")));
				}

				if (cursor.getColumnIndex("opnameen") != -1) {
					userModel.setOPNameEn(cursor.getString(cursor
							.getColumnIndex("opnameen")));
				}

				userModelList.add(userModel);
			}

			cursor.close();
		}

		db.close();
		return userModelList;
	}

	/**
	 * 查询组织机构Org表的数据量总数
	 * 
	 * @param queryType
	 *            0:查询Org数据表中isnew='0'的数据;1：查询Org数据表中isnew='1'的数据
	 * @return 数据条数
	 */
	private int Sync_getOrgCountWithLogin(int queryType) {
		// COUNT(*) yields one row even when nothing matches, so an empty table reads as 0.
		int nCount = 0;
		SQLiteDatabase db = this.lzimdbHelper.getWritableDatabase();
		String strSql = "";
		Cursor cursor = null;
		switch (queryType) {
		case 0:
			strSql = "SELECT COUNT(*)  as CNT FROM Org where isnew=\'0\'";
			cursor = db.rawQuery(strSql, null);
			break;
		case 1:
			strSql = "SELECT COUNT(*)  as CNT FROM Org where isnew=\'1\'";
			cursor = db.rawQuery(strSql, null);
			break;
		}

		if (cursor.moveToFirst()) {
			nCount = cursor.getInt(cursor.getColumnIndex("CNT"));
		}
		cursor.close();
		db.close();
		return nCount;
	}
}
