/*
 * Keeps online-user presence rows in a SQLite table named OnlineUser, reached through
 * LZIMDBHelper. Each public method forwards to a private Sync_ method and, when
 * LZDataManager.isUserSynchronized is set, holds the shared helper's lock around it. Rows carry an
 * isnew text flag: writers store the model's isnew value, updateIsNewStatus drops the '0' rows and
 * turns the rest into '0', and both lookups read only '0' rows whose show is not 'xa'. The table
 * must exist before any other call, and each Sync_ method opens the writable database and closes
 * it on its normal path.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrobex.im.bean.OnlineUserModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.util.L;

import java.util.LinkedList;
import java.util.Locale;

public class OnlineUserDB
{
	private static final String TAG = "OnlineUserDB";
	/**
	 * In synchronized mode this is the shared instance and also the lock monitor; otherwise each
	 * OnlineUserDB gets its own helper.
	 */
	private LZIMDBHelper lzimdbHelper;
	private Context context;
	
	public OnlineUserDB(Context context)
	{
		// The helper chosen here stays for the object's lifetime, while the flag is read again on
		// every call to decide whether to lock.
		if (LZDataManager.isUserSynchronized)
		{
			lzimdbHelper = LZIMDBHelper.getInstance(context);
		}
		else
		{
			lzimdbHelper = new LZIMDBHelper(context);
		}
		this.context = context;
	}
	
	/** @TODO:创建OnlineUserTable
	 */
	public void createOnlineUserTableIfNotExists()
	{
		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				Sync_createOnlineUserTableIfNotExists();
			}
		}
		else
		{
			Sync_createOnlineUserTableIfNotExists();
		}
	}
	
	/** @TODO:添加onlineUser数据模型至数据库
	 */
	public boolean addOnlineUserWithModel(OnlineUserModel onlineUserModel)
	{
		boolean result = true;

		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				result = Sync_addOnlineUserWithModel(onlineUserModel);
			}
		}
		else
		{
			result = Sync_addOnlineUserWithModel(onlineUserModel);
		}
		return result;
	}
	
	/** @TODO:批量添加onlineUser数据模型至数据库
	 */
	public boolean addOnlineUserWithList(LinkedList<OnlineUserModel> insertModels)
	{
		// Upper-cased ids already queued; a later model with the same id in any letter case is
		// skipped, so the first occurrence wins.
		LinkedList<String> useridList = new LinkedList<String>();

		String strSqlDelete = "";
		String strSqlInsert = "";

		int size = insertModels.size();

		if (size > 0)
		{
			// The delete list is left open; Sync_addOnlineUserWithList appends the closing
			// parenthesis. For ids a and b the result is "...in ('A','B'" and "INSERT ... Select
			// 'A',... union all Select 'B',...".
			strSqlDelete = "Delete From OnlineUser Where userid in (";
			strSqlInsert = "INSERT OR REPLACE INTO OnlineUser (userid,userjid,show,status,isnew)";

			for (int i = 0; i < size; i++)
			{
				OnlineUserModel onlineModel = insertModels.get(i);
				String userid = onlineModel.userid;
				if (useridList.contains(userid.toUpperCase(Locale.US)))
					continue;
				useridList.add(userid.toUpperCase(Locale.US));
				// A separator is added only when the current statements already hold a user, so
				// the first model of each batch opens both statements and the separators stay valid.
				if (!strSqlDelete.endsWith("("))
				{
					strSqlDelete += ",";
					strSqlInsert += " union all";
				}
				// Values are inlined as quoted literals, with single quotes doubled by escapeSql,
				// and isnew is written as text.
				strSqlDelete += String.format("'%s'", escapeSql(userid.toUpperCase(Locale.US)));
				strSqlInsert += String.format(" Select '%s','%s','%s','%s','%s'", escapeSql(userid.toUpperCase(Locale.US)), escapeSql(onlineModel.userjid), escapeSql(onlineModel.show), escapeSql(onlineModel.status), onlineModel.isnew + "");
				// Flushes every MAX_COMPOUND_SELECT unique ids and restarts both statements. With
				// a limit of N, 2N+k unique ids give two batches inside the loop and k rows after
				// it.
				if (useridList.size() % LZIMDBHelper.MAX_COMPOUND_SELECT == 0)
				{
					addOnlineUserBatch(strSqlDelete, strSqlInsert);
					strSqlDelete = "Delete From OnlineUser Where userid in (";
					strSqlInsert = "INSERT OR REPLACE INTO OnlineUser (userid,userjid,show,status,isnew)";
				}
			}
			// The caller's list is emptied once all of its models are queued.
			insertModels.clear();
			// When the unique count is an exact multiple of the limit, only the bare prefix
			// remains, so nothing is left to write.
			if (strSqlDelete.endsWith("("))
				return true;

			if (LZDataManager.isUserSynchronized)
			{
				synchronized (lzimdbHelper)
				{
					return Sync_addOnlineUserWithList(strSqlDelete, strSqlInsert);
				}
			}
			else
			{
				return Sync_addOnlineUserWithList(strSqlDelete, strSqlInsert);
			}
		}

		return true;
	}
	
	/**@TODO 修改isNew数据状态，先删除状态为0的，将状态为1的修改为0*/
	public boolean updateIsNewStatus()
	{
		
		boolean result = true;

		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				result = Sync_updateIsNewStatus();
			}
		}
		else
		{
			result = Sync_updateIsNewStatus();
		}
		return result ;
	}
	
	/**@TODO 删除isnew=1状态的冗余数据*/
	public boolean deleteIsNewStatusFor1()
	{
		
		boolean result = true;

		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				result = Sync_deleteIsNewStatusFor1(1);
			}
		}
		else
		{
			result = Sync_deleteIsNewStatusFor1(1);
		}
		return result ;
	}
	
	/** @TODO:根据userID获取onlineUserModel
	 */
	public OnlineUserModel getOnlineUserModelByUserID(String userID)
	{
		OnlineUserModel onlineUserModel = null;
		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				onlineUserModel = Sync_getOnlineUserModelByUserID(userID);
			}
		}
		else
		{
			onlineUserModel = Sync_getOnlineUserModelByUserID(userID);
		}
		return onlineUserModel;
	}
	
	/** @TODO:根据userJID获取onlineUserModel
	 */
	public OnlineUserModel getOnlineUserModelByUserJID(String userJID)
	{
		OnlineUserModel onlineUserModel = null;
		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				onlineUserModel = Sync_getOnlineUserModelByUserJID(userJID);
			}
		}
		else
		{
			onlineUserModel = Sync_getOnlineUserModelByUserJID(userJID);
		}
		return onlineUserModel;
	}
	
	/*********************************************************************************************
	 *********************************TODO:Sync__方法******************************************************
	 *********************************************************************************************/

	/** 转义SQL字符串字面量中的单引号 */
	private static String escapeSql(Object value)
	{
		// String.valueOf turns a null field into the text "null", so that text is what gets
		// stored.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Applies the same locking rule as the public methods to the batches flushed from inside the
	 * loop.
	 */
	private boolean addOnlineUserBatch(String strSqlDelete, String strSqlInsert)
	{
		if (LZDataManager.isUserSynchronized)
		{
			synchronized (lzimdbHelper)
			{
				return Sync_addOnlineUserWithList(strSqlDelete, strSqlInsert);
			}
		}
		return Sync_addOnlineUserWithList(strSqlDelete, strSqlInsert);
	}

	private void Sync_createOnlineUserTableIfNotExists()
	{
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Counts matching entries in sqlite_master so CREATE runs only when the table is absent.
		Cursor c = db.rawQuery("SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='OnlineUser'", null);
		int cnt = 0;
		if (c.moveToFirst())
		{
			cnt = c.getInt(c.getColumnIndex("CNT"));
		}
		c.close();
		if (cnt == 0)
		{
			db.execSQL("CREATE table IF NOT EXISTS OnlineUser (userid   text,userjid  text,show     text,status   text,isnew    text)");
		}
		db.close();
	}
	
	private boolean Sync_addOnlineUserWithModel(OnlineUserModel onlineUserModel)
	{
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// With the table as created above there is no unique column, so REPLACE finds no conflict;
		// this delete is what leaves a single row for the upper-cased id.
		db.execSQL("Delete From OnlineUser Where userid=?", new String[] { onlineUserModel.getUserID().toUpperCase(Locale.US) });
		db.execSQL("INSERT OR REPLACE INTO OnlineUser (userid,userjid,show,status,isnew) VALUES (?,?,?,?,?)", new String[] { onlineUserModel.getUserID().toUpperCase(Locale.US), onlineUserModel.getUserJID(), onlineUserModel.getShow(), onlineUserModel.getStatus(), onlineUserModel.getIsNew() + "" });
		db.close();
		return true;
	}

	private boolean Sync_addOnlineUserWithList(String strSqlDelete, String strSqlInsert)
	{
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Closes the id list that the caller built without a closing parenthesis.
		db.execSQL(strSqlDelete + ")");
		db.execSQL(strSqlInsert);
		db.close();
		return true;
	}
	
	/*********************************************************************************************
	 **************************TODO:删除isnew = '0'的数据******************************
	 **************************TODO:将isnew = '1'的数据，保存为'0'，去除数据重复*********************
	 **********************************************************************************************/
	private boolean Sync_updateIsNewStatus()
	{
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		
		// The order matters. First the old snapshot ('0') is removed, then every remaining row
		// becomes '0', then one row per (userid, isnew) with the highest rowid is kept. Example:
		// A('0'), A('1', rowid 5), A('1', rowid 7) ends as A('0', rowid 7).
		db.execSQL("Delete From OnlineUser Where isnew = '0'");
		
		db.execSQL("update OnlineUser set isnew='0'");
		
		db.execSQL("delete from OnlineUser where rowid not in ( select rowid From (select userid,isnew ,max(rowid) as rowid from OnlineUser group by  userid,isnew) d)");
		
		db.close();
		
		return true;
	}
	
	/*********************TODO:删除isnew=1状态的冗余数据，出错时重试****************************/
	
	private boolean Sync_deleteIsNewStatusFor1(int i)
	{
		SQLiteDatabase db = null;
		try 
		{
			db = lzimdbHelper.getWritableDatabase();
			// Removes rows still marked '1', meaning data written but not yet promoted.
			db.execSQL("Delete From OnlineUser Where isnew = '1'");
			db.close();
		} 
		catch (Exception e) 
		{
			// The database is closed before the next attempt opens it again.
			if (db != null && db.isOpen())  
				db.close();
			L.d(TAG, "删除状态为1的冗余数据出错了！");
			// The first call passes 1, and retries happen while i is at most 5, so there are at
			// most six attempts. The method returns false after attempt i=6 fails.
			if(i <=5){
				return Sync_deleteIsNewStatusFor1(i+1);
			}
			return false;
		}
		
		return true;
	}
	private OnlineUserModel Sync_getOnlineUserModelByUserID(String userID)
	{
		OnlineUserModel onlineUserModel = null;
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// SQLite compares text case-sensitively by default and ids are stored upper-cased, so
		// userID matches only in that form. The model keeps the argument as passed.
		Cursor onlineCursor = db.rawQuery("Select userid,userjid,show,status FROM OnlineUser Where isnew='0' and show<>'xa' and userid=?", new String[] { userID });
		// Only the first matching row is used.
		if (onlineCursor.moveToFirst())
		{
			String _userJID = onlineCursor.getString(onlineCursor.getColumnIndex("userjid"));
			String _userShow = onlineCursor.getString(onlineCursor.getColumnIndex("show"));
			String _userStatus = onlineCursor.getString(onlineCursor.getColumnIndex("status"));
			
			onlineUserModel = new OnlineUserModel();
			onlineUserModel.setUserID(userID);
			onlineUserModel.setUserJID(_userJID);
			onlineUserModel.setShow(_userShow);
			onlineUserModel.setStatus(_userStatus);
			// Set to 0 because the query returns only rows with isnew='0'.
			onlineUserModel.setIsNew(0);
		}
		onlineCursor.close();
		db.close();
		return onlineUserModel;
	}
	
	private OnlineUserModel Sync_getOnlineUserModelByUserJID(String userJID)
	{
		OnlineUserModel onlineUserModel = null;
		SQLiteDatabase db = null;
		Cursor onlineCursor = null;
		try {
			db = lzimdbHelper.getWritableDatabase();
			// userjid is stored as given, with no case change. Any exception is logged and yields
			// null, and the finally block closes the cursor and the database.
			onlineCursor = db.rawQuery("Select userid,userjid,show,status FROM OnlineUser Where isnew='0' and show<>'xa' and userjid=?", new String[] { userJID });
			if (onlineCursor.moveToFirst())
			{
				String _userID = onlineCursor.getString(onlineCursor.getColumnIndex("userid"));
				String _userShow = onlineCursor.getString(onlineCursor.getColumnIndex("show"));
				String _userStatus = onlineCursor.getString(onlineCursor.getColumnIndex("status"));
				
				onlineUserModel = new OnlineUserModel();
				onlineUserModel.setUserID(_userID);
				onlineUserModel.setUserJID(userJID);
				onlineUserModel.setShow(_userShow);
				onlineUserModel.setStatus(_userStatus);
				onlineUserModel.setIsNew(0);
			}
		} 
		catch (Exception e) 
		{
			L.d(TAG, "根据jid获取OnlineUserModel发生异常: "+e.getMessage());
		}
		finally
		{
			if (onlineCursor != null) {
				onlineCursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return onlineUserModel;
	}
}
