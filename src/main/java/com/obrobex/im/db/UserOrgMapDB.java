/*
 * Keeps the UserOrgMap SQLite table, which links a userid to an orgid with a post name and level,
 * and runs a two-generation scheme in it. Rows fetched at login are written with isnew '1' beside
 * the settled isnew '0' rows. updateIsNewStatus then merges them in, or the delete methods throw
 * them away. Each public method locks on the helper when LZDataManager.isUserSynchronized is set,
 * and otherwise calls its private Sync_ twin directly. The Sync_ methods take a database handle
 * from the helper on each call and close it afterwards.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrobex.im.bean.UserOrgMapModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.util.ArrayList;
import java.util.Locale;

/**  
* 类名称：UserOrgMapDB   
* 类描述：userorgmap表相关的数据库操作。   
*/ 

public class UserOrgMapDB {
	private final static String TAG = "UserOrgMapDB";
	/**
	 * Shared helper when users are synchronized, a private one otherwise; it is also the monitor
	 * that the public wrappers lock on.
	 */
	private LZIMDBHelper lzimdbHelper;
	private Context context;
	
	/**  
	* 方法描述：构造函数。   
	* 方法返回值说明：无返回值说明
	* @param 参数说明1：context说明。
	*/
	public UserOrgMapDB(Context context) {
		// With the flag set, all instances share one helper object, so the synchronized blocks
		// serialize access across instances; without it, each instance locks nothing and uses its
		// own helper.
		if(LZDataManager.isUserSynchronized){
			lzimdbHelper = LZIMDBHelper.getInstance(context);
		}else{
			lzimdbHelper = new LZIMDBHelper(context);
		}
		this.context = context;
	}
	
	/**  
	* 方法描述：创建userorgmap表。   
	* 方法返回值说明：无返回值说明
	* @param 参数说明1：无参数。
	*/
	public void createUserOrgMapMapTableIfNotExists() {
		if(LZDataManager.isUserSynchronized){
			synchronized(lzimdbHelper){
				Sync_createUserOrgMapMapTableIfNotExists();
			}
		}else{
			Sync_createUserOrgMapMapTableIfNotExists();
		}
	}
	
	/**  
	* 方法描述：更新userorgmap表。   
	* 方法返回值说明：无返回值说明
	* @param 参数说明1：dbVersion说明。
	* @param 参数说明2：appVersion说明。
	*/
	public void updateUserTable(int dbVersion,int appVersion){
		// Applies each step above the stored version up to appVersion. For dbVersion 7 and
		// appVersion 9, i runs 8 then 9, and only case 8 adds the updatetype column.
		for(int i=(dbVersion+1);i<=appVersion;i++){
			L.d(TAG,"更新版本:"+i);
			switch (i) {
			case 8://添加updatetype列，用于标识此条数据是修改、删除还是添加。
				lzimdbHelper.AddColumnToTableIfNotExist("UserOrgMap","updatetype", "text");//添加一列到表中
				break;
			default:
				break;
			}
		}
	}
	
