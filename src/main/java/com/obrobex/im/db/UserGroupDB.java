/*
 * Keeps a local SQLite table UserGroup of user groups, and reads it together with UserGroupMap,
 * User and OnlineUser to build group lists with member counts and member lists. Each public method
 * checks LZDataManager.isUserSynchronized: when it is set, the method holds the helper's monitor
 * while it calls the matching Sync_ method; otherwise it calls that method without a lock. Every
 * Sync_ method opens the writable database and closes it before it returns. Rows carry an isnew
 * flag stored as text, and reads and most deletes only look at rows with '0'. The table must
 * exist, through createUserGroupTableIfNotExists, before any other call.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrobex.im.bean.UserGroupModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;

import java.util.LinkedList;

import org.jivesoftware.smack.packet.Presence;

/**
 * @ClassName: UserGroupDB
 * @Description: 对组的数据访问类，前辍为UserGroup
 * 
 */
public class UserGroupDB {
	private static final String TAG = "UserGroupDB";
	/**
	 * Chosen once in the constructor: the shared instance from getInstance when the flag is set,
	 * otherwise a helper owned by this object. When the flag is set, the public methods also use
	 * it as the lock.
	 */
	private LZIMDBHelper lzimdbHelper;
	private Context context;

	public UserGroupDB(Context context) {
		// The flag is checked again on every public call, so whether a call locks depends on its
		// value at call time, while the choice of helper stays fixed from here.
		if (LZDataManager.isUserSynchronized) {
			lzimdbHelper = LZIMDBHelper.getInstance(context);
		} else {
			lzimdbHelper = new LZIMDBHelper(context);
		}
		this.context = context;
	}

	/**
	 * 创建UserGroup表
	 */
	public void createUserGroupTableIfNotExists() {
		if (LZDataManager.isUserSynchronized) {
			// Locking on the helper keeps UserGroupDB objects that share the singleton from
			// running their open, execute and close steps at the same time.
			synchronized (lzimdbHelper) {
				Sync_createUserGroupTableIfNotExists();
			}
		} else {
			Sync_createUserGroupTableIfNotExists();
		}
	}

	/**
	 * 
	* @Title: addUserGroupWithList 
	* @Description: 批量添加用户组
	* @param insertModels
	* @return boolean
	 */
	public boolean addUserGroupWithList(LinkedList<UserGroupModel> insertModels) {
		// Stays true and is returned only for an empty list; a null list throws at size().
		boolean result = true;
		int size = insertModels.size();
		if (size > 0) {
			// Builds a single INSERT … SELECT … UNION ALL SELECT statement so that every row goes
			// in with one execSQL. For example, the models (g1, A, 2, 1) and (g2, B's, 3, 1) give:
			// insert into UserGroup (…) Select 'g1','A','2','1' union all Select
			// 'g2','B''s','3','1'.
			String strSql = "insert into UserGroup (groupid,groupname,showindex,isnew)";
			for (int i = 0; i < size; i++) {
				// Because of the Object cast below, a null ID or name is stored as the text null;
				// the show index and the isnew flag are stored as decimal text.
				UserGroupModel userGroupModel = insertModels.get(i);
				// The first SELECT gets no "union all" in front of it, and each later one does.
				if (i != 0) {
					strSql += " union all";
				}
				// 转义单引号，避免拼接SQL出错
				strSql += String.format(
						" Select '%s','%s','%s','%s'",
						String.valueOf((Object) userGroupModel.getGroupID()).replace("'", "''"),
						String.valueOf((Object) userGroupModel.getGroupName()).replace("'", "''"),
						userGroupModel.getShowIndex() + "",
						userGroupModel.getIsNew() + "");
			}
			

			// Returns from inside the lock, so the statement finishes before another locked caller
			// can open the database.
			if (LZDataManager.isUserSynchronized) {
				synchronized (lzimdbHelper) {
					return Sync_addUserGroupWithList(strSql);
				}
			} else {
				return Sync_addUserGroupWithList(strSql);
			}

		}
		return result;
	}

