/*
 * Stores group membership rows (user id, group id, type, user type and an isnew flag) in the
 * SQLite table PublicGroupFriend, and reads them back joined with user and online data. Each
 * public method checks LZDataManager.isUserSynchronized: if it is set, the method runs its Sync_
 * counterpart inside a synchronized block on the shared helper; otherwise it calls the counterpart
 * directly. Each Sync_ method opens a writable database, runs its SQL and closes it again. Rows go
 * through a refresh cycle: rows are bulk-inserted with the caller's isnew value, then
 * updateIsNewStatus swaps them in for a type. Readers only return rows with isnew='0', so they see
 * the latest swapped-in load. createPublicGroupFriendTableIfNotExists must have run before any
 * other call touches the table.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obrobex.im.bean.PublicGroupFriendModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;

import java.util.LinkedList;
import java.util.Locale;

// 公群好友关系表

public class PublicGroupFriendDB {
	private static final String TAG = "PublicGroupFriendDB";

	 /**
	  * Holds the process-wide helper when isUserSynchronized is set, and a private helper
	  * otherwise. The synchronized blocks lock on this object, so only the shared helper
	  * serializes calls made through different instances.
	  */
	 private LZIMDBHelper lzimdbHelper;
	 private Context context;
	 
	 public PublicGroupFriendDB(Context context) {
		// The flag is read here to pick the helper, and read again in every method to decide
		// whether to lock. A change to the flag between construction and a call therefore changes
		// the locking without changing the helper.
		if(LZDataManager.isUserSynchronized)
		{
			lzimdbHelper=LZIMDBHelper.getInstance(context);
		}
		else
		{
			 lzimdbHelper = new LZIMDBHelper(context);
		}

         this.context = context;
     }

	// 创建群好友关系表，如果已经存在，则不创建
		public void createPublicGroupFriendTableIfNotExists() {


			if(LZDataManager.isUserSynchronized)
			{
				synchronized (lzimdbHelper) {

					Sync_createPublicGroupFriendTableIfNotExists();
				}
			}
			else
			{
				Sync_createPublicGroupFriendTableIfNotExists();
			}
			
		}
		
		private void Sync_createPublicGroupFriendTableIfNotExists() {
			SQLiteDatabase db = null;

			db = lzimdbHelper.getWritableDatabase();
			
			// sqlite_master lists the schema, so a count of 0 means no table named
			// PublicGroupFriend exists yet. The CREATE below also says IF NOT EXISTS, which covers
			// a race between this check and the create.
			String sql = "SELECT COUNT(*)  as CNT" 
					+ " FROM sqlite_master where type='table' and name='PublicGroupFriend'";
			Cursor cursor = db.rawQuery(sql, null);
			int count = 0;
			if (cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndex("CNT"));
			}
			cursor.close();

			if (count == 0) {
				// As created here, every column is text and there is no key or unique constraint.
				// INSERT OR REPLACE therefore always appends, and duplicates stay until
				// Sync_updateIsNewStatus removes them.
				String CREATE_TABLE_PublicGroupFriend = "Create Table IF NOT EXISTS PublicGroupFriend("
						+ "userid" + "   text," 
						+ "groupid"+"  text," 
						+ "type" + "     text," 
						+ "usertype" + " text," 
						+ "isnew"+ "     text" 
						+ ")";
				db.execSQL(CREATE_TABLE_PublicGroupFriend);

			}
			
			// The database is closed after every operation, so each method opens it again.
			db.close();

		}
		
		// 转义SQL字符串中的单引号
		private static String escapeSql(String value) {
			// Doubles single quotes so a value can sit inside the '...' literals of the
			// concatenated insert. A null stays null, and String.format then writes it as the text
			// null.
			return value == null ? null : value.replace("'", "''");
		}
		
		// 添加公群成员数据，每400条拼成一条语句写入
		public boolean addPublicGroupFiendWithList(
				LinkedList<PublicGroupFriendModel> insertModels) {
			// Rows are packed 400 per statement. For 900 models, statements are executed at i=399
			// and i=799, and the last 100 rows are executed after the loop.
			int maxCount = 400;

			int count = insertModels.size();
			if (count > 0) {
				PublicGroupFriendModel publicGroupFriendModel = null;
				String strSql = "INSERT OR REPLACE INTO PublicGroupFriend (userid,groupid,type,usertype,isnew)";
				for (int i = 0; i < count; i++) {
					publicGroupFriendModel = insertModels.get(i);
					// i % 400 is 0 only at the first row of each batch, so that row follows the
					// INSERT header directly and every later row is joined with union all.
					if (i % maxCount != 0) {
						strSql += " union all";
					}

					// The user id is uppercased with Locale.US before escaping, so stored ids are
					// upper case. A null user id throws here. The isnew value is inserted without
					// escaping.
					strSql += String.format(
							" Select '%s','%s','%s','%s','%s'",
							escapeSql(publicGroupFriendModel.getUserID().toUpperCase(Locale.US)),
							escapeSql(publicGroupFriendModel.getGroupID()),
							escapeSql(publicGroupFriendModel.getType()),
							escapeSql(publicGroupFriendModel.getUserType()),
							publicGroupFriendModel.getIsNew());

					// After the 400th row of a batch, that batch is executed and the text is reset
					// to the bare header. The lock is taken per batch, so other locked calls can
					// run between batches.
					if ((i + 1) % maxCount == 0) {
						
						if(LZDataManager.isUserSynchronized)
						{

							synchronized (this.lzimdbHelper) {

								Sync_addPublicGroupFiendWithList(strSql);
							}
						}
						else
						{
							Sync_addPublicGroupFiendWithList(strSql);
						}
						
						strSql = "INSERT OR REPLACE INTO PublicGroupFriend (userid,groupid,type,usertype,isnew)";
					}

				}
				// When the count is an exact multiple of 400, every batch was already executed and
				// strSql holds only the header, so nothing more is run. For example, 800 models
				// give two executions and then return here.
				if (count % maxCount == 0) {
					return true;
				}
				if(LZDataManager.isUserSynchronized)
				{
					synchronized (lzimdbHelper) 
					{
						return Sync_addPublicGroupFiendWithList( strSql);						
					}
				}
				else
				{
					return Sync_addPublicGroupFiendWithList( strSql);
				}

			}
			else
			{
				return true;
			}
		}
		
		/**
		 * Always returns true; any SQL error surfaces as an exception thrown from execSQL.
		 */
		private boolean Sync_addPublicGroupFiendWithList( String strSql) {
			SQLiteDatabase db = null;

			db = lzimdbHelper.getWritableDatabase();
			db.execSQL(strSql);
			db.close();

			return true;
		}

		/**
		 * 删除旧数据，并把新数据标记为isnew='0'，再去除重复数据
		 * @param type 类型
		 */
		public boolean updateIsNewStatus(final String type) {
			
			if(LZDataManager.isUserSynchronized)
			{
				synchronized (lzimdbHelper) {
							return Sync_updateIsNewStatus(type);
				}
			}
			else
			{
				return Sync_updateIsNewStatus(type);
			}
			
		}
		
		/**
		 * The three steps must run in this order for the given type. Example: old row A with isnew
		 * '0', new rows A and B with '1'. Step one deletes the old A, step two marks the new A and
		 * B as '0', and step three keeps only the highest rowid for each groupid, userid and
		 * isnew.
		 */
		private boolean Sync_updateIsNewStatus(final String type) {
			SQLiteDatabase db = null;

			db = lzimdbHelper.getWritableDatabase();
			db.execSQL(
					"Delete From PublicGroupFriend " + "Where isnew = '0' and type=?"
					,new String[]{type});
			db.execSQL(
					"update PublicGroupFriend set isnew='0'" + " where type=?"
					,new String[]{type});
			// The subquery groups over all types, while the delete is limited to the given type. A
			// row of this type is therefore removed if a row of another type with the same
			// groupid, userid and isnew has a higher rowid.
			db.execSQL(
					"delete from PublicGroupFriend where type=? " +
							"and rowid not in " +
							"( select rowid From " +
							"(select groupid,userid,isnew ,max(rowid) as rowid from PublicGroupFriend group by  groupid,userid,isnew)" +
							" d)"
					,new String[]{type});

			db.close();

			return true;
		}

		private boolean Sync_updateGroupUserTypeWithGroupID(final String groupid,final String userType) {
			return true;
		}

		/**
		 * 删除所有的isnew为1的数据，即所有的冗余数据
		 * @param type 类型
		 */
		public boolean deleteIsNewStatusFor1(final String type) {
			if(LZDataManager.isUserSynchronized)
			{
				synchronized (lzimdbHelper) {
							return Sync_deleteIsNewStatusFor1(type, 1);
				}
			}
			else
			{
				return Sync_deleteIsNewStatusFor1(type,1);
			}
			
		}
		
		// analysisCount 为第几次执行，出错时最多重试到第6次
		private boolean Sync_deleteIsNewStatusFor1(final String type, int analysisCount) {
			// Callers start analysisCount at 1, and each failure retries while the count is at
			// most 5. That gives up to six attempts, and false is returned after the sixth
			// failure.
			SQLiteDatabase db = null;

			try {
				db = lzimdbHelper.getWritableDatabase();
				db.execSQL(
						"Delete From PublicGroupFriend " + "Where isnew = '1' and type=?"
						,new String[]{type});
				db.close();
			} catch (Exception e) {
				// The database is closed before the recursive retry, which opens it again.
				if (db != null && db.isOpen()) {
					db.close();
				}
				L.d(TAG, "删除状态为1的冗余数据出错了！");
				if (analysisCount <= 5) {
					return Sync_deleteIsNewStatusFor1(type, analysisCount+1);
				}
				return false;
			}			

			return true;
		}
		
		// 删除公群成员数据
		public boolean deletePublicGroupFiendWithList(LinkedList<PublicGroupFriendModel> insertModels) {
			if(LZDataManager.isUserSynchronized)
			{
				synchronized (lzimdbHelper) {
							return Sync_deletePublicGroupFiendWithList(insertModels);
				}
			}
			else
			{
				return Sync_deletePublicGroupFiendWithList(insertModels);
			}
			
		}
		
		private boolean Sync_deletePublicGroupFiendWithList(LinkedList<PublicGroupFriendModel> insertModels) {
			SQLiteDatabase db = null;

			db = lzimdbHelper.getWritableDatabase();
			// Runs one DELETE per model. It matches the userid exactly as supplied, unlike the
			// insert path, which stores it uppercased. Rows are removed whatever their type or
			// isnew value.
			for (PublicGroupFriendModel publicGroupFriendModel : insertModels) {
				db.execSQL("Delete FROM PublicGroupFriend Where groupid=? and userid=?"
						,new String[]{publicGroupFriendModel.getGroupID(),
								publicGroupFriendModel.getUserID()});
			}
			db.close();

			return true;
		}
		
		// 删除群除自己以外全部成员
		public boolean deleteOtherUserInGroup(final String groupID, final String userID) {
			if(LZDataManager.isUserSynchronized)
			{
				synchronized (lzimdbHelper) {
							return Sync_deleteOtherUserInGroup(groupID,userID);
				}
			}
			else
			{
				return Sync_deleteOtherUserInGroup(groupID,userID);
			}
			
		}
		
		private boolean Sync_deleteOtherUserInGroup(final String groupID, final String userID) {
			SQLiteDatabase db = null;

			db = lzimdbHelper.getWritableDatabase();
			// Deletes every row of the group, in both isnew states, except the given user. Rows
			// whose userid is NULL also survive, because NULL<>? is never true.
			db.execSQL("Delete FROM PublicGroupFriend Where groupid=? and userid<>?"
					,new String[]{groupID,userID});
			db.close();

			return true;
		}
		
		// 删除群某个用户
		public boolean deletePublicGroupFiendWithGroupIDAndUserID(final String groupID, final String userID) {
			if(LZDataManager.isUserSynchronized)
			{
				synchronized (lzimdbHelper) {
							return Sync_deletePublicGroupFiendWithGroupIDAndUserID(groupID,userID);
				}
			}
			else
			{
				return Sync_deletePublicGroupFiendWithGroupIDAndUserID(groupID,userID);
			}
			
		}
		
		private boolean Sync_deletePublicGroupFiendWithGroupIDAndUserID(final String groupID, final String userID) {
			SQLiteDatabase db = null;

			db = lzimdbHelper.getWritableDatabase();
			db.execSQL("Delete FROM PublicGroupFriend Where groupid=? and userid=?"
					,new String[]{groupID,userID});
			db.close();
			return true;
		}
		
		// 判断群中是否有此用户
		public boolean checkUserIsInGroup(final String groupID, final String userID) {
			if(LZDataManager.isUserSynchronized)
			{
				synchronized (lzimdbHelper) {
							return Sync_checkUserIsInGroup(groupID,userID);
				}
			}
			else
			{
				return Sync_checkUserIsInGroup(groupID,userID);
			}
			
		}
		
		private boolean Sync_checkUserIsInGroup(final String groupID, final String userID) {
			SQLiteDatabase db = null;
			boolean isInGroup = false;
			db = lzimdbHelper.getWritableDatabase();
			// Only rows swapped in by updateIsNewStatus (isnew='0') count as membership.
			String sql = "Select count(0) as count From PublicGroupFriend Where groupid=? and isnew='0' and userid=?";
					
			String[] param = new String[] { groupID,userID};
			Cursor cursor = db.rawQuery(sql, param);
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(cursor.getColumnIndex("count"));
				if (count > 0) {
					isInGroup = true;
				}
			}
			cursor.close();

			db.close();

			return isInGroup;
		}
		
		// 取群成员数据
		/**
		 * 
		 * @param groupID
		 * @param usertype 成员类型，为空时返回全部成员
		 * @return
		 */
		public LinkedList<UserModel> getGroupUsersList(final String groupID, final String usertype) {
			if(LZDataManager.isUserSynchronized)
			{
				synchronized (lzimdbHelper) {
							return Sync_getGroupUsersList(groupID,usertype);
				}
			}
			else
			{
				return Sync_getGroupUsersList(groupID,usertype);
			}
			
		}
		
		private LinkedList<UserModel> Sync_getGroupUsersList(final String groupID, final String usertype) {
			
			LinkedList<UserModel> userModelList = new LinkedList<UserModel>();
			
			SQLiteDatabase db = null;
			// The always-true 1=1 lets the optional usertype filter be appended with and. The
			// param array is rebuilt so its length matches the placeholders.
			String userTypeSearch="1=1";
			String[] param = new String[] { String.valueOf(groupID) };
			db = lzimdbHelper.getWritableDatabase();
			if(!TextUtils.isEmpty(usertype))
			{
				userTypeSearch+=" and usertype=?";
				param = new String[] { String.valueOf(groupID), usertype };
			}
			// The WHERE condition a.isnew='0' drops group rows with no matching User row, so the
			// left join to User behaves as an inner join. myshow is 0 when show is 'xa' or
			// missing, and 1 otherwise.
			String sql = "select userid,loginname,username,username_ext,simplespell,fullspell,firstchar,usershowindex,orgname,opname,usernameen,usernameen_ext,orgnameen,opnameen,queryfield,myshow,showstatus from (" 
			+" Select a.*, case when show ='xa' or show is null then 0 else 1 end as myshow,show as showstatus "
					+" From PublicGroupFriend c Left join "
					+" User a on c.userid = a.userid left outer join OnlineUser b on a.userid = b.userid "
					+" Where a.isnew='0' and c.isnew='0' and c.groupid=? and "+userTypeSearch
					+" ) b";

			Cursor cursor = db.rawQuery(sql, param);
			while (cursor.moveToNext()) {
				String userID = cursor.getString(cursor
						.getColumnIndex("userid"));
				UserModel userModel = new UserModel();
				userModel.setUserID(userID);
				// 用户登录名
				String loginname = cursor.getString(cursor.getColumnIndex("loginname"));
				userModel.setLoginName(loginname);
				// 用户名称
				String username = cursor.getString(cursor.getColumnIndex("username"));
				userModel.setUserName(username);
				String username_ext = cursor.getString(cursor.getColumnIndex("username_ext"));
				userModel.setUserName_Ext(username_ext);

				// 简拼
				String simplespell = cursor.getString(cursor.getColumnIndex("simplespell"));
				userModel.setSimpleSpell(simplespell);
				// 全拼
				String fullspell = cursor.getString(cursor.getColumnIndex("fullspell"));
				userModel.setFullSpell(fullspell);
				// 首字母
				String firstchar = cursor.getString(cursor.getColumnIndex("firstchar"));
				userModel.setFirstChar(firstchar);
				// 用户显示顺序
				String usershowindex = cursor.getString(cursor.getColumnIndex("usershowindex"));
				// Integer.valueOf throws if usershowindex is null or not numeric.
				userModel.setUserShowIndex(Integer.valueOf(usershowindex));

				// 用户是否在线
				boolean isOnline = false;
				// The signed-in user is always reported online. Other users are online only when
				// myshow, read as text, is "1".
				String onlineUserID=LZImApplication.getInstance().getSpUtil().getCurrentUserID();
				if (onlineUserID.equals(userID)
						|| cursor.getString(cursor.getColumnIndex("myshow")).equals("1")) {
					isOnline = true;
				}
				userModel.setIsOnline(isOnline);

				String onlinemode = cursor.getString(cursor.getColumnIndex("showstatus"));
				userModel.setOnlineMode(onlinemode);

				// 机构名称
				String orgname = cursor.getString(cursor.getColumnIndex("orgname"));
				userModel.setOrgName(orgname);
				// 岗位
				String opname = cursor.getString(cursor.getColumnIndex("opname"));
				userModel.setOPName(opname);

				// 用户名称(英文)
				String usernameen = cursor.getString(cursor.getColumnIndex("usernameen"));
				userModel.setUserNameEn(usernameen);
				// 用户名称2(英文)
				String usernameen_ext = cursor.getString(cursor.getColumnIndex("usernameen_ext"));
				userModel.setUserNameEn_Ext(usernameen_ext);

				// 机构名称(英文)
				String orgnameen =cursor.getString(cursor.getColumnIndex("orgnameen"));
				userModel.setOrgNameEn(orgnameen);

				// 岗位(英文)
				String opnameen = cursor.getString(cursor.getColumnIndex("opnameen"));
				userModel.setOPNameEn(opnameen);

				// 用于匹配查询的字段
				String queryfield = cursor.getString(cursor.getColumnIndex("queryfield"));
				userModel.setQueryField(queryfield);

				userModelList.add(userModel);
			}

			
			cursor.close();

			db.close();

			return userModelList;
				
		}
		
		public boolean updataUserType(final String groupid, final String userid, final String usertype) {
			if(LZDataManager.isUserSynchronized)
			{
				synchronized (lzimdbHelper) {
							return Sync_updataUserType(groupid,userid,usertype);
				}
			}
			else
			{
				return Sync_updataUserType(groupid,userid,usertype);
			}
			
		}
		
		private boolean Sync_updataUserType(final String groupid, final String userid, final String usertype) {
			SQLiteDatabase db = null;
			boolean result = false;
			try {
				db = lzimdbHelper.getWritableDatabase();

				// The userid is uppercased to match how the insert path stores it, and only active
				// (isnew='0') rows are updated. A failure is logged and returns false, and finally
				// closes the database in both cases.
				db.execSQL(
						"UPDATE PublicGroupFriend set usertype=?" + " where isnew='0' and groupid=? and userid=?"
						,new String[]{usertype, groupid,userid.toUpperCase(Locale.US)});

				result = true;
			} catch (Exception e) {
				L.d(TAG, "更新群成员状态权限发生异常: " + e.getMessage());
				result = false;
			} finally {
				if (db != null) {
					db.close();
				}

			}
			return result;
		}

		// 获取群成员信息
		public PublicGroupFriendModel getPublicGroupFriendModel(final String groupid, final String userid) {
			if(LZDataManager.isUserSynchronized)
			{
				synchronized (lzimdbHelper) {
							return Sync_getPublicGroupFriendModel(groupid,userid);
				}
			}
			else
			{
				return Sync_getPublicGroupFriendModel(groupid,userid);
			}
			
		}
		
		private PublicGroupFriendModel Sync_getPublicGroupFriendModel(final String groupid, final String userid) {
			SQLiteDatabase db = null;
			// A model is always returned, even when no row matches; its fields are then left at
			// their defaults. If several rows match, the last row read overwrites the earlier
			// ones.
			PublicGroupFriendModel publicGroupFriendModel = new PublicGroupFriendModel();
			db = lzimdbHelper.getWritableDatabase();
			String sql = "Select userid,groupid,type,usertype,isnew From PublicGroupFriend where isnew='0' and groupid=? and userid=?";
					
			String[] param = new String[] { groupid, userid };

			Cursor cursor = db.rawQuery(sql, param);
			while (cursor.moveToNext()) {

				publicGroupFriendModel.setUserID(cursor.getString(cursor
						.getColumnIndex("userid")));
				publicGroupFriendModel.setGroupID(cursor.getString(cursor
						.getColumnIndex("groupid")));
				publicGroupFriendModel.setType(cursor.getString(cursor
						.getColumnIndex("type")));
				// The query only selects rows with isnew='0', so 0 is set without reading the
				// column.
				int isNew = 0;
				publicGroupFriendModel.setIsNew(isNew);
				publicGroupFriendModel.setUserType(cursor.getString(cursor
						.getColumnIndex("usertype")));

				
			}
			cursor.close();
			db.close();

			return publicGroupFriendModel;
		}
		
}