	/**  
	* 方法描述：新增或更新组织机构与人员关系表。   
	* 方法返回值说明：true。
	* @param 参数说明1：insertModels 说明。
	*/
	public boolean addUserOrgMapWithList(ArrayList<UserOrgMapModel> insertModels) {
		// Empties the caller's list as a side effect, both when splitting and after building the
		// SQL. An empty list returns true without touching the database.
		String strSql = "";
		int size = insertModels.size();
		UserOrgMapModel userOrgMapModel;
		if(size>LZIMDBHelper.MAX_COMPOUND_SELECT){
			// SQLite allows at most MAX_COMPOUND_SELECT terms in one compound SELECT, so a larger list is written in parts.
			ArrayList<UserOrgMapModel> allModels = new ArrayList<UserOrgMapModel>(insertModels);
			insertModels.clear();
			// Each part holds at most MAX_COMPOUND_SELECT models. A list of 2×MAX+1 models becomes
			// parts of MAX, MAX and 1, each passed back through this method as a copy of a
			// subList.
			for(int start=0;start<size;start+=LZIMDBHelper.MAX_COMPOUND_SELECT){
				addUserOrgMapWithList(new ArrayList<UserOrgMapModel>(allModels.subList(start, Math.min(start+LZIMDBHelper.MAX_COMPOUND_SELECT, size))));
			}
			// The results of the part inserts are not checked; the split path reports true.
			return true;
		}
		if(size>0){
			// The rows of a part go into one statement built from SELECTs joined by "union all". With two
			// models the text is INSERT ... Select 'A','o1',... union all Select 'B','o2',...
			strSql = "INSERT OR REPLACE INTO userorgmap (userid,orgid,postname,postlevel,isnew,updatetype)";
			for(int i=0;i<size;i++){
				userOrgMapModel = insertModels.get(i);// 获取新增或更新的对象
				if (i != 0) {
					strSql = strSql + " union all";
				}
				// userid is upper-cased with Locale.US so that stored ids do not depend on the
				// device locale. Text fields have quotes doubled by escapeSql. A null field comes
				// back from escapeSql as null, which %s prints as the text 'null' in the row.
				strSql = strSql
						+ String.format(" Select '%s','%s','%s','%s','%s','%s'",
								escapeSql(userOrgMapModel.userid.toUpperCase(Locale.US)),
								escapeSql(userOrgMapModel.orgid),
								escapeSql(userOrgMapModel.postname),
								userOrgMapModel.postlevel + "",
								userOrgMapModel.isnew + "",
								userOrgMapModel.updateType + "");
			}
			if(insertModels!=null){
				insertModels.clear();
			}
			if(LZDataManager.isUserSynchronized){
				synchronized(lzimdbHelper){
					return Sync_addUserOrgMapWithList(strSql);
				}
			}else{
				return Sync_addUserOrgMapWithList(strSql);
			}
		
		}
		return true;
	}

	/**  
	* 方法描述：登录获取部门人员关系数据成功后，更新标识状态。   
	* 方法返回值说明：true： 更新成功；
	*       			   false： 更新失败。
	* @param 参数说明1：无参数。
	*/
	public boolean updateIsNewStatus() {
		if(LZDataManager.isUserSynchronized){
			synchronized(lzimdbHelper){
				return Sync_updateIsNewStatus();
			}
		}else{
			return Sync_updateIsNewStatus();
		}
	}
	
	/**  
	* 方法描述：此方法非登录使用，用于删除isnew为1的冗余数据。   
	* 方法返回值说明：true。
	* @param 参数说明1：无参数。
	*/
	public boolean deleteIsNewStatusFor1() {
		// Passes 1 as the first attempt number for the retry count in the Sync_ method.
		if(LZDataManager.isUserSynchronized){
			synchronized(lzimdbHelper){
				return Sync_deleteIsNewStatusFor1(1);
			}
		}else{
			return Sync_deleteIsNewStatusFor1(1);
		}
	}

	/**  
	* 方法描述：登录的过程中，获取组织机构及人员关系数据时发生异常或登录失败时，要删除获取到的新的数据。   
	* 方法返回值说明：true。
	* @param 参数说明1：无参数。
	*/
	public boolean deleteUserOrgMapWithLoginDataFailed() {
		if(LZDataManager.isUserSynchronized){
			synchronized(lzimdbHelper){
				return Sync_deleteUserOrgMapWithLoginDataFailed();
			}
		}else{
			return Sync_deleteUserOrgMapWithLoginDataFailed();
		}
	}
	
	/**  
	* 方法描述：本方法主要用来做测试，用于删除所有的本地数据。   
	* 方法返回值说明：true。
	* @param 参数说明1：无参数。
	*/	
	public boolean deleteUserOrgMapWithTest() {
		if(LZDataManager.isUserSynchronized){
			synchronized(lzimdbHelper){
				return Sync_deleteUserOrgMapWithTest();
			}
		}else{
			return Sync_deleteUserOrgMapWithTest();
		}
	}	
	
	/**  
	* 方法描述：获取本地旧的userorgmap数据的数量或者新的userorgmap数据。之所以新旧参数化，为了查询的方便。   
	* 方法返回值说明：userOrgMapcount 用户与组织关系的数目。
	* @param 参数说明1：newOrOld 用户与组织关系时新的还是旧的。
	*        0：取旧数据；1取新数据。
	*/
	public int getUserOrgMapCountWithLogin(int newOrOld) {
		if(LZDataManager.isUserSynchronized){
			synchronized(lzimdbHelper){
				return Sync_getUserOrgMapCountWithLogin(newOrOld);
			}
		}else{
			return Sync_getUserOrgMapCountWithLogin(newOrOld);
		}
	}
	
