/*
 * Keeps a local SQLite table named User and reads it, joined with OnlineUser for presence. Server
 * user lists are written in bulk with an isnew flag. updateIsNewStatus then merges rows whose
 * isnew is '1' into the live '0' rows, or a delete method drops them. Every query reads only rows
 * with isnew '0'. Each public method hands off to a private Sync_ worker, which gets a database
 * from lzimdbHelper and closes it when done; when LZDataManager.isUserSynchronized is set, the
 * call also holds the helper's monitor so callers sharing that helper take turns.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.obrobex.im.bean.OnlineUserModel;
import com.obrobex.im.bean.UserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Presence;

public class UserDB {
	
	private static final String TAG = "UserDB";
	/**
	 * Opens the database and also serves as the lock object for every synchronized block in this
	 * class.
	 */
	private LZIMDBHelper lzimdbHelper;

	/**
	 * Kept only so the id-or-JID lookup can build an OnlineUserDB on the same context.
	 */
	private Context context;

	/**
	 * With the flag set, every UserDB shares the singleton helper, so its monitor serializes all
	 * of them; otherwise each UserDB has its own helper and locks on it only exclude calls made
	 * through the same instance.
	 */
	public UserDB(Context context) {
		if (LZDataManager.isUserSynchronized) {
			lzimdbHelper = LZIMDBHelper.getInstance(context);
		} else {
			lzimdbHelper = new LZIMDBHelper(context);
		}
		this.context = context;
	}
	
	/**
	 * 创建用户表不存在时
	 */
	public void createUserTableIfNotExists() {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				Sync_createUserTableIfNotExists();
			}
		} else {
			Sync_createUserTableIfNotExists();
		}
	}
	
	/**
	 * Applies the schema step for each version after nOld up to nCurrent. For nOld=1, nCurrent=8,
	 * i runs 2..8: case 2 adds seven columns, case 8 adds updatetype, and the rest add nothing. If
	 * nOld >= nCurrent, nothing runs. The bulk insert binds all of these columns, so it needs them
	 * to exist first.
	 */
	public void updateUserTable(int nOld,int nCurrent){
		for (int i=nOld+1;i<=nCurrent;i++)
		{
			L.d(TAG, "更新版本:"+i);
			switch(i){
				case 2:
					lzimdbHelper.AddColumnToTableIfNotExist("User","orgname","text");
					lzimdbHelper.AddColumnToTableIfNotExist("User","opname","text");
					lzimdbHelper.AddColumnToTableIfNotExist("User","queryfield","text");
					lzimdbHelper.AddColumnToTableIfNotExist("User","usernameen","text");
					lzimdbHelper.AddColumnToTableIfNotExist("User","usernameen_ext","text");
					lzimdbHelper.AddColumnToTableIfNotExist("User","orgnameen","text");
					lzimdbHelper.AddColumnToTableIfNotExist("User","opnameen","text");
					break;
				case 8:
					lzimdbHelper.AddColumnToTableIfNotExist("User","updatetype","text");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 存储从服务器返回的UserModel对象集合
	 * 
	 * @param insertModels
	 */	
	public boolean addUserWithList(ArrayList<UserModel> insertModels) {
		int size = insertModels.size();
		if (size > 0) {
			// Takes the helper lock whatever the isUserSynchronized flag says, unlike the other
			// public methods.
			synchronized (lzimdbHelper) {
				// The column list and the bind indexes 1..17 below must stay in the same order;
				// adding a column means adding both a name and a bind.
				String sql = "INSERT OR REPLACE INTO User (userid,loginname,username,username_ext,simplespell,fullspell,firstchar,usershowindex,isnew,orgname,opname,queryfield,usernameen,usernameen_ext,orgnameen,opnameen,updatetype)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
				// One compiled statement is rebound and run for each model inside a single
				// transaction, so the whole list is committed at once instead of row by row.
				SQLiteStatement stat = db.compileStatement(sql);
				db.beginTransaction();
				for (UserModel userModel : insertModels) {
					// Stored user ids are upper-cased with Locale.US, which keeps case rules fixed
					// (no Turkish dotted i). Lookups compare upper(UserID) against an upper-cased
					// argument, so mixed-case input still matches.
					stat.bindString(1, userModel.userid.toUpperCase(Locale.US));
					stat.bindString(2, userModel.loginname);
					stat.bindString(3, userModel.username);
					stat.bindString(4, userModel.username_ext);
					stat.bindString(5, userModel.simplespell);
					stat.bindString(6, userModel.fullspell);
					stat.bindString(7, userModel.firstchar);
					// usershowindex was declared text, so SQLite's text affinity stores a bound 5
					// as '5'. Readers parse it back with Integer.valueOf.
					stat.bindLong(8, userModel.usershowindex);
					// isnew is a text column, so 0 or 1 is stored as '0' or '1', which is what the
					// string comparisons isnew='0' and isnew='1' elsewhere match.
					stat.bindLong(9, userModel.isnew);
					stat.bindString(10, userModel.orgname);
					stat.bindString(11, userModel.opname);
					stat.bindString(12, userModel.queryfield);
					stat.bindString(13, userModel.usernameen);
					stat.bindString(14, userModel.usernameen_ext);
					stat.bindString(15, userModel.orgnameen);
					stat.bindString(16, userModel.opnameen);
					// Kept as text, for example '2', which updateIsNewStatus matches with
					// updatetype='2'.
					stat.bindLong(17, userModel.updateType);
					stat.executeInsert();
				}
				db.setTransactionSuccessful();// 设置事务标志为成功，当结束事务时就会提交事务
				db.endTransaction();// 结束事务
				db.close();// 关闭数据库
				// Empties the caller's list after commit, so the caller cannot reuse its contents.
				if (insertModels != null) {
					insertModels.clear();
				}
			}
		}
		// Reports true for an empty list as well, when nothing was written.
		return true;
	}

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
	 * 特殊更新部门人员关系
	 * */
	public boolean updateUserOrgMapStatus(){
		boolean result = false;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				result = Sync_updateUserOrgMapStatus();
			}
		} else {
			result = Sync_updateUserOrgMapStatus();
		}
		return result;
	}
	
	/**
	 * 删除无用的状态为1的数据
	 * 
	 * @return
	 */
	public boolean deleteIsNewStatusFor1() {
		boolean result = false;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				// Starts the attempt counter at 1; the worker retries itself on failure.
				result = Sync_deleteIsNewStatusFor1(1);
			}
		} else {
			result = Sync_deleteIsNewStatusFor1(1);
		}
		return result;
	}

	/**
	 * 用户数据更新获取失败时删除UserTable中数据表存有没用的新用户数据
	 * 
	 * @return
	 */
	public boolean deleteUserWithLoginDataFailed() {
		boolean result = false;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				result = Sync_deleteUserWithLoginDataFailed();
			}
		} else {
			result = Sync_deleteUserWithLoginDataFailed();
		}
		return result;
	}
	
	/**
	 * Removes every row, live and pending alike.
	 */
	public boolean deleteUserWithTest() {
		boolean result = false;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				result = Sync_deleteUserWithTest();
			}
		} else {
			result = Sync_deleteUserWithTest();
		}
		return result;
	}
	
	/** 根据userid获取最近聊天所需的用户信息 */
	public ConcurrentHashMap<String, String> getChatRecentSomeInfo(String userid) {

		ConcurrentHashMap<String, String> result = null;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				result = Sync_getChatRecentSomeInfo(userid);
			}
		} else {
			result = Sync_getChatRecentSomeInfo(userid);
		}
		return result;
	 }

	/**
	 * 根据用户userID获取UserModel实例
	 * 
	 * @param userID
	 * @return
	 */
	public UserModel getUserModel(String userID) {
		UserModel userModel = null;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				// A null userID fails on toUpperCase inside the worker, outside its try block, so
				// the exception reaches the caller.
				userModel = Sync_getUserModel(userID, false);
			}
		} else {
			userModel = Sync_getUserModel(userID, false);
		}
		return userModel;
	}
	
	/**
	 * 根据用户userID获取UserInfoModel实例
	 * 
	 * @param userID
	 * @return
	 */
	public UserModel getUserModelAndUserInfo_del(String userID){
		UserModel userModel = null;
		if(LZDataManager.isUserSynchronized){
			synchronized(lzimdbHelper){
				userModel = Sync_getUserModel(userID,true);
			}
		}else{
			userModel = Sync_getUserModel(userID,true);
		}
		return userModel;
	}

	/**
	 * 根据用户userID或jid获取UserModel实例
	 * 
	 * @param userID
	 * @return
	 */
	public UserModel getUserModelByIdOrJid(String userID) {
		UserModel userModel = null;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				userModel = Sync_getUserModelByIdOrJid(userID);
			}
		} else {
			userModel = Sync_getUserModelByIdOrJid(userID);
		}
		return userModel;
	}

	/**
	 * queryType picks the membership filter built by getFilterSqlByType; searchCondition is pasted
	 * into the SQL text as given.
	 */
	public ArrayList<UserModel> getUsersAndSortList(int queryType,String otherPara,boolean isOnlineFact,String searchCondition) {
		ArrayList<UserModel> userModelList = null;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				userModelList = Sync_getUsersAndSortList(queryType,otherPara,isOnlineFact,searchCondition);
			}
		} else {
			userModelList = Sync_getUsersAndSortList(queryType,otherPara,isOnlineFact,searchCondition);
		}
		return userModelList;
	}

	/**
	 * 
	 * @param queryType: 0获取在用户表在登录数据更新后最新的用户信息；
	 * 					1获取在用户表中在登录数据更新后异常数据数量。
	 * @return
	 */
	public int getUserCountWithLogin(int queryType) {
		int result = 0;
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				result = Sync_getUserCountWithLogin(queryType);
			}
		} else {
			result = Sync_getUserCountWithLogin(queryType);
		}
		return result;
	}

	// /////////////////////////////////私有方法//////////////////////////////////////

	// /////////////////////////////////同步方法//////////////////////////////////////
	
	private String getFilterSqlByType(int queryType,String otherPara)
	{
		// The default "1=1" keeps the caller's "isnew='0' and ..." valid when queryType is 0 or
		// unknown, so no membership filter is applied.
		String returnSql ="1=1";	
		switch(queryType){
			case 1://自定义组的用户
			{
				// Each membership subquery also counts only the related table's live rows.
				returnSql = "userid in (select userid from UserGroupMap where isnew='0')";
				break;
			}
			case 2://当前登录者的部门
			{
				returnSql = "userid in (Select userid From UserOrgMap Where isnew='0')";
				break;
			}
			case 3://公共群用户
			{
				// 转义单引号，防止拼接SQL被注入
				returnSql = "userid in (Select userid From PublicGroupFriend Where isnew='0' and groupid='"+String.valueOf(otherPara).replace("'", "''")+"')";
				break;
			}
		}
		return returnSql;
	}
	
	/**
	 * 创建用户表不存在时
	 */
	private void Sync_createUserTableIfNotExists() {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Asks sqlite_master whether a table named User exists; CREATE runs only when the count is
		// 0.
		Cursor cursor = db.rawQuery("SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='User'", null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(cursor.getColumnIndex("CNT"));
		}
		cursor.close();
		if(count == 0){
			// The base schema has nine columns. The columns the insert also needs come from
			// updateUserTable, and userid carries no uniqueness constraint here.
			db.execSQL("Create Table IF NOT EXISTS User(userid varchar(50) NOT NULL,loginname text,username text,username_ext text,simplespell text,fullspell text,firstchar text,usershowindex text,isnew text)");
		}
		db.close();

	}

	/**
	 * Runs the given statement as it is and reports true; any SQL error is thrown to the caller,
	 * not caught.
	 */
	private boolean Sync_addUserWithList(String strSql) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		db.execSQL(strSql);
		db.close();
		return true;
	}

	private boolean Sync_updateIsNewStatus() {
		boolean result = false;
		LZSharePreferenceUtil spUtil = LZImApplication.getInstance().getSpUtil();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = lzimdbHelper.getWritableDatabase();
			// The preference flag picks an incremental merge keyed on updatetype codes ('1'
			// changed, '2' added, '3' removed). Otherwise the pending rows fully replace the live
			// ones.
			if (spUtil.getLoginUserDataIsChange()) {
				db.execSQL("update User set isnew='0',updatetype='0' Where updatetype = '1' ");//修改过
				// Removes every row, live or pending, for any user that has a pending row with
				// updatetype '2', including that pending row itself.
				db.execSQL("Delete From User Where userid in (select userid from User  where isnew ='1' and updatetype='2')");//新加
				// Must run before the next statement, which rewrites updatetype '3' to '0'. After
				// that rewrite this subquery would find nothing, and the old live copy would stay
				// beside the new one.
				db.execSQL("Delete From User Where isnew ='0' and userid in (select userid from User  where isnew ='1' and updatetype='3')");//删除
				// Pending rows with other codes, such as '4', are not changed by this branch
				// unless a delete above removed their user.
				db.execSQL("update User set isnew='0',updatetype='0' Where updatetype = '3' ");//删除的也要改下字段
				spUtil.setLoginUserDataIsChange(false);
				result = true;
			} else {
				// Full reload: drop all live rows, then promote every pending row to live.
				db.execSQL("Delete From User Where isnew = '0'");
				db.execSQL("update User set isnew='0'");

				// 去除数据库中用户数据完全相同的数据
				db.execSQL("delete from User where rowid not in ( select rowid From (select userid,isnew ,max(rowid) as rowid from User group by  userid,isnew) d)");
				// The flag is cleared only after every statement succeeded, so a failed merge
				// leaves it set for the next attempt.
				spUtil.setLoginUserDataIsChange(false);
				result = true;
			}
		} catch (Exception e) {
			result = false;
			L.d(TAG, "登录获取User数据后更新状态发生异常: " + e.getMessage());
		} finally {
			if (db != null) {
				db.close();
				L.d(TAG, "登录获取User数据更新状态后，关闭数据库UserDB");
			}
			if(cursor != null){
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * For each pending row with updatetype '4', copies its orgname and orgnameen onto the live,
	 * unchanged row with the same userid. The pending rows themselves are left in place.
	 */
	private boolean Sync_updateUserOrgMapStatus(){
		String sql = "Select userid,orgname,orgnameen From User Where isnew='1' and updatetype='4'";
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = lzimdbHelper.getWritableDatabase();
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				String userid = cursor.getString(cursor.getColumnIndex("userid"));
				String orgname = cursor.getString(cursor.getColumnIndex("orgname"));
				String orgnameen = cursor.getString(cursor.getColumnIndex("orgnameen"));
				// Bound arguments keep names with quotes out of the SQL text; userid is compared
				// exactly, since inserts store it upper-cased.
				db.execSQL("Update User Set orgname=?,orgnameen=? Where userid=? and isnew='0' and updatetype='0'",new String[]{orgname,orgnameen,userid});
			}
		}catch(Exception e){
			L.d(TAG, "批量更新部门人员关系用户数据状态发生异常: " + e.getMessage());
			return false;
		}finally{
			if (db != null) {
				db.close();
			}
			if(cursor != null){
				cursor.close();
			}
			L.d(TAG, "批量更新部门人员关系用户数据状态正常完成");
		}
		return true;
	}
	
	/**
	 * 删除状态为1的无用数据
	 * 
	 * @param count
	 * @return
	 */
	private boolean Sync_deleteIsNewStatusFor1(int count) {
		SQLiteDatabase db = null;
		try {
			db = lzimdbHelper.getWritableDatabase();
			db.execSQL("Delete From User Where isnew = '1'");
			db.close();
		} catch (Exception e) {
			// The database is closed before retrying, so every attempt opens a fresh one from the
			// helper.
			if (db != null && db.isOpen()) {
				db.close();
			}
			L.d(TAG, "删除状态为1的冗余数据出错了！");
			if (count <= 5) {
				return Sync_deleteIsNewStatusFor1(count + 1);
			}
			return false;

		}
		return true;
	}

	/**
	 * 用户数据更新获取失败时删除UserTable中数据表存有没用的新用户数据
	 * 
	 * @return
	 */
	private boolean Sync_deleteUserWithLoginDataFailed() {
		// Same delete as the retrying variant, but a single attempt whose exceptions reach the
		// caller.
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		db.execSQL("delete from User where isnew='1'");
		db.close();
		return true;
	}
	
	private boolean Sync_deleteUserWithUserIDAndIsNew0(String userid, int updateType) {
		SQLiteDatabase db = null;
		boolean result = false;
		try {
			db = lzimdbHelper.getWritableDatabase();
			// Removes only the live copy of the user; a pending copy with isnew '1' stays.
			db.execSQL("delete from User where isnew='0' and userid=? ", new String[] { userid });
			result = true;
		} catch (Exception e) {
			L.d(TAG, "删除用户数据发生异常: " + e.getMessage());
			result = false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	private boolean Sync_deleteUserWithTest() {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		db.execSQL("delete from User");
		db.close();
		return true;
	}

	/** 根据userid获取最近聊天所需的用户信息 */
	private ConcurrentHashMap<String, String> Sync_getChatRecentSomeInfo(String userid) {
		ConcurrentHashMap<String, String> result = null;
		LZImApplication lzImApplication = LZImApplication.getInstance();
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// myshow is 0 when the user has no OnlineUser row (show is null from the left join) or
		// show is 'xa', else 1. So show 'dnd' gives 1 and 'xa' gives 0.
		String sql = "select username_ext,usernameen_ext,queryfield,show,status, case when show ='xa' or show is null then 0 else 1 end as myshow,show as showstatus From User a left outer join OnlineUser b on a.userid = b.userid Where a.isnew='0' and upper(a.UserID) = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { userid.toUpperCase(Locale.US) });
		// Only the first matching row is read, even if several live rows share the id.
		if (cursor.moveToFirst()) {
			String username_ext_cursor = "";
			String usernameen_ext_cursor = "";
			String queryField_cursor = "";
			result = new ConcurrentHashMap<String, String>();
			String showStatus = cursor.getString(cursor.getColumnIndex("showstatus"));
			username_ext_cursor = cursor.getString(cursor.getColumnIndex("username_ext"));
			usernameen_ext_cursor = cursor.getString(cursor.getColumnIndex("usernameen_ext"));
			queryField_cursor = cursor.getString(cursor.getColumnIndex("queryfield"));
			// Null or empty columns become "", so the map never holds null (ConcurrentHashMap
			// rejects null values).
			if (!TextUtils.isEmpty(username_ext_cursor)) {
				result.put("username_ext", username_ext_cursor);
			} else {
				result.put("username_ext", "");
			}
			if (!TextUtils.isEmpty(usernameen_ext_cursor)) {
				result.put("usernameen_ext", usernameen_ext_cursor);
			} else {
				result.put("usernameen_ext", "");
			}
			if (!TextUtils.isEmpty(queryField_cursor)) {
				result.put("queryfield", queryField_cursor);
			} else {
				result.put("queryfield", "");
			}
			// senderid is the argument as the caller passed it, not the upper-cased stored id.
			result.put("senderid", userid);
			if (!TextUtils.isEmpty(showStatus)) {
				result.put("showstatus", showStatus);
			} else {
				result.put("showstatus", "");
			}
			// The logged-in user is always reported online. myshow comes back as the text "1" or
			// "0".
			if (lzImApplication.getSpUtil().getCurrentUserID().equals(userid) || cursor.getString(cursor.getColumnIndex("myshow")).equals("1")) {
				result.put("userModelIsOnLine", "true");
			} else {
				result.put("userModelIsOnLine", "false");
			}
		}
		cursor.close();
		db.close();
		return result;
	}
	
	/**
	 * 根据userid获取UserModel
	 * 
	 * @param userID,isGetUserInfoModel
	 * @return
	 */
	private UserModel Sync_getUserModel(String userID,boolean isGetUserInfoModel){
		UserModel userModel = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// A read-only query, so a readable database is enough here.
			db = lzimdbHelper.getReadableDatabase();
			String sql = "select userid,loginname,username,username_ext,simplespell,fullspell,firstchar,usershowindex,orgname,opname,usernameen,usernameen_ext,orgnameen,opnameen,queryfield,myshow,showstatus,updatetype  from ( select a.*, case when show ='xa' or show is null then 0 else 1 end as myshow,show as showstatus  From User a left outer join OnlineUser b on a.userid = b.userid  Where a.isnew='0' and upper(a.UserID) = ? ) b";
			cursor = db.rawQuery(sql, new String[] { userID.toUpperCase(Locale.US) });
			if (cursor.moveToFirst()) {
				userModel = new UserModel();
				// The id is copied from the argument, not from the stored upper-case column.
				userModel.userid = userID;
				userModel.loginname = cursor.getString(cursor.getColumnIndex("loginname"));
				userModel.username = cursor.getString(cursor.getColumnIndex("username"));
				userModel.username_ext = cursor.getString(cursor.getColumnIndex("username_ext"));
				userModel.simplespell = cursor.getString(cursor.getColumnIndex("simplespell"));
				userModel.fullspell = cursor.getString(cursor.getColumnIndex("fullspell"));
				userModel.firstchar = cursor.getString(cursor.getColumnIndex("firstchar"));
				// Integer.valueOf parses the text column. A null or non-numeric value throws, the
				// exception is caught below, and the partly filled model is still returned.
				userModel.usershowindex = Integer.valueOf(cursor.getString(cursor.getColumnIndex("usershowindex")));
				userModel.updateType = Integer.valueOf(cursor.getString(cursor.getColumnIndex("updatetype")));
				/*----当前登录用户默认是在线状态---*/
				if(LZImApplication.getInstance().getSpUtil().getCurrentUserID().equals(userID) || cursor.getString(cursor.getColumnIndex("myshow")).equals("1")){
					userModel.isonline = true;
				}else{
					userModel.isonline = false;
				}
				userModel.onlineMode = cursor.getString(cursor.getColumnIndex("showstatus"));
				userModel.orgname = cursor.getString(cursor.getColumnIndex("orgname"));
				userModel.opname = cursor.getString(cursor.getColumnIndex("opname"));
				userModel.usernameen = cursor.getString(cursor.getColumnIndex("usernameen"));
				userModel.usernameen_ext = cursor.getString(cursor.getColumnIndex("usernameen_ext"));
				userModel.orgnameen = cursor.getString(cursor.getColumnIndex("orgnameen"));
				userModel.opnameen = cursor.getString(cursor.getColumnIndex("opnameen"));
				userModel.queryfield = cursor.getString(cursor.getColumnIndex("queryfield"));
			}
		}catch(Exception e){
			L.d(TAG, "根据userid获取UserModel发生异常： "+e.getMessage());				
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if(db != null){
				db.close();
			}
		}
		return userModel;
	}

	/**
	 * 根据用户userID或jid获取UserModel实例
	 * 
	 * @param userID
	 * @return
	 */
	private UserModel Sync_getUserModelByIdOrJid(String userID) {
		UserModel userModel = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		//将传进来的userID当做jid，根据在线用户数据获取对应的userID
		OnlineUserDB onlineUserDB = new OnlineUserDB(context);
		// Tries the input as a JID first; if OnlineUser knows it, the matching user id replaces
		// it.
		OnlineUserModel onlineUserModel = onlineUserDB.getOnlineUserModelByUserJID(userID);
		if (onlineUserModel != null) {
			userID = onlineUserModel.getUserID();
		}
		//先按userID进行取数据，没有数据时再按登录账号去取数据
		userModel = getUserModel(userID);
		if(userModel != null){
			return userModel;
		}
		// The login-name fallback runs only when '@' appears after the first character.
		// "Zhang@host/res" gives loginName "zhang", which is compared to lower(loginname), so case
		// does not matter.
		if (userID.indexOf("@") > 0) {
			String loginName = userID.substring(0, userID.indexOf("@")).toLowerCase(Locale.US);
			try {
				db = lzimdbHelper.getWritableDatabase();
				// This select list has no loginname or queryfield, so those fields stay unset on a
				// model found this way.
				String sql = "select userid,loginname,username,username_ext,simplespell,fullspell,firstchar,usershowindex,orgname,opname,usernameen,usernameen_ext,orgnameen,opnameen,myshow,showstatus,updatetype  from ( " + "select a.*,  case  when show ='xa' or show is null then 0 else 1 end as myshow,show as showstatus From User a left outer join OnlineUser b on a.userid = b.userid  Where a.isnew='0' and lower(a.loginname)=? ) b ";
				cursor = db.rawQuery(sql, new String[] { loginName });
				if (cursor.moveToFirst()) {
					userModel = new UserModel();
					// Unlike getUserModel, the id comes from the stored row, which is upper-cased.
					userModel.setUserID(cursor.getString(cursor.getColumnIndex("userid")));
					userModel.setUserName(cursor.getString(cursor.getColumnIndex("username")));
					userModel.setUserName_Ext(cursor.getString(cursor.getColumnIndex("username_ext")));
					userModel.setSimpleSpell(cursor.getString(cursor.getColumnIndex("simplespell")));
					userModel.setFullSpell(cursor.getString(cursor.getColumnIndex("fullspell")));
					userModel.setFirstChar(cursor.getString(cursor.getColumnIndex("firstchar")));
					userModel.setUserShowIndex(Integer.valueOf(cursor.getString(cursor.getColumnIndex("usershowindex"))));
					userModel.setUpdateType(Integer.valueOf(cursor.getString(cursor.getColumnIndex("updatetype"))));
					/*----当前登录用户默认是在线状态---*/
					if (LZImApplication.getInstance().getSpUtil().getCurrentUserID().equals(cursor.getString(cursor.getColumnIndex("userid"))) || cursor.getString(cursor.getColumnIndex("myshow")).equals("1")) {
						userModel.setIsOnline(true);
					} else {
						userModel.setIsOnline(false);
					}
					userModel.setOnlineMode(cursor.getString(cursor.getColumnIndex("showstatus")));
					if(cursor.getColumnIndex("orgname") != -1){
						userModel.setOrgName(cursor.getString(cursor.getColumnIndex("orgname")));
					}
					if(cursor.getColumnIndex("opname") != -1){
						userModel.setOPName(cursor.getString(cursor.getColumnIndex("opname")));
					}
					if(cursor.getColumnIndex("usernameen") != -1){
						userModel.setUserNameEn(cursor.getString(cursor.getColumnIndex("usernameen")));
					}
					if(cursor.getColumnIndex("usernameen_ext") != -1){
						userModel.setUserNameEn_Ext(cursor.getString(cursor.getColumnIndex("usernameen_ext")));
					}
					if(cursor.getColumnIndex("orgnameen") != -1){
						userModel.setOrgNameEn(cursor.getString(cursor.getColumnIndex("orgnameen")));
					}
					if(cursor.getColumnIndex("opnameen") != -1){
						userModel.setOPNameEn(cursor.getString(cursor.getColumnIndex("opnameen")));
					}
				}	
			} catch (Exception e) {
				L.d(TAG, "根据用户userid或jid，获取userModel发生异常: " + e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return userModel;
	}

	/**
	 *  获取好友分组的用户信息
	 * */
	private ArrayList<UserModel> Sync_getUsersAndSortList(int queryType,String otherPara,boolean isOnlineFact,String searchCondition) {
		ArrayList<UserModel> userModelList = new ArrayList<UserModel>();
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Replaces null with "" so the concatenation below does not insert the text "null".
		if (TextUtils.isEmpty(searchCondition)) {
			searchCondition = "";
		}
		final String nameOrderBy;
		// Language setting 2 sorts by username; any other value sorts by fullspell.
		if(LZImApplication.getInstance().getSpUtil().getLZIMLanguage() == 2){
			nameOrderBy = "username";
		}else{
			nameOrderBy = "fullspell";
		}
		if (isOnlineFact) {//获取好友列表及实际在线状态
			// searchCondition goes in verbatim after the filter, so it must bring its own
			// connector, for example " and ...". Rows sort by first letter, then online before
			// offline within each letter, then by name.
			String Sql = "select userid,username,username_ext,simplespell,fullspell,firstchar,usershowindex,myshow,showstatus,orgname,opname,usernameen,usernameen_ext,orgnameen,opnameen,updatetype from (" + " select a.*,  case  when show ='xa' or show is null then 0 else 1 end as myshow,show as showstatus From User a left outer join OnlineUser b on a.userid = b.userid ) Where isnew='0' and " + getFilterSqlByType(queryType,otherPara) + " "+ searchCondition + " Order by firstchar,myshow desc," + nameOrderBy;
			L.d(TAG, "---:" + Sql);
			Cursor cursor = db.rawQuery(Sql, null);
			while (cursor.moveToNext()) {
				UserModel userModel = new UserModel();
				userModel.setUserID(cursor.getString(cursor.getColumnIndex("userid")));
				userModel.setUserName(cursor.getString(cursor.getColumnIndex("username")));
				userModel.setUserName_Ext(cursor.getString(cursor.getColumnIndex("username_ext")));
				userModel.setSimpleSpell(cursor.getString(cursor.getColumnIndex("simplespell")));
				userModel.setFullSpell(cursor.getString(cursor.getColumnIndex("fullspell")));
				userModel.setFirstChar(cursor.getString(cursor.getColumnIndex("firstchar")));
				userModel.setUserShowIndex(Integer.valueOf(cursor.getString(cursor.getColumnIndex("usershowindex"))));
				userModel.setUpdateType(Integer.valueOf(cursor.getString(cursor.getColumnIndex("updatetype"))));
				// Here online means only myshow; the logged-in user is not forced online as in the
				// single-user lookups.
				userModel.setIsOnline(!cursor.getString(cursor.getColumnIndex("myshow")).equals("0"));
				userModel.setOnlineMode(cursor.getString(cursor.getColumnIndex("showstatus")));
				if(cursor.getColumnIndex("orgname") != -1){
					userModel.setOrgName(cursor.getString(cursor.getColumnIndex("orgname")));
				}
				if(cursor.getColumnIndex("opname") != -1){
					userModel.setOPName(cursor.getString(cursor.getColumnIndex("opname")));
				}
				if(cursor.getColumnIndex("usernameen") != -1){
					userModel.setUserNameEn(cursor.getString(cursor.getColumnIndex("usernameen")));
				}
				if(cursor.getColumnIndex("usernameen_ext") != -1){
					userModel.setUserNameEn_Ext(cursor.getString(cursor.getColumnIndex("usernameen_ext")));
				}
				if(cursor.getColumnIndex("orgnameen") != -1){
					userModel.setOrgNameEn(cursor.getString(cursor.getColumnIndex("orgnameen")));
				}
				if(cursor.getColumnIndex("opnameen") != -1){
					userModel.setOPNameEn(cursor.getString(cursor.getColumnIndex("opnameen")));
				}
				userModelList.add(userModel);
			}
			cursor.close();
		} else {//查询所有好友，不区分在线状态
			String Sql = "select userid,username,username_ext,simplespell,fullspell,firstchar,usershowindex,myshow,orgname,opname,usernameen,usernameen_ext,orgnameen,opnameen from (" + " select a.*,  case  when show ='xa' or show is null then 0 else 1 end as myshow From User a left outer join OnlineUser b on a.userid = b.userid ) Where isnew='0' and " + getFilterSqlByType(queryType,otherPara) + " Order by firstchar," + nameOrderBy;
			Cursor cursor = db.rawQuery(Sql, null);		
			while (cursor.moveToNext()) {
				UserModel userModel = new UserModel();
				userModel.setUserID(cursor.getString(cursor.getColumnIndex("userid")));
				userModel.setUserName(cursor.getString(cursor.getColumnIndex("username")));
				userModel.setUserName_Ext(cursor.getString(cursor.getColumnIndex("username_ext")));
				userModel.setSimpleSpell(cursor.getString(cursor.getColumnIndex("simplespell")));
				userModel.setFullSpell(cursor.getString(cursor.getColumnIndex("fullspell")));
				userModel.setFirstChar(cursor.getString(cursor.getColumnIndex("firstchar")));
				userModel.setUserShowIndex(Integer.valueOf(cursor.getString(cursor.getColumnIndex("usershowindex"))));
				// 此模式下统一视为在线
				userModel.setIsOnline(true);
				// Presence mode is reported as Smack's chat mode for every row, whatever the real
				// presence.
				userModel.setOnlineMode(Presence.Mode.chat.toString());
				if(cursor.getColumnIndex("orgname") != -1){
					userModel.setOrgName(cursor.getString(cursor.getColumnIndex("orgname")));
				}
				if(cursor.getColumnIndex("opname") != -1){
					userModel.setOPName(cursor.getString(cursor.getColumnIndex("opname")));
				}
				if(cursor.getColumnIndex("usernameen") != -1){
					userModel.setUserNameEn(cursor.getString(cursor.getColumnIndex("usernameen")));
				}
				if(cursor.getColumnIndex("usernameen_ext") != -1){
					userModel.setUserNameEn_Ext(cursor.getString(cursor.getColumnIndex("usernameen_ext")));
				}
				if(cursor.getColumnIndex("orgnameen") != -1){
					userModel.setOrgNameEn(cursor.getString(cursor.getColumnIndex("orgnameen")));
				}
				if(cursor.getColumnIndex("opnameen") != -1){
					userModel.setOPNameEn(cursor.getString(cursor.getColumnIndex("opnameen")));
				}
				userModelList.add(userModel);
			}
			cursor.close();
		}
		db.close();
		return userModelList;
	}

	/**
	 * 获取在登录数据更新后用户表中需要更新数据数量
	 * @param queryType: 0，获取在用户表在登录数据更新后最新数量；
	 * 					1，获取在用户表中在登录数据更新后异常数据数量。
	 * @return
	 */
	private int Sync_getUserCountWithLogin(int queryType) {
		int count = 0;
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		Cursor cursor = null;
		switch(queryType){
			case 0:
				// Counts live rows.
				cursor = db.rawQuery("SELECT COUNT(*)  as CNT FROM User where isnew='0'",null);
				break;
			case 1:
				// Counts pending rows still waiting to be merged or discarded.
				cursor = db.rawQuery("SELECT COUNT(*)  as CNT FROM User where isnew='1'",null);
				break;
		}
		if (cursor.moveToFirst()) {
			count = cursor.getInt(cursor.getColumnIndex("CNT"));
		}
		cursor.close();
		db.close();
		return count;
	}
}