	/**
	 * 
	* @Title: updateIsNewStatus 
	* @Description: 清理重复数据
	* @return boolean
	 */
	public boolean updateIsNewStatus() {
		// Always true when it returns, because the Sync_ method either returns true or throws.
		boolean result = true;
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
	 * 
	* @Title: deleteIsNewStatusFor1 
	* @Description: 删除isnew为1的用户组数据
	* @return boolean
	 */
	public boolean deleteIsNewStatusFor1() {
		boolean result = true;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				// 1 is the first attempt number, which the retry logic counts upward.
				result = Sync_deleteIsNewStatusFor1(1);
			}
		} else {
			result = Sync_deleteIsNewStatusFor1(1);
		}
		return result;
	}

	/**
	 * 
	* @Title: updatePublicGroupName 
	* @Description: 更新群的名字
	* @param groupID
	* @param groupName
	* @return boolean
	 */
	public boolean updatePublicGroupName(String groupID, String groupName) {
		boolean result = true;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				// Unlike the batch insert, the name and ID are passed as bound arguments, so
				// quotes in them need no escaping.
				result = Sync_updatePublicGroupName(groupID, groupName);
			}
		} else {
			result = Sync_updatePublicGroupName(groupID, groupName);
		}
		return result;
	}

	/**
	 * 删除公共组
	 * 
	 * @param groupID
	 * @return
	 */
	public boolean deleteUserGroup(String groupID) {
		// Removes the group's membership rows from UserGroupMap as well as the group row.
		boolean result = true;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				result = Sync_deleteUserGroup(groupID);
			}
		} else {
			result = Sync_deleteUserGroup(groupID);
		}
		return result;
	}

	/**
	 * 删除所有isnew为0的用户组数据
	 */
	public boolean deleteAllUserGroup() {
		boolean result = true;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				// Clears only isnew '0' rows in both UserGroupMap and UserGroup, and leaves '1'
				// rows in place.
				result = Sync_deleteAllUserGroup();
			}
		} else {
			result = Sync_deleteAllUserGroup();
		}
		return result;
	}

	/**
	 * 
	* @Title: getPublicGroupsList 
	* @Description: 公共群组列表
	* @return LinkedList<UserGroupModel>
	 */
	public LinkedList<UserGroupModel> getPublicGroupsList(boolean isOnlineFact) {
		LinkedList<UserGroupModel> result = new LinkedList<UserGroupModel>();
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				// The empty list above is replaced by the query result.
				result = Sync_getPublicGroupsList(isOnlineFact);
			}
		} else {
			result = Sync_getPublicGroupsList(isOnlineFact);
		}
		return result;
	}

	/**
	 * 
	* @Title: getMaxShowIndex 
	* @Description: 获取用户群组的最大顺序号
	* @return int
	 */
	public int getMaxShowIndex() {
		int result = 0;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				// The value comes from a numeric max over showindex.
				result = Sync_getMaxShowIndex();
			}
		} else {
			result = Sync_getMaxShowIndex();
		}
		return result;
	}

	/**
	 * 获取UserGroup表中的数据条数
	 * 
	 */
	public int getUserGroupCountWithLogin(int queryType) {
		// queryType must be 0, which counts isnew '0' rows, or 1, which counts isnew '1' rows. Any
		// other value leaves no cursor to read.
		int result = 0;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				result = Sync_getUserGroupCountWithLogin(queryType);
			}
		} else {
			result = Sync_getUserGroupCountWithLogin(queryType);
		}
		return result;
	}

	private void Sync_createUserGroupTableIfNotExists() {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Counts the tables named UserGroup in sqlite_master; the CREATE runs only when that count
		// is 0. Every column except groupid is text, which is why showindex is cast to int for
		// sorting and max.
		Cursor cursor = db.rawQuery("SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='UserGroup'", null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(cursor.getColumnIndex("CNT"));
		}
		cursor.close();
		if (count == 0) {
					db.execSQL("CREATE table IF NOT EXISTS UserGroup (groupid varchar(50) NOT NULL,groupname text,showindex text,isnew text)");
		}
		// Closes after each call; the next call reopens through the helper.
		db.close();
	}

	private boolean Sync_addUserGroupWithList(String strSql) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();

		// A single statement is applied atomically by SQLite, so either all of the batch goes in
		// or none of it does.
		db.execSQL(strSql);
		db.close();
		return true;
	}

	private boolean Sync_updateIsNewStatus() {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// The order of these three steps matters. Take the rows g1 '0', g1 '1', g1 '1', g2 '1'.
		// This step drops g1 '0'. The next step turns the remaining three rows into '0'. The last
		// step keeps the highest rowid per (groupid, isnew), which leaves one g1, the one inserted
		// last, and g2.
		db.execSQL("Delete From UserGroup Where isnew = '0'");
		db.execSQL("update UserGroup set isnew='0'");
		// After the update above every row has isnew '0', so grouping by (groupid, isnew) amounts
		// to grouping by groupid.
		db.execSQL("delete from UserGroup where rowid not in ( select rowid From (select groupid,isnew ,max(rowid) as rowid from UserGroup group by  groupid,isnew) d)");
		db.close();
		return true;
	}
	/**
	 * count is the attempt number. On an exception the database is closed if it is still open, the
	 * error is logged, and the method calls itself again while count is 5 or less, which gives at
	 * most six attempts. It returns true whether or not any attempt succeeded.
	 */
	private boolean Sync_deleteIsNewStatusFor1(int count){
		
		SQLiteDatabase db = null;
		try {
			db = lzimdbHelper.getWritableDatabase();
			db.execSQL("Delete From UserGroup Where isnew = '1'");
			db.close();
		} catch (Exception e) {
			if (db != null && db.isOpen()) {
				db.close();
			}		
			L.d(TAG,"删除状态为1的冗余数据出错了！");
			// 出错时重试，最多到第6次
			if (count <= 5) {
				// The retry runs while the caller still holds the helper lock, if it took one.
				Sync_deleteIsNewStatusFor1(count + 1);
			}
			
		}
		return true;
	}


	private boolean Sync_updatePublicGroupName(String groupID, String groupName) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		db.execSQL("update UserGroup set groupname=? where groupid = ? ", new String[] { groupName, groupID });
		db.close();
		return true;
	}

	private boolean Sync_deleteUserGroup(String groupID) {
		// A null groupID throws here, before the database is opened.
		groupID = groupID.replace("''", "''");

		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// The two deletes run as separate statements without a transaction: membership rows go
		// first, then the group row.
		db.execSQL("Delete FROM UserGroupMap Where groupid=? ", new String[] { groupID });
		db.execSQL("Delete FROM UserGroup Where groupid=?", new String[] { groupID });
		db.close();
		return true;
	}

	private boolean Sync_deleteAllUserGroup() {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		db.execSQL("Delete FROM UserGroupMap where isnew='0'");
		db.execSQL("Delete FROM UserGroup Where isnew='0'");
		db.close();
		return true;
	}

	private LinkedList<UserGroupModel> Sync_getPublicGroupsList(boolean isOnlineFact) {
		LinkedList<UserGroupModel> result = new LinkedList<UserGroupModel>();
		// Read once per call; the online count below always includes this user, whatever their
		// presence.
		String loginUserID = LZImApplication.getInstance().getSpUtil().getCurrentUserID();
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Sorts by the numeric show index and then by name. The outer cursor stays open while the
		// per-group queries below run on the same connection.
		Cursor cursor = db.rawQuery("SELECT groupid,groupname,showindex FROM UserGroup Where isnew='0' order by cast(showindex as int),groupname", null);
		while (cursor.moveToNext()) {
			UserGroupModel userGroupModel = new UserGroupModel();
			userGroupModel.setGroupID(cursor.getString(cursor.getColumnIndex("groupid")));
			userGroupModel.setGroupName(cursor.getString(cursor.getColumnIndex("groupname")));
			userGroupModel.setShowIndex(cursor.getInt(cursor.getColumnIndex("showindex")));

			// 用户组所有用户数量
			Cursor cursorAllUserCount = db.rawQuery("Select count(distinct userid) as CNT from UserGroupMap  where isnew='0' and groupid=?", new String[] { userGroupModel.getGroupID() });
			// Distinct userid, so a user mapped twice into the same group counts once.
			if (cursorAllUserCount.moveToFirst()) {
				userGroupModel.setAllUserCount(cursorAllUserCount.getInt(cursorAllUserCount.getColumnIndex("CNT")));
			}
			cursorAllUserCount.close();

			// 用户组在线用户数量
			Cursor cursorOnlineUserCount = db.rawQuery("Select count(distinct userid) as CNT from UserGroupMap  where isnew='0' and groupid=? and (Userid in (Select userid From OnlineUser where isnew='0' and show<>'xa') or userid=?)", new String[] { userGroupModel.getGroupID(), loginUserID });
			// Counts members whose OnlineUser row has isnew '0' and a show other than 'xa', plus
			// the logged-in user. In SQL, a NULL show fails the <> test. Example: the group holds
			// u1, u2 and u3, u1 shows chat, u2 shows xa, and the login is u3; the count is 2 (u1
			// and u3).
			if (cursorOnlineUserCount.moveToFirst()) {
				userGroupModel.setOnlinesCount(cursorOnlineUserCount.getInt(cursorOnlineUserCount.getColumnIndex("CNT")));
			}
			cursorOnlineUserCount.close();
			String keyName = "fullspell";
			// With language 2 members sort by username, otherwise by fullspell. Only these two
			// fixed names are ever joined into the SQL.
			if (LZImApplication.getInstance().getSpUtil().getLZIMLanguage() == 2) {
				keyName = "username";
			}
			LinkedList<UserModel> userModelList = new LinkedList<UserModel>();
			if (isOnlineFact) {// 在线人员
				// The left join gives myshow 1 when a user has an OnlineUser show other than 'xa',
				// and 0 when the show is 'xa' or there is no matching row. Ordering by myshow desc
				// puts online members first, then sorts by the language key.
				Cursor cursorOnlineUserList = db.rawQuery("select userid,username,username_ext,simplespell,fullspell,firstchar,usershowindex,orgname,opname,usernameen,usernameen_ext,orgnameen,opnameen,myshow,showstatus  from ( "
								+

						"select a.*,  "
						+

								"case  "
								+

								"when show ='xa' or show is null then 0 "
								+

								"else 1 "
								+

								"end as myshow,show as showstatus From User a left outer join OnlineUser b on a.userid = b.userid   Where a.isnew='0' and a.Userid in (Select userid from UserGroupMap  where isnew='0'  and groupid=? ) "
								+

								")   Order by myshow desc," + keyName, new String[] { userGroupModel.getGroupID() });
				while (cursorOnlineUserList.moveToNext()) {
					UserModel userModel = new UserModel();
					userModel.setUserID(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("userid")));
					userModel.setUserName(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("username")));
					userModel.setUserName_Ext(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("username_ext")));
					userModel.setSimpleSpell(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("simplespell")));
					userModel.setFullSpell(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("fullspell")));
					userModel.setFirstChar(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("firstchar")));
					// usershowindex must hold integer text, otherwise Integer.valueOf throws
					// NumberFormatException.
					userModel.setUserShowIndex(Integer.valueOf(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("usershowindex"))));
					// myshow arrives as the string "0" or "1", so it is compared as text.
					userModel.setIsOnline(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("myshow")).equals("0") ? false : true);
					// showstatus is null for users with no OnlineUser row.
					userModel.setOnlineMode(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("showstatus")));
					if (cursorOnlineUserList.getColumnIndex("orgname") != -1) {
						userModel.setOrgName(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("orgname")));
					}
					if (cursorOnlineUserList.getColumnIndex("opname") != -1) {
						userModel.setOPName(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("opname")));
					}
					if (cursorOnlineUserList.getColumnIndex("usernameen") != -1) {
						userModel.setUserNameEn(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("usernameen")));
					}
					if (cursorOnlineUserList.getColumnIndex("usernameen_ext") != -1) {
						userModel.setUserNameEn_Ext(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("usernameen_ext")));
					}

					if (cursorOnlineUserList.getColumnIndex("orgnameen") != -1) {
						userModel.setOrgNameEn(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("orgnameen")));
					}

					if (cursorOnlineUserList.getColumnIndex("opnameen") != -1) {
						userModel.setOPNameEn(cursorOnlineUserList.getString(cursorOnlineUserList.getColumnIndex("opnameen")));
					}

					userModelList.add(userModel);
				}
				cursorOnlineUserList.close();
			} else {// 全部人员
					// 用户组所有用户列表
				Cursor cursorUserList = db.rawQuery("Select userid,username,username_ext,simplespell,fullspell,firstchar,usershowindex,orgname,opname,usernameen,usernameen_ext,orgnameen,opnameen  From User Where isnew='0' and Userid in (Select userid from UserGroupMap  where isnew='0'  and groupid=? ) "

				+ " Order by " + keyName, new String[] { userGroupModel.getGroupID() });
				while (cursorUserList.moveToNext()) {
					UserModel userModel = new UserModel();
					userModel.setUserID(cursorUserList.getString(cursorUserList.getColumnIndex("userid")));
					userModel.setUserName(cursorUserList.getString(cursorUserList.getColumnIndex("username")));
					userModel.setUserName_Ext(cursorUserList.getString(cursorUserList.getColumnIndex("username_ext")));
					userModel.setSimpleSpell(cursorUserList.getString(cursorUserList.getColumnIndex("simplespell")));
					userModel.setFullSpell(cursorUserList.getString(cursorUserList.getColumnIndex("fullspell")));
					userModel.setFirstChar(cursorUserList.getString(cursorUserList.getColumnIndex("firstchar")));
					userModel.setUserShowIndex(Integer.valueOf(cursorUserList.getString(cursorUserList.getColumnIndex("usershowindex"))));
					// In the all-members branch every user is marked online with chat mode,
					// whatever OnlineUser holds.
					userModel.setIsOnline(true);
					userModel.setOnlineMode(Presence.Mode.chat.toString());

					if (cursorUserList.getColumnIndex("orgname") != -1) {
						userModel.setOrgName(cursorUserList.getString(cursorUserList.getColumnIndex("orgname")));
					}
					if (cursorUserList.getColumnIndex("opname") != -1) {
						userModel.setOPName(cursorUserList.getString(cursorUserList.getColumnIndex("opname")));
					}
					if (cursorUserList.getColumnIndex("usernameen") != -1) {
						userModel.setUserNameEn(cursorUserList.getString(cursorUserList.getColumnIndex("usernameen")));
					}
					if (cursorUserList.getColumnIndex("usernameen_ext") != -1) {
						userModel.setUserNameEn_Ext(cursorUserList.getString(cursorUserList.getColumnIndex("usernameen_ext")));
					}
					if (cursorUserList.getColumnIndex("orgnameen") != -1) {
						userModel.setOrgNameEn(cursorUserList.getString(cursorUserList.getColumnIndex("orgnameen")));
					}
					if (cursorUserList.getColumnIndex("opnameen") != -1) {
						userModel.setOPNameEn(cursorUserList.getString(cursorUserList.getColumnIndex("opnameen")));
					}

					userModelList.add(userModel);
				}
				cursorUserList.close();
			}
			// Attached even when empty, so each group in the result has a non-null user list.
			userGroupModel.setUserList(userModelList);
			result.add(userGroupModel);
		}
		cursor.close();
		db.close();
		return result;
	}

	private int Sync_getMaxShowIndex() {
		int result = 0;
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// The cast makes the max numeric: given '9' and '10' it returns 10, while a text max would
		// pick '9'.
		Cursor cursor = db.rawQuery("Select max(cast(showindex as int)) as showindex From UserGroup ", null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(cursor.getColumnIndex("showindex"));
		}
		cursor.close();
		db.close();
		return result;
	}

	private int Sync_getUserGroupCountWithLogin(int queryType) {
		int result = 0;
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		Cursor cursor = null;
		switch (queryType) {
		case 0:
			cursor = db.rawQuery("SELECT COUNT(*)  as CNT FROM UserGroup where isnew='0'", null);
			break;
		case 1:
			cursor = db.rawQuery("SELECT COUNT(*)  as CNT FROM UserGroup where isnew='1'", null);
			break;
		default:
			break;
		}

		// COUNT(*) always returns one row, so for a valid queryType moveToFirst succeeds and the
		// result is the count.
		if (cursor.moveToFirst()) {
			result = cursor.getInt(cursor.getColumnIndex("CNT"));
		}
		cursor.close();
		db.close();
		return result;
	}

}