	/**  
	* 方法描述：根据userid和orgid，获取部门人员关系对象。   
	* 方法返回值说明：userorgmap 部门人员的关系对象。
	* @param 参数说明1：orgid orgid的值
	* @param 参数说明2：userid userid的值
	*/
	public UserOrgMapModel getUserOrgMapModelWithOrgidAndUserID(String orgid,String userid) {
		if(LZDataManager.isUserSynchronized){
			synchronized(lzimdbHelper){
				return Sync_getUserOrgMapModelWithOrgidAndUserID(orgid,userid);
			}
		}else{
			return Sync_getUserOrgMapModelWithOrgidAndUserID(orgid,userid);
		}
	}
	/**  
	* 方法描述：创建userorgmap表。线程不安全。   
	* 方法返回值说明：无返回值说明
	* @param 参数说明1：无参数。
	*/
	private void Sync_createUserOrgMapMapTableIfNotExists() {
		SQLiteDatabase db=lzimdbHelper.getWritableDatabase();
		// Looks the table up in sqlite_master; CNT is 0 when it does not yet exist.
		Cursor cursor=db.rawQuery("SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='UserOrgMap'", null);
		int tableCount=0;
		if (cursor.moveToFirst()) {
			tableCount=cursor.getInt(cursor.getColumnIndex("CNT"));
		}
		cursor.close();
		if(tableCount==0)
		{
			// The table is created without updatetype; that column is added by the version 8 step
			// in updateUserTable.
			db.execSQL("Create Table IF NOT EXISTS UserOrgMap"+
							"("+
							"userid varchar(50) NOT NULL,"+
							"orgid varchar(50) NOT NULL,"+
							"postname text,"+
							"postlevel text,"+						
							"isnew text"+
							")");
		}
		
		db.close();
	}
	
	/**  
	* 方法描述：新增或更新组织机构与人员关系表。线程不安全。   
	* 方法返回值说明：true。
	* @param 参数说明1：strSql 执行的脚本。
	*/
	private boolean Sync_addUserOrgMapWithList(String strSql) {

		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		try {
			db.execSQL(strSql);
		} finally {
			db.close();
		}
		
		return true;
	}
	
