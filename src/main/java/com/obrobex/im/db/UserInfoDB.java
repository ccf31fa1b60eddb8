/*
 * Stores one row of profile data per user in the UserInfo table, keyed by the upper-cased user ID:
 * signature, current and old icon path, mobile, phone and email. Rows can be read back singly,
 * loaded in bulk into the LZImApplication caches, counted, or listed as icon paths. Most public
 * methods follow LZDataManager.isUserSynchronized: when it is set they hold the shared helper's
 * monitor around the matching Sync_ method, otherwise they take no lock. getUserInfoModel and
 * getUserFreshFilePath take no lock and build a fresh LZIMDBHelper on each call. Every Sync_
 * method opens a database and closes it before returning.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obrobex.im.bean.UserInfoModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserInfoDB {
	private static final String TAG = "UserInfoDB";
	/**
	 * Keeps the replace calls in addUserInfoWithList from being made on null.
	 */
	private static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}
		
	private Context	context;
	private LZIMDBHelper lzimdbHelper;
	
	/**
	 * The helper chosen here is fixed for the life of the instance. The lock decision in each
	 * method reads the flag on every call.
	 */
	public UserInfoDB(Context context){
		if (LZDataManager.isUserSynchronized) {
			lzimdbHelper = LZIMDBHelper.getInstance(context);
		}else {
			lzimdbHelper = new LZIMDBHelper(context);
		}
		this.context = context;
	}

	/** 创建表 */
	public void createUserInfoTableIfNotExists() {
		if (LZDataManager.isUserSynchronized) {
			synchronized(lzimdbHelper) {
				Sync_createUserInfoTableIfNotExists();
			}
		}else {
			Sync_createUserInfoTableIfNotExists();
		}
	}

	/**
	 * 批量添加或更新用户信息
	 * @param insertUserModels
	 */
	public boolean addUserInfoWithList(ArrayList<UserInfoModel> insertUserModels) {
		boolean boolarray = true;
		int size = insertUserModels.size();
		if (size > LZIMDBHelper.MAX_COMPOUND_SELECT) {
			// SQLite takes at most MAX_COMPOUND_SELECT terms in one compound select, so the list goes in parts.
			boolean result = true;
			// Each sublist goes back into this method and takes the single-statement path below;
			// with a limit of N, 2N+1 rows make parts of N, N and 1. The recursive call sits left
			// of && so every part is written even after one reports false, and the result is true
			// only if all parts were.
			for (int start = 0; start < size; start += LZIMDBHelper.MAX_COMPOUND_SELECT) {
				result = addUserInfoWithList(new ArrayList<UserInfoModel>(insertUserModels.subList(start, Math.min(start + LZIMDBHelper.MAX_COMPOUND_SELECT, size)))) && result;
			}
			return result;
		}
		if (size > 0) {
			// The rows of a part go into a single INSERT statement built from SELECTs joined by
			// "union all". An empty list returns true without opening the database.
			String strSql = "INSERT OR REPLACE INTO UserInfo (UI_UserID,UI_PersonalMsg,UI_FreshFilePath,UI_Mobile,UI_TelePhone,UI_Email)";
			for (int i = 0; i < size; i++) {
				UserInfoModel userInfo = insertUserModels.get(i);
				// "union all" goes before every row but the first, joining one SELECT per user.
				if (i != 0)
					strSql += " union all";
				String personalMsg = userInfo.getPersonalMsg();
				// A null personal message, icon path, mobile, phone or email is stored as an
				// empty string.
				if(null==personalMsg)
					personalMsg="";
				// Single quotes are doubled inside each literal, so O'Neil becomes 'O''Neil'. The
				// user ID is upper-cased with Locale.US to match every lookup, and a null ID
				// throws here. UI_OldFilePath is not listed, so when REPLACE removes an existing
				// row with the same UI_UserID, the new row leaves that column NULL.
				strSql += String.format(" Select '%s','%s','%s','%s','%s','%s'", userInfo.getUserID().toUpperCase(Locale.US).replace("'", "''"),personalMsg.replace("'", "''"), emptyIfNull(userInfo.getFreshFilePath()).replace("'", "''"),emptyIfNull(userInfo.getMobile()).replace("'", "''"),emptyIfNull(userInfo.getTelePhone()).replace("'", "''"),emptyIfNull(userInfo.getEmail()).replace("'", "''"));
			}
			// Only executing the finished statement holds the lock; building the string runs
			// outside it.
			if (LZDataManager.isUserSynchronized) {
				synchronized(lzimdbHelper) {
					boolarray = Sync_addUserInfoWithList(strSql);
				}
			}else {
				boolarray = Sync_addUserInfoWithList(strSql);
			}
		}
		return boolarray;
	}
	
	/**
	 * 增加或更新用户信息
	 * @param updateModel
	 */
	public boolean addUserInfoWithModel(UserInfoModel updateModel) {
		boolean boolarray = false;
		if (LZDataManager.isUserSynchronized) {
			synchronized(lzimdbHelper) {
				boolarray = Sync_addUserInfoWithModel(updateModel);
			}
		}else {
			boolarray = Sync_addUserInfoWithModel(updateModel);
		}
		return boolarray;
	}
	
	/**
	 * 更新用户个人签名信息
	 * @param personalMsg
	 * @param userID
	 */
	public boolean updatePersonalMsg(String personalMsg, String userID) {
		boolean boolarray = false;
		if (LZDataManager.isUserSynchronized) {
			synchronized(lzimdbHelper) {
				boolarray = Sync_updatePersonalMsg(personalMsg, userID);
			}
		}else {
			boolarray = Sync_updatePersonalMsg(personalMsg, userID);
		}
		return boolarray;
	}
	
	/**
	 * 更新用户头像
	 * @param personalIcon
	 * @param userID
	 */
	public boolean updatePersonalIcon(String personalIcon, String userID) {
		boolean boolarray = false;
		if (LZDataManager.isUserSynchronized) {
			synchronized(lzimdbHelper) {
				boolarray = Sync_updatePersonalIcon(personalIcon, userID);
			}
		}else {
			boolarray = Sync_updatePersonalIcon(personalIcon, userID);
		}
		return boolarray;
	}
	
	/**
	 * 获得用户信息
	 */
	public UserInfoModel getUserInfoModel(String userID) {
		// Goes straight to the reader with no lock, whatever isUserSynchronized holds.
		return Sync_getUserInfoModel(userID);
	}
	
	/**
	 * 获取用户个人签名信息
	 * @param userID
	 */
	public String getUserPersonalMsg(String userID) {
		String userPersonalMsg = null;
		if (LZDataManager.isUserSynchronized) {
			synchronized(lzimdbHelper) {
				userPersonalMsg = Sync_getUserPersonalMsg(userID);
			}
		}else {
			userPersonalMsg = Sync_getUserPersonalMsg(userID);
		}
		return userPersonalMsg;
	}
	

	/**
	 * 获取个人头像路径
	 * @param userID
	 */
	public String getUserFreshFilePath(String userID) {
		// No lock is taken here either.
		return Sync_getUserFreshFilePath(userID);
	}
	/**
	 * 初次登录后将所有用户个人头像信息添加到缓存中
	 */
	public boolean getAllUserInfoModelToCache(){
		// The result is whatever Sync_getAllUserInfoModelToCache returns, which is true in every
		// case.
		boolean bool = false;
		if (LZDataManager.isUserSynchronized) {
			synchronized(lzimdbHelper) {
				bool = Sync_getAllUserInfoModelToCache();
			}
		}else {
			bool = Sync_getAllUserInfoModelToCache();
		}
		return bool;
	}
	
	/**
	 * 获取所有用户的个数
	 */
	public int getAllUserInfoCountWithLogin() {
		int count = 0;
		if (LZDataManager.isUserSynchronized) {
			synchronized(lzimdbHelper) {
				count = Sync_getAllUserInfoCountWithLogin();
			}
		}else {
			count = Sync_getAllUserInfoCountWithLogin();
		}
		return count;
	}
	
	/**
	 * 获取所有用户的头像
	 */
	public List<String> getAllUserHeadIcon() {
		List<String> userIconList = null;
		if (LZDataManager.isUserSynchronized) {
			synchronized(lzimdbHelper) {
				userIconList = Sync_getAllUserHeadIcon();
			}
		}else {
			userIconList = Sync_getAllUserHeadIcon();
		}
		return userIconList;
	}
	
	/** 创建表 **/
	private void Sync_createUserInfoTableIfNotExists() {
		String createTableSql = "Create Table IF NOT EXISTS UserInfo(" +
								"UI_UserID varchar(50) PRIMARY KEY NOT NULL," +
								"UI_PersonalMsg text," +
								"UI_FreshFilePath text," +
								"UI_OldFilePath text," +
								"UI_Mobile text," +
								"UI_TelePhone text," +
								"UI_Email text)";
		// UI_UserID is the primary key. That lets INSERT OR REPLACE overwrite a user's row instead
		// of adding a second one.
		SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
		String strSql = "SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='UserInfo'";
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
	

	/**
	 * 批量添加或更新用户信息
	 * @param strSql
	 */
	private boolean Sync_addUserInfoWithList(String strSql) {
		// The part is one INSERT statement, so SQLite stores all its rows or none. An error is
		// thrown to the caller rather than returned as false.
		SQLiteDatabase database = lzimdbHelper.getWritableDatabase();
		database.execSQL(strSql);
		database.close();
		return true;
	}
	
	/**
	 * 增加或更新用户信息
	 * @param updateModel
	 */
	private boolean Sync_addUserInfoWithModel(UserInfoModel updateModel) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Values are bound as parameters, so no quoting is needed. A REPLACE of an existing user
		// also leaves UI_OldFilePath NULL, as in the list path.
		String strSql = "INSERT OR REPLACE INTO UserInfo (UI_UserID,UI_PersonalMsg,UI_FreshFilePath,UI_Mobile,UI_TelePhone,UI_Email) VALUES (?,?,?,?,?,?)";
		db.execSQL(strSql,new String[] {updateModel.userId.toUpperCase(Locale.US), updateModel.personalmsg,
				updateModel.freshFilePath,updateModel.mobile,updateModel.telephone,updateModel.email});
		db.close();
		return true;
	}
	
	/**
	 * 更新个人头像
	 */
	private boolean Sync_updatePersonalIcon(String personalIcon,String userID) {
		// An UPDATE that matches no row changes nothing and still returns true, so an unknown user
		// ID is not reported.
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		db.execSQL("update UserInfo set UI_FreshFilePath=? where UI_UserID=? ", new String[] {personalIcon,userID.toUpperCase(Locale.US)});
		db.close();
		return true;
	}
	
	/**
	 * 更新用户个人签名信息
	 * @param personalMsg
	 * @param userID
	 */
	private boolean Sync_updatePersonalMsg(String personalMsg,String userID) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Like the icon update, this only touches an existing row and reports true even when none
		// matched.
		db.execSQL("update UserInfo set UI_PersonalMsg=? where UI_UserID=? ", new String[] {personalMsg,userID.toUpperCase(Locale.US)});
		db.close();
		return true;
	}
	
	/**
	 * 获得用户信息
	 */
	private UserInfoModel Sync_getUserInfoModel(String userID) {
		// Returns null both when no row matches and when an exception is caught and logged. For a
		// found row, each text column that is NULL or empty becomes "", so every field of the
		// model is non-null.
		UserInfoModel userInfoModel = null;
		SQLiteDatabase db = null;
		Cursor mCursor = null;
		try {
			// Reads through a new LZIMDBHelper of its own instead of the instance's helper.
			db = new LZIMDBHelper(context).getReadableDatabase();
			mCursor = db.rawQuery("Select UI_UserID,UI_PersonalMsg,UI_FreshFilePath,UI_OldFilePath,UI_Mobile,UI_TelePhone,UI_Email from UserInfo Where UI_UserID=?", new String[] { userID.toUpperCase(Locale.US) });
			if (mCursor.moveToFirst()) {
				userInfoModel = new UserInfoModel();
				String personalmsg = mCursor.getString(mCursor.getColumnIndex("UI_PersonalMsg"));
				String freshfilePath = mCursor.getString(mCursor.getColumnIndex("UI_FreshFilePath"));
				String oldfilePath= mCursor.getString(mCursor.getColumnIndex("UI_OldFilePath"));
				String mobile= mCursor.getString(mCursor.getColumnIndex("UI_Mobile"));
				String telephone= mCursor.getString(mCursor.getColumnIndex("UI_TelePhone"));
				String email= mCursor.getString(mCursor.getColumnIndex("UI_Email"));
				String userId = mCursor.getString(mCursor.getColumnIndex("UI_UserID"));

				if (TextUtils.isEmpty(personalmsg))
					personalmsg = "";
				if (TextUtils.isEmpty(freshfilePath))
					freshfilePath = "";
				if (TextUtils.isEmpty(oldfilePath))
					oldfilePath = "";
				if (TextUtils.isEmpty(mobile))
					mobile = "";
				if(TextUtils.isEmpty(telephone))
					telephone = "";
				if(TextUtils.isEmpty(email))
					email = "";
				userInfoModel.userId = userId;
				userInfoModel.personalmsg = personalmsg;
				userInfoModel.freshFilePath = freshfilePath;
				userInfoModel.oldFilePath = oldfilePath;
				userInfoModel.mobile = mobile;
				userInfoModel.telephone = telephone;
				userInfoModel.email = email;
			}
		} catch (Exception e) {
			L.d(TAG, "从数据库中获取userinfomodel发生异常 "+e.getMessage());
			userInfoModel = null;
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return userInfoModel;
	}
	
	/**
	 * 获取用户个人签名信息
	 * @param userID
	 */
	private String Sync_getUserPersonalMsg(String userID) {
		String userPersonalMsg = null;
		// Returns null when the user has no row or the column is NULL. Empty strings come back as
		// they are, unlike in Sync_getUserInfoModel.
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		Cursor mCursor = db.rawQuery("Select UI_PersonalMsg from UserInfo Where UI_UserID=?", new String[] { userID.toUpperCase(Locale.US) });
		if (mCursor.moveToFirst()) {
			userPersonalMsg = mCursor.getString(mCursor.getColumnIndex("UI_PersonalMsg"));
		}
		mCursor.close();
		db.close();
		return userPersonalMsg;
	}
	

	/**
	 * 获取个人头像路径
	 * @param userID
	 */
	private String Sync_getUserFreshFilePath(String userID) {
		// Returns null for a missing row, a NULL column, or an exception, which is only logged.
		String userFreshFilePath = null;
		SQLiteDatabase db = null;
		Cursor mCursor = null;
		try {
			db = new LZIMDBHelper(context).getReadableDatabase();
			mCursor = db.rawQuery("Select UI_FreshFilePath from UserInfo Where UI_UserID=?", new String[] { userID.toUpperCase(Locale.US) });
			if (mCursor.moveToFirst()) {
				userFreshFilePath = mCursor.getString(mCursor.getColumnIndex("UI_FreshFilePath"));
			}
		} catch (Exception e) {
			L.d(TAG, "获取用户头像路径产生异常: " + e.getMessage());
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return userFreshFilePath;
	}
	
	/**
	 * 初次登录后将所有用户个人头像信息添加到缓存中
	 */
	private boolean Sync_getAllUserInfoModelToCache() {
		// Walks every UserInfo row and adds each user's icon path and signature to the
		// LZImApplication caches under the stored user ID, with NULL and empty values passed as
		// "". An exception stops the walk; rows cached before it stay cached, and the method still
		// returns true.
		String strSql = "Select UI_UserID,UI_PersonalMsg,UI_FreshFilePath,UI_OldFilePath,UI_Mobile,UI_TelePhone,UI_Email from UserInfo";
		SQLiteDatabase db = null;
		Cursor mCursor = null;
		try {
			db = lzimdbHelper.getReadableDatabase();
			mCursor = db.rawQuery(strSql, null);
			while (mCursor.moveToNext()) {
				String personalmsg = mCursor.getString(mCursor.getColumnIndex("UI_PersonalMsg"));
				String freshfilePath = mCursor.getString(mCursor.getColumnIndex("UI_FreshFilePath"));
				String oldfilePath= mCursor.getString(mCursor.getColumnIndex("UI_OldFilePath"));
				String mobile= mCursor.getString(mCursor.getColumnIndex("UI_Mobile"));
				String telephone= mCursor.getString(mCursor.getColumnIndex("UI_TelePhone"));
				String email= mCursor.getString(mCursor.getColumnIndex("UI_Email"));
				String userId = mCursor.getString(mCursor.getColumnIndex("UI_UserID"));

				if (TextUtils.isEmpty(personalmsg))
					personalmsg = "";
				if (TextUtils.isEmpty(freshfilePath))
					freshfilePath = "";
				if (TextUtils.isEmpty(oldfilePath))
					oldfilePath = "";
				if (TextUtils.isEmpty(mobile))
					mobile = "";
				if(TextUtils.isEmpty(telephone))
					telephone = "";
				if(TextUtils.isEmpty(email))
					email = "";
				LZImApplication.getInstance().addUserFreshFilePathToCaches(userId, freshfilePath);
				LZImApplication.getInstance().addUserPersonalToCaches(userId,personalmsg);
			}
		} catch (Exception e) {
			// 读取失败时仍返回true
		} finally {
			if (db != null) {
				db.close();
			}
			if (mCursor != null) {
				mCursor.close();
			}
		}
		return true;
	}
	
	/**
	 * 获取所有用户的个数
	 */
	private int Sync_getAllUserInfoCountWithLogin() {
		// COUNT(*) always yields one row, so size ends as the row count, 0 for an empty table.
		int size = 0;
		SQLiteDatabase	db = lzimdbHelper.getWritableDatabase();
		String strSql = "SELECT COUNT(*)  as CNT FROM UserInfo";
		Cursor mCursor = db.rawQuery(strSql, null);
		if (mCursor.moveToFirst()) {
			int index0 = mCursor.getColumnIndex("CNT");
			size = mCursor.getInt(index0);
		}
		mCursor.close();
		db.close();
		
		return size;
	}
	
	/**
	 * 获取所有用户的头像
	 */

	private List<String> Sync_getAllUserHeadIcon() {

		SQLiteDatabase iconDb = lzimdbHelper.getReadableDatabase();

		String userIcon = "select UI_FreshFilePath from UserInfo";

		Cursor cursor = iconDb.rawQuery(userIcon, null);

		List<String> listHeadicon = new ArrayList<String>();
		while (cursor.moveToNext()) {

			String userHeadName = cursor.getString(cursor

			.getColumnIndex("UI_FreshFilePath"));

			// NULL and empty paths are skipped; users sharing a path add it more than once.
			if (!TextUtils.isEmpty(userHeadName)) {
				// Drops the first character of each path, so "/head/a.png" becomes "head/a.png".
				listHeadicon.add(userHeadName.substring(1, userHeadName.length()));
			}

		}

		cursor.close();
		iconDb.close();
		return listHeadicon;

	}

}