	/**  
	* 方法描述：登录获取部门人员关系数据成功后，更新标识状态，线程不安全。   
	* 方法返回值说明：true： 更新成功；
	*       			   false： 更新失败。
	* @param 参数说明1：无参数。
	*/
	private boolean Sync_updateIsNewStatus() {
		
		LZSharePreferenceUtil spUtil = LZImApplication.getInstance().getSpUtil();
		SQLiteDatabase db=null;
		Cursor cursor=null;
		try {
			
			db = lzimdbHelper.getWritableDatabase();
			
			// The preference flag chooses between an incremental merge driven by updatetype and a
			// full replacement of the old rows by the new ones.
			if (spUtil.getLoginUserOrgMapDataIsChange()) {
				
				String strDelOld1= "Delete From UserOrgMap Where rowid in "+ 
						"(select a.rowid from UserOrgMap a inner join UserOrgMap b on a.userid=b.userid and a.orgid=b.orgid "+ 
						"Where a.isnew='0' and b.isnew='1' and b.updatetype='1')";
				
				
				// Must run before the promotion below. Once a new row is set to isnew '0', it can
				// no longer be told apart from the old row it replaces.
				db.execSQL(strDelOld1);//step1 删除旧的被修改的数据；
				
				//step 2 将修改新增的数据变为旧的，清除掉标记 orgid+userid相同，updatetype为1的旧的数据。
				String strUpdateNew1 = "update UserOrgMap set isnew='0',updatetype='0' Where updatetype = '1' ";
				// Matches every row with updatetype '1', whatever its isnew.
				db.execSQL(strUpdateNew1);
				
				//step 3 清除the old data marked with updatetype 2
				String strDelOld2= "Delete From UserOrgMap Where rowid in "+ 
						"(select a.rowid from UserOrgMap a inner join UserOrgMap b on a.userid=b.userid and a.orgid=b.orgid "+ 
						"Where a.isnew='0' and b.isnew='1' and b.updatetype='2')";
				// An updatetype '2' row marks a removal: the old twin with the same userid and
				// orgid is dropped here, and the marker row itself on the next line.
				db.execSQL(strDelOld2);
				String strDelNew2 = "Delete From UserOrgMap Where isnew='1' and updatetype='2'";
				db.execSQL(strDelNew2);
				
				//step 4 清除掉标记 orgid+userid相同，updatetype为3的旧的数据。
				String strDelOld3= "Delete From UserOrgMap Where rowid in "+ 
						"(select a.rowid from UserOrgMap a inner join UserOrgMap b on a.userid=b.userid and a.orgid=b.orgid "+ 
						"Where a.isnew='0' and b.isnew='1' and b.updatetype='3')";
				// updatetype '3' follows the same delete-then-promote order as '1'.
				db.execSQL(strDelOld3);
				
				//step 5 将updatetype 3的新的 变为旧的。
				String strUpdateNew3 = "update UserOrgMap set isnew='0',updatetype='0' Where updatetype = '3' ";
				db.execSQL(strUpdateNew3);
				
				// Reached only when every statement succeeds; on an exception the method returns
				// false and the flag stays set.
				spUtil.setLoginUserOrgMapDataIsChange(false);
				return true;
			} else {
				// Full refresh: all old rows go, then every remaining row becomes old.
				String strDelOld = "Delete From UserOrgMap Where isnew = '0'";
				String strUpdateNew = "update UserOrgMap set isnew='0'";
	
				db.execSQL(strDelOld);
				db.execSQL(strUpdateNew);
				
				// Removes duplicates by keeping the highest rowid in each orgid, userid, postname
				// and isnew group. Two identical rows with rowids 4 and 9 leave only row 9.
				String sql = "delete"
						+ " from UserOrgMap where rowid not in ("
						+ " select rowid From (select orgid,userid,postname,isnew ,max(rowid) as rowid from UserOrgMap group by orgid,userid,postname,isnew) d)";
				db.execSQL(sql);
	
				spUtil.setLoginUserOrgMapDataIsChange(false);
				return true;
			}
			
		} catch (Exception e) {
			L.d(TAG,"登录获取部门人员关系数据后更新状态发生异常: "
								+ e.getMessage());
			return false;
		} finally{
			if(db!=null){
				db.close();
			}
			if(cursor!=null){
				cursor.close();
			}
		}
	}
	
	/**  
	* 方法描述：此方法非登录使用，用于删除isnew为1的冗余数据。线程不安全。   
	* 方法返回值说明：true。
	* @param 参数说明1：count 重复的次数。
	*/
	private boolean Sync_deleteIsNewStatusFor1(int count) {

		SQLiteDatabase db=null;
		try{
			// On an exception the handle is closed if still open, and the delete is retried
			// through recursion.
			db = lzimdbHelper.getWritableDatabase();
			String strDelNew = "Delete From UserOrgMap Where isnew = '1'";
			db.execSQL(strDelNew);// 删除isnew为1的没用的数据。
			db.close();
		}	
		catch (Exception e) {
			if(db!=null && db.isOpen()){
				db.close();
			}
			L.d(TAG,"删除状态为1的冗余数据出错了！");
			// Attempts are numbered from 1. A failure on attempts 1 to 5 starts the next attempt,
			// so at most six attempts run.
			if(count<=5){
				Sync_deleteIsNewStatusFor1(count+1);//当重复次数小于等于5时，再删除一遍。
			}
		}
		// Returns true even when every attempt failed.
		return true;
	}

	/**  
	* 方法描述：登录的过程中，获取组织机构及人员关系数据时发生异常或登录失败时，要删除获取到的新的数据。线程不安全。   
	* 方法返回值说明：true。
	* @param 参数说明1：无参数。
	*/
	private boolean Sync_deleteUserOrgMapWithLoginDataFailed() {

		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		// Same delete as Sync_deleteIsNewStatusFor1, but without a retry; an exception from
		// execSQL propagates to the caller.
		String strDelNew = "delete from UserOrgMap where isnew='1'";
		db.execSQL(strDelNew);
		db.close();
		return true;

	}
	
	/**  
	* 方法描述：本方法主要用来做测试，用于删除所有的本地数据。线程不安全。   
	* 方法返回值说明：true。
	* @param 参数说明1：无参数。
	*/
	private boolean Sync_deleteUserOrgMapWithTest() {
		
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		String strDelNew = "delete from UserOrgMap";
		db.execSQL(strDelNew);
		db.close();
		return true;

	}
	
	/**  
	* 方法描述：获取本地旧的userorgmap数据的数量或者新的userorgmap数据。之所以新旧参数化，为了查询的方便。线程不安全。   
	* 方法返回值说明：userOrgMapCount 用户与组织关系的数目。
	* @param 参数说明1：newOrOld 用户与组织关系时新的还是旧的。
	*        0：取旧数据；1取新数据。
	*/
	private int Sync_getUserOrgMapCountWithLogin(int newOrOld) {
		
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		int userOrgMapCount = 0;
		Cursor cursor =null;
		
		// newOrOld 0 counts the settled rows and 1 counts the rows fetched at login.
		switch (newOrOld) {
		case 0:// 查询出旧的部门人员关系的数据
			cursor = db
					.rawQuery(
							"SELECT COUNT(*)  as CNT FROM UserOrgMap where isnew='0'",
							null);

			break;
		case 1:// 新的部门人员关系的数据
			cursor = db
					.rawQuery(
							"SELECT COUNT(*)  as CNT FROM UserOrgMap where isnew='1'",
							null);
			break;
		default:
			break;
		}
		
		if (cursor.moveToFirst()) {
			userOrgMapCount = cursor.getInt(cursor.getColumnIndex("CNT"));
		}
		cursor.close();
		db.close();
		
		return userOrgMapCount;
	}
	
	/**  
	* 方法描述：根据userid和orgid，获取部门人员关系对象。线程不安全。   
	* 方法返回值说明：userorgmap 部门人员的关系对象。
	* @param 参数说明1：orgid orgid的值
	* @param 参数说明2：userid userid的值
	*/
	private UserOrgMapModel Sync_getUserOrgMapModelWithOrgidAndUserID(String orgid,String userid) {
		
		SQLiteDatabase db = null;
		Cursor cursor=null;
		UserOrgMapModel userOrgMapModel=null;
		try {
			db = lzimdbHelper.getReadableDatabase();
			// Only settled rows match. The comparison with = is case-sensitive, and
			// addUserOrgMapWithList stores userid upper-cased, so a userid in another case finds
			// nothing among those rows.
			cursor = db.rawQuery("Select userid,orgid,postname,postlevel,isnew,updatetype From UserOrgMap "
					+ "Where isnew='0' and updatetype='0' and orgid=? and userid=?",
					new String[] {orgid,userid});
			if (cursor.moveToFirst()) {
				userOrgMapModel = new UserOrgMapModel();
				// userid and orgid are taken from the arguments, which equal the matched columns;
				// isnew and updatetype are fixed at 0 below because the WHERE clause requires it.
				userOrgMapModel.setUserID(userid);
				userOrgMapModel.setOrgID(orgid);
				userOrgMapModel.setPostName(cursor.getString(cursor
						.getColumnIndex("postname")));
				// A postlevel that is null or not numeric throws here; the catch then returns
				// null, the same as when no row matches.
				userOrgMapModel.setPostLevel(Integer.valueOf(cursor
						.getString(cursor.getColumnIndex("postlevel"))));

				userOrgMapModel.setUpdateType(0);//此表示 未标识此条数据是新增还是修改。
				userOrgMapModel.setIsNew(0);//此表示 这是旧的数据。
				return userOrgMapModel;
			}

		}catch (Exception e) {
			L.d(TAG,"根据orgid和userid，从数据库中获取原先的旧数据(isnew和updatetype为0)，发生异常: "
								+ e.getMessage());
			return userOrgMapModel;
		}finally{
			if(db!=null){
				db.close();
			}
			if(cursor!=null){
				cursor.close();
			}
		}
		
		return userOrgMapModel;
	}

	// 转义SQL字符串字面量中的单引号，null原样返回。
	private static String escapeSql(String value) {
		// Doubles each quote so a value stays inside its '...' literal; O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}
}
