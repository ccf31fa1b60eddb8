/*
 * Stores and reads public group file records in the SQLite table PublicGroup_File, tagging each
 * inserted row with the user ID read at construction. Each public method takes a lock according to
 * LZDataManager.isUserSynchronized: when it is set, the method holds the helper's monitor while it
 * calls the matching private Sync_ method; otherwise it calls that method directly. On a normal
 * return, each Sync_ method has opened the database, run its statements and closed it again, so no
 * connection is kept between calls. The isnew and PGF_UploadStatus columns decide which rows the
 * list, pending-upload and single-file lookups return, and updateIsNewStatus prunes and resets the
 * isnew flags for one group.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrobex.im.R;
import com.obrobex.im.activity.contact.publicgroup.PublicGroupFileActivity;
import com.obrobex.im.bean.PublicGroupFileModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class PublicGroupFileDB {
	/**
	 * Used only as the log tag when the isnew cleanup in Sync_deleteIsNewStatusFor1 fails.
	 */
	private static final String TAG = "PublicGroupFileDB";	
	/**
	 * Set once in the constructor and used as the monitor for every synchronized block, so only
	 * callers that lock this same helper object are kept apart.
	 */
	private LZIMDBHelper lzimdbHelper = null;	
	/**
	 * Needed for the UserDB lookups and for the string resources used as list header titles.
	 */
	private Context context = null;
	/**
	 * Written into PGF_CurretnUserID on every insert and bound into most WHERE clauses;
	 * deleteIsNewStatusFor1, deleteByFileID and the two status updates do not filter on it.
	 */
	private String currentUserID;
	
	public PublicGroupFileDB(Context context){
		// 数据库线程同步
		if (LZDataManager.isUserSynchronized) {
			// Shared helper: every instance built while this flag is set locks the same object, so
			// their database calls run one at a time.
			lzimdbHelper = LZIMDBHelper.getInstance(context);
		} else {
			// Private helper: with the flag off, this instance gets its own helper and its methods
			// take no lock.
			lzimdbHelper = new LZIMDBHelper(context);
		}
		this.context=context;
		// Read once here, so an instance keeps using the user it was built with even if the stored
		// current user changes later.
		currentUserID=LZImApplication.getInstance().getSpUtil().getCurrentUserID();
	}
	
	/**
	 * 创建公共群组文件表
	 */
	public void createPublicGroupFileTableIfNotExists() {
		// 数据库线程同步
		if (LZDataManager.isUserSynchronized) {
			// The check, create and close in the Sync_ method run under one lock, so another
			// locked call cannot close the database in between.
			synchronized (lzimdbHelper) {
				Sync_createPublicGroupFileTableIfNotExists();
			}
		} else {
			Sync_createPublicGroupFileTableIfNotExists();
		}
	}
	
	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(Object value){
		// Doubles each single quote so the value can sit inside a '...' SQL literal, e.g. O'Brien
		// becomes O''Brien. String.valueOf turns a null into the four-letter text null and a
		// number into its decimal text.
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * 增加群组文件数据	  
	 */
	public boolean addPublicGroupFileWithList(LinkedList<PublicGroupFileModel> insertModels){
		// An empty list skips both branches below and returns this true without opening the
		// database.
		boolean insertSuccessFlag=true;
		
		String strSql="";
		// Also the number of Select terms the statement below will hold.
		int count=insertModels.size();
		if (count > LZIMDBHelper.MAX_COMPOUND_SELECT) {
			// SQLite takes at most MAX_COMPOUND_SELECT terms in one compound select, so the list goes in parts.
			boolean result = true;
			for (int start = 0; start < count; start += LZIMDBHelper.MAX_COMPOUND_SELECT) {
				// The recursive call is written before && so every part is still inserted after an
				// earlier part returns false. With a limit of N, a list of 2N+1 models goes in as
				// parts of N, N and 1.
				result = addPublicGroupFileWithList(new LinkedList<PublicGroupFileModel>(insertModels.subList(start, Math.min(start + LZIMDBHelper.MAX_COMPOUND_SELECT, count)))) && result;
			}
			return result;
		}
		// Only the first Select below has no union all before it.
		if (count>0){
			// Builds one INSERT ... SELECT ... UNION ALL SELECT statement for the whole part. For
			// two models it reads "INSERT OR REPLACE INTO PublicGroup_File (...) Select 'a',...
			// union all Select 'b',...". The 17 column names, the 17 %s and the 17 arguments must
			// stay in the same order.
			strSql="INSERT OR REPLACE INTO PublicGroup_File ("+
					     "PGF_FileID,"+
					     "PGF_GroupID,"+
					     "PGF_FileName,"+
					     "PGF_FileSize,"+
					     "PGF_FileType,"+
					     "PGF_FileExt,"+
					     "PGF_UploadTime,"+
					     "PGF_LoseTime,"+
					     "PGF_FilePathClient,"+
					     "PGF_FilePathServer,"+
					     "PGF_FileOwner,"+
					     "PGF_DownLoadCount,"+
					     "PGF_DownLoadStatus,"+
					     "PGF_UploadProgress,"+
					     "PGF_UploadStatus,"+
					     "PGF_CurretnUserID,"+
					     "isnew)";
			
			// Uses get(i) on a LinkedList, which walks from an end of the list on each call; the
			// list here holds at most MAX_COMPOUND_SELECT models.
			for (int i=0;i<count;i++){
				PublicGroupFileModel publicGroupFileModel=insertModels.get(i);
				if (i!=0){
					strSql+=" union all";
				}
				// Every value is quoted, so all columns receive text. The values appended with +""
				// skip escapeSql. The owner is upper-cased with Locale.US so the result does not
				// change with the device language, and getFileOwner must not return null or the
				// call throws.
				strSql+=String.format(" Select '%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'",							
							escapeSql(publicGroupFileModel.getFileID()),	
							escapeSql(publicGroupFileModel.getGroupID()),	
							escapeSql(publicGroupFileModel.getFileName()),	
							escapeSql(publicGroupFileModel.getFileSize()),													
							escapeSql(publicGroupFileModel.getFileType()),
							escapeSql(publicGroupFileModel.getFileExt()),	
							escapeSql(LZDateUtil.date2Str(publicGroupFileModel.getUploadTime())),	
							escapeSql(LZDateUtil.date2Str(publicGroupFileModel.getLoseTime())),
							escapeSql(publicGroupFileModel.getFilePathClient()),
							escapeSql(publicGroupFileModel.getFilePathServer()),
							escapeSql(publicGroupFileModel.getFileOwner().toUpperCase(Locale.US)),	
							publicGroupFileModel.getDownLoadCount()+"",	
							publicGroupFileModel.getDownLoadStatus()+"",	
							escapeSql(publicGroupFileModel.getUploadProgress()),	
							publicGroupFileModel.getUploadStatus()+"",
							escapeSql(currentUserID),
							publicGroupFileModel.getIsNew()+""
						);				
			}
			
			// 数据库线程同步
			if (LZDataManager.isUserSynchronized) {
				synchronized (lzimdbHelper) {
					// The Sync_ method always returns true, so a failed statement reaches the
					// caller as an exception from execSQL, not as false.
					insertSuccessFlag= Sync_addPublicGroupFileWithList(strSql);
				}
			} else {
				insertSuccessFlag= Sync_addPublicGroupFileWithList(strSql);
			}
		}		
		
		return insertSuccessFlag;
	}
	
	
	
	/**
	 * 修改上传群组文件数据状态
	 */
	public boolean updatePublicGroupFileStatus(String fileID,int uploadStatus) {
		// Keeps its initial value only if the call below throws; otherwise it takes the result,
		// which is always true.
		boolean updateSuccessFlag=true;		

		// 数据库线程同步
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				// Matches on PGF_FileID alone, so rows with that file ID for every user get the
				// new status.
				updateSuccessFlag= Sync_updatePublicGroupFileStatus(fileID,uploadStatus);
			}
		} else {
			updateSuccessFlag= Sync_updatePublicGroupFileStatus(fileID,uploadStatus);
		}
		return updateSuccessFlag;
	}
	
	/**
	 * 修改群组文件下载状态数据
	 */
	public boolean downPublicGroupFileStatus(String fileID,int downloadStatus) {
		boolean updateSuccessFlag=true;		

		// 数据库线程同步
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				// Like the upload status update, this changes every row with the file ID, whatever
				// its user.
				updateSuccessFlag= Sync_downPublicGroupFileStatus(fileID,downloadStatus);
			}
		} else {
			updateSuccessFlag= Sync_downPublicGroupFileStatus(fileID,downloadStatus);
		}
		return updateSuccessFlag;
	}
	
	/**
	 * 修改数据库的文件保存路径
	 */
	public boolean updateFilePathClient(String fileID,String filePathClient) {
		boolean updateSuccessFlag=true;		

		// 数据库线程同步
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				// Stores the local path on all rows with this file ID; the list queries read it
				// back into the model's client path.
				updateSuccessFlag= Sync_updateFilePathClient(fileID,filePathClient);
			}
		} else {
			updateSuccessFlag= Sync_updateFilePathClient(fileID,filePathClient);
		}
		return updateSuccessFlag;
		
	}
	
	/**
	 * 更新群组新数据状态
	 */
	public boolean updateIsNewStatus(String groupid) {
		boolean updateSuccessFlag=true;		

		// 数据库线程同步
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				// Runs the three statements of Sync_updateIsNewStatus in one locked section, so no
				// other locked call sees the table between them.
				updateSuccessFlag= Sync_updateIsNewStatus(groupid);
			}
		} else {
			updateSuccessFlag= Sync_updateIsNewStatus(groupid);
		}
		return updateSuccessFlag;
	}
	
	/**
	 * 删除群组新数据状态为1的数据
	 */
	public boolean deleteIsNewStatusFor1(String groupid) {
		boolean deleteSuccessFlag=true;		

		// 数据库线程同步
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				// Passes 1 as the first attempt number for the retry counter.
				deleteSuccessFlag= Sync_deleteIsNewStatusFor1(groupid,1);
			}
		} else {
			deleteSuccessFlag= Sync_deleteIsNewStatusFor1(groupid,1);
		}
		return deleteSuccessFlag;
	}
	
	
	/**
	 * 根据文件ID删除文件数据
	 */
	public boolean deleteByFileID(String fileID) {
		boolean deleteSuccessFlag=true;		

		// 数据库线程同步
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				// Deletes every row with the file ID, for all users and groups.
				deleteSuccessFlag= Sync_deleteByFileID(fileID);
			}
		} else {
			deleteSuccessFlag= Sync_deleteByFileID(fileID);
		}
		return deleteSuccessFlag;
	}
	
	
	/**
	 * 获取指定群组文件
	 */
	public LinkedList<PublicGroupFileModel> getPublicGroupFiles(String groupid,String sortType) {
		// Returns an empty list, not null, when nothing matches; sortType must not be null because
		// the Sync_ method calls equals on it.
		LinkedList<PublicGroupFileModel> publicGroupFileModelsList=null;
		// 数据库线程同步
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				publicGroupFileModelsList= Sync_getPublicGroupFiles(groupid,sortType);
			}
		} else {
			publicGroupFileModelsList= Sync_getPublicGroupFiles(groupid,sortType);
		}
		return publicGroupFileModelsList;
	}
	
	
	/**
	 * 根据群组ID获取未完成上传文件数
	 */
	public int getNoUploadPublicGroupFilesCount(String groupid) {
		// Counts the same rows that getNoUploadPublicGroupFiles returns.
		int uploadFileCount=0;	
		// 数据库线程同步
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				uploadFileCount= Sync_getNoUploadPublicGroupFilesCount(groupid);
			}
		} else {
			uploadFileCount= Sync_getNoUploadPublicGroupFilesCount(groupid);
		}
		return uploadFileCount;
	}
	
	/**
	 * 根据群组ID获取未完成上传文件
	 */
	public LinkedList<PublicGroupFileModel> getNoUploadPublicGroupFiles(String groupid) {
		LinkedList<PublicGroupFileModel> publicGroupFileModelsList=null;
		// 数据库线程同步
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				publicGroupFileModelsList= Sync_getNoUploadPublicGroupFiles(groupid);
			}
		} else {
			publicGroupFileModelsList= Sync_getNoUploadPublicGroupFiles(groupid);
		}
		return publicGroupFileModelsList;
	}
	
	/**
	 * 根据群文件ID获取群文件信息
	 */
	public PublicGroupFileModel getPublicFileModel(String fileid){
		// Stays null when no visible row for the current user has this file ID.
		PublicGroupFileModel publicGroupFileModel=null;
		// 数据库线程同步
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				publicGroupFileModel= Sync_getPublicFileModel(fileid);
			}
		} else {
			publicGroupFileModel= Sync_getPublicFileModel(fileid);
		}
		return publicGroupFileModel;
	}
	
	
	/**
	 * 获取下载状态不为0的文件信息
	 */
	public PublicGroupFileModel getTheDownLoadFile(String fileid){
		// Null when the file is absent, not visible, or its download status is '0'.
		PublicGroupFileModel publicGroupFileModel=null;
		// 数据库线程同步
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				publicGroupFileModel= Sync_getTheDownLoadFile(fileid);
			}
		} else {
			publicGroupFileModel= Sync_getTheDownLoadFile(fileid);
		}
		return publicGroupFileModel;
	}
	
	/**
	 * 创建公共群组文件表
	 */
	private void Sync_createPublicGroupFileTableIfNotExists() {
		SQLiteDatabase mDb = lzimdbHelper.getWritableDatabase();
		// Checks sqlite_master first, so CREATE runs only when the table is missing; IF NOT EXISTS
		// below covers the same case a second time.
		Cursor c = mDb.rawQuery("SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='PublicGroup_File'", null);
		int count=0;  
        // COUNT(*) always yields one row, so count keeps 0 only if that row cannot be read.
        if(c.moveToFirst()){
        	count=c.getInt(c.getColumnIndex("CNT"));  
        }     
        c.close();
		if (count == 0) {
			mDb.execSQL("Create Table IF NOT EXISTS PublicGroup_File("+
					     "PGF_FileID  text,"+
					     "PGF_GroupID  text,"+
					     "PGF_FileName  text,"+
					     "PGF_FileSize  text,"+
					     "PGF_FileType  text,"+
					     "PGF_FileExt  text,"+
					     "PGF_UploadTime  text,"+
					     "PGF_LoseTime  text,"+
					     "PGF_FilePathClient  text,"+
					     "PGF_FilePathServer  text,"+
					     "PGF_FileOwner  text,"+
					     "PGF_DownLoadCount  text,"+
					     "PGF_DownLoadStatus  text,"+
					     "PGF_UploadProgress  text,"+
					     "PGF_UploadStatus  text,"+
					     "PGF_CurretnUserID  text,"+
					     "isnew  text)");	
			
		}
		// Closing here means each later call reopens the database through the helper.
		mDb.close();
			
	}
	
	/**
	 * 添加群文件信息
	 */
	private boolean Sync_addPublicGroupFileWithList(String strSql) {
		SQLiteDatabase mDb = lzimdbHelper.getWritableDatabase();
		// Runs the whole compound INSERT built by the caller as one statement; a SQL error throws
		// out of here before close.
		mDb.execSQL(strSql);
		mDb.close();
			
		return true;
	}
	
	/**
	 * 根据群文件ID修改文件状态
	 */
	private boolean Sync_updatePublicGroupFileStatus(String fileID,int uploadStatus) {
		SQLiteDatabase mDb = lzimdbHelper.getWritableDatabase();
		// The status is bound as text, matching how inserts store it and how the queries compare
		// it with '1'.
		mDb.execSQL("update PublicGroup_File set PGF_UploadStatus=? Where PGF_FileID=? ",new String[]{uploadStatus+"",fileID});
		mDb.close();
			
		return true;
	}
	
	/**
	 * 根据群文件ID更改群文件下载状态
	 */
	private boolean Sync_downPublicGroupFileStatus(String fileID,int downloadStatus) {
		SQLiteDatabase mDb = lzimdbHelper.getWritableDatabase();
		// The text stored here is what getTheDownLoadFile compares against '0'.
		mDb.execSQL("update PublicGroup_File set PGF_DownLoadStatus=? Where PGF_FileID=? ",new String[]{downloadStatus+"",fileID});
		mDb.close();
			
		return true;
	}
	
	
	/**
	 * 修改数据库的文件保存路径
	 */
	private boolean Sync_updateFilePathClient(String fileID,String filePathClient) {
		SQLiteDatabase mDb = lzimdbHelper.getWritableDatabase();
		// A null path cannot be bound this way; execSQL with bind arguments rejects null values.
		mDb.execSQL("update PublicGroup_File set PGF_FilePathClient=? Where PGF_FileID=? ",new String[]{filePathClient,fileID});
		mDb.close();
			
		return true;
	}
	
	/**
	 * 删除之前的数据，更新现有数据的状态
	 */
	private boolean Sync_updateIsNewStatus(String groupid) {
		SQLiteDatabase mDb = lzimdbHelper.getWritableDatabase();		
		// Three steps, in this order. Example: rows A (isnew 0, status 1), B (isnew 0, status 2)
		// and C (isnew 1). Step one marks B as 1, step two deletes A, step three resets B and C to
		// 0, leaving B and C. Running step three before step two would delete all three.
		mDb.execSQL("update PublicGroup_File set isnew='1' Where PGF_UploadStatus<>'1' and PGF_CurretnUserID=? and PGF_GroupID=? ",new String[]{currentUserID,groupid});
		// Removes the rows still at '0' after the first step, which are uploaded rows that were
		// not marked 1.
		mDb.execSQL("Delete From PublicGroup_File Where isnew = '0' and PGF_CurretnUserID=? and PGF_GroupID=?  ",new String[]{currentUserID,groupid});
		// Resets the survivors so the isnew='0' filters of the queries can see them.
		mDb.execSQL("update PublicGroup_File set isnew='0' Where PGF_CurretnUserID=? and PGF_GroupID=? ",new String[]{currentUserID,groupid});
		mDb.close();	
		return true;
	}
	
	/**
	 * 删除掉新状态为1的数据
	 */
	private boolean Sync_deleteIsNewStatusFor1(String groupid,int count) {
		SQLiteDatabase mDb = null;
		try{
			mDb = lzimdbHelper.getWritableDatabase();		
			// Deletes matching rows for every user, since PGF_CurretnUserID is not in the WHERE
			// clause.
			mDb.execSQL("Delete From PublicGroup_File Where isnew = '1' and PGF_GroupID=? ",new String[]{groupid});
			mDb.close();	
		}catch(Exception e){
			// The database may already be open when execSQL throws, so it is closed before the
			// next attempt reopens it.
			if (mDb != null && mDb.isOpen()){
				mDb.close();	
			}
			L.d(TAG, "删除状态为1的冗余数据出错了！");
			// Attempts are numbered from 1, and a retry follows only while the number is at most
			// 5, so there are at most six tries. The method still returns true after the sixth
			// failure.
			if (count<=5){
				Sync_deleteIsNewStatusFor1(groupid,count+1);
			}
		}
		return true;
	}
	
	/**
	 * 根据文件ID删除文件数据
	 */
	private boolean Sync_deleteByFileID(String fileID) {
		SQLiteDatabase mDb = lzimdbHelper.getWritableDatabase();
		// Removes every row with this file ID, whatever its user or group.
		mDb.execSQL("delete from PublicGroup_File where PGF_FileID=?",new String[]{fileID});
		mDb.close();
			
		return true;
	}
	
	/**
	 * 获取指定群组的群文件列表
	 */
	private LinkedList<PublicGroupFileModel> Sync_getPublicGroupFiles(String groupid,String sortType) {
		LinkedList<PublicGroupFileModel> publicGroupFileList = new LinkedList<PublicGroupFileModel>();		
			
		// One UserDB for the whole call, used below to attach each row's owner model.
		UserDB userDB=new UserDB(context);
		
		// The writable database is used even for this read-only query.
		SQLiteDatabase mDb = lzimdbHelper.getWritableDatabase();
		
		Cursor c;
		// The same sortType test is repeated inside the loop to pick each row's header title.
		if (sortType.equals(PublicGroupFileActivity.SHOWTYPE_ORDERBY_FILETYPE)){
			// lower(PGF_FileType) maps doc, image, video, rar and other to 1 to 5. Any other
			// type yields NULL, which SQLite sorts before 1 in ascending order.
			c= mDb.rawQuery(
					"Select PGF_FileID,PGF_GroupID,PGF_FileName,PGF_FileSize,PGF_FileType,PGF_FileExt,PGF_UploadTime,PGF_LoseTime,PGF_FilePathClient,PGF_FilePathServer,PGF_FileOwner,PGF_DownLoadCount,PGF_DownLoadStatus,PGF_UploadProgress,PGF_UploadStatus,isnew, "+
					    "case lower(PGF_FileType) when 'doc' then 1 "+
					                                "when 'image' then 2 "+
					                                "when 'video' then 3 "+
					                                "when 'rar' then 4 "+
					                                "when 'other' then 5 "+
					    "end as fileTypeOrder "+
					    "From PublicGroup_File Where isnew='0' and PGF_UploadStatus='1' and PGF_CurretnUserID=? and PGF_GroupID=? Order by fileTypeOrder,PGF_UploadTime desc",
					new String[] { currentUserID ,groupid});
		}else if(sortType.equals(PublicGroupFileActivity.SHOWTYPE_ORDERBY_OWNER)){
			// Inner join: a file whose owner has no User row with isnew '0' is left out. Rows come
			// back sorted by the fullspell column.
			c= mDb.rawQuery(
					"Select PGF_FileID,PGF_GroupID,PGF_FileName,PGF_FileSize,PGF_FileType,PGF_FileExt,PGF_UploadTime,PGF_LoseTime,PGF_FilePathClient,PGF_FilePathServer,PGF_FileOwner,PGF_DownLoadCount,PGF_DownLoadStatus,PGF_UploadProgress,PGF_UploadStatus,a.isnew "+
					    "From PublicGroup_File a inner join User b on a.[PGF_FileOwner]=b.userid Where a.isnew='0' and b.isnew='0' and PGF_UploadStatus='1' and PGF_CurretnUserID=? and PGF_GroupID=? Order by fullspell",
					new String[] { currentUserID ,groupid});
		}else{
			// Any other sortType falls here. Rows are sorted descending on the upload time text,
			// and the header titles come from time buckets.
			c= mDb.rawQuery(
					"Select PGF_FileID,PGF_GroupID,PGF_FileName,PGF_FileSize,PGF_FileType,PGF_FileExt,PGF_UploadTime,PGF_LoseTime,PGF_FilePathClient,PGF_FilePathServer,PGF_FileOwner,PGF_DownLoadCount,PGF_DownLoadStatus,PGF_UploadProgress,PGF_UploadStatus,isnew From PublicGroup_File Where isnew='0' and PGF_UploadStatus='1' and PGF_CurretnUserID=? and PGF_GroupID=? Order by PGF_UploadTime desc",
					new String[] { currentUserID ,groupid});
		}
		
		// These locals are reused for every row; each pass of the loop overwrites them all before
		// building the model.
		String fileid="";
		String filename="";	
		String filesize="";
		String filetype="";
		String fileext="";
		Date uploadtime=null;
		Date losetime=null;
		String filepathclient="";
		String filepathserver="";
		String fileowner="";
		int downloadcount=0;
		int downloadstatus=0;
		String uploadprogress="";				
		int uploadstatus=0;
		int isnew=0;
		
		// Holds the previous row's grouping key, so a header is flagged only when the key changes;
		// empty before the first row, so that row gets a header.
		String preTitle="";
		String nowTitle="";
				
		while (c.moveToNext()) {			
			fileid=c.getString(c.getColumnIndex("PGF_FileID"));
			filename=c.getString(c.getColumnIndex("PGF_FileName"));	
			filesize=c.getString(c.getColumnIndex("PGF_FileSize"));
			filetype=c.getString(c.getColumnIndex("PGF_FileType"));
			fileext=c.getString(c.getColumnIndex("PGF_FileExt"));
			// The dates are stored as text by date2Str on insert and parsed back here.
			uploadtime=LZDateUtil.str2Date(c.getString(c.getColumnIndex("PGF_UploadTime")));
			losetime=LZDateUtil.str2Date(c.getString(c.getColumnIndex("PGF_LoseTime")));
			filepathclient=c.getString(c.getColumnIndex("PGF_FilePathClient"));
			filepathserver=c.getString(c.getColumnIndex("PGF_FilePathServer"));
			fileowner=c.getString(c.getColumnIndex("PGF_FileOwner"));
			downloadcount=c.getInt(c.getColumnIndex("PGF_DownLoadCount"));
			downloadstatus=c.getInt(c.getColumnIndex("PGF_DownLoadStatus"));
			uploadprogress=c.getString(c.getColumnIndex("PGF_UploadProgress"));				
			uploadstatus=c.getInt(c.getColumnIndex("PGF_UploadStatus"));
			// getInt on these text columns lets SQLite convert them; text that is not a number
			// becomes 0.
			isnew=c.getInt(c.getColumnIndex("isnew"));
						
			PublicGroupFileModel publicGroupFileModel=new PublicGroupFileModel();	
			publicGroupFileModel.setFileID(fileid);
			// Takes the group from the parameter, which equals the column because the WHERE clause
			// filters on it.
			publicGroupFileModel.setGroupID(groupid);
			publicGroupFileModel.setFileName(filename);
			publicGroupFileModel.setFileSize(filesize);
			publicGroupFileModel.setFileType(filetype);
			publicGroupFileModel.setFileExt(fileext);
			publicGroupFileModel.setUploadTime(uploadtime);
			publicGroupFileModel.setLoseTime(losetime);
			publicGroupFileModel.setFilePathClient(filepathclient);
			publicGroupFileModel.setFilePathServer(filepathserver);
			publicGroupFileModel.setFileOwner(fileowner);
			publicGroupFileModel.setDownLoadCount(downloadcount);
			publicGroupFileModel.setDownLoadStatus(downloadstatus);
			publicGroupFileModel.setUploadProgress(uploadprogress);				
			publicGroupFileModel.setUploadStatus(uploadstatus);
			publicGroupFileModel.setIsnew(isnew);
			// The owner-sort header below reads this model's display name.
			publicGroupFileModel.setFileOwnerModel(userDB.getUserModel(fileowner));
						
			if (sortType.equals(PublicGroupFileActivity.SHOWTYPE_ORDERBY_FILETYPE)){
				// These matches are case-sensitive, unlike lower() in the sort query: a type of
				// doc or Doc sorts first but gets the other header. filetype must not be null
				// here.
				if (filetype.equals("DOC")){
					nowTitle=context.getString(R.string.public_fileType_doc);
				}else if (filetype.equals("Image")){
					nowTitle=context.getString(R.string.public_fileType_image);
				}else if (filetype.equals("Video")){
					nowTitle=context.getString(R.string.public_fileType_video);
				}else if (filetype.equals("Rar")){
					nowTitle=context.getString(R.string.public_fileType_rar);
				}else{
					nowTitle=context.getString(R.string.public_fileType_other);
				}					
										
				publicGroupFileModel.setHeaderTitle(nowTitle);
			}else if(sortType.equals(PublicGroupFileActivity.SHOWTYPE_ORDERBY_OWNER)){
				// The header shows the display name, but the grouping key is the owner ID, so two
				// owners with the same name still get separate headers.
				publicGroupFileModel.setHeaderTitle(publicGroupFileModel.getFileOwnerModel().getShowUserName());
				nowTitle=fileowner;
			}else{
				// Date's day, month and year getters use the default time zone; the year is offset
				// from 1900, which does not matter for an equality test. uploadtime must not be
				// null here.
				int uploadDate=uploadtime.getDate();
				int uploadMonth=uploadtime.getMonth();
				int uploadYear=uploadtime.getYear();
							
				Date currentTime=LZDataManager.GetCurrentDateTime();
				int currentDate=currentTime.getDate();
				int currentMonth=currentTime.getMonth();
				int currentYear=currentTime.getYear();
				
				Calendar cMonth = Calendar.getInstance();
				cMonth.setTime(currentTime);
				// One calendar month before now; an upload after this instant belongs in the month
				// bucket.
				cMonth.add(Calendar.MONTH, -1);
				Date preMonth = cMonth.getTime();

				Calendar cYear = Calendar.getInstance();
				cYear.setTime(currentTime);
				// One calendar year before now, used the same way for the year bucket.
				cYear.add(Calendar.YEAR, -1);
				Date preYear = cYear.getTime();
				
				// Both dates have their time of day removed first, so the difference counts
				// calendar days rather than elapsed time.
				double diffDates=LZDateUtil.getDiffDates(LZDateUtil.removeDateHms(currentTime), LZDateUtil.removeDateHms(uploadtime));
				// First match wins. Same day gives today; otherwise a difference of 1 gives
				// yesterday, 2 to 7 the week bucket, and 20 falls through to the month check,
				// where an upload 20 days back is after preMonth.
				if (uploadYear==currentYear && uploadMonth==currentMonth && uploadDate==currentDate){
					nowTitle=context.getString(R.string.contact_chatinfo_publicgroup_files_order_time_today);
				}else if(diffDates==1){
					nowTitle=context.getString(R.string.contact_chatinfo_publicgroup_files_order_time_yesterday);
				}else if (diffDates<=7){
					nowTitle=context.getString(R.string.contact_chatinfo_publicgroup_files_order_time_oneweek);
				}else if(preMonth.before(uploadtime)){
					nowTitle=context.getString(R.string.contact_chatinfo_publicgroup_files_order_time_onemonth);
				}else if(preYear.before(uploadtime)){
					nowTitle=context.getString(R.string.contact_chatinfo_publicgroup_files_order_time_oneyear);
				}else{
					nowTitle=context.getString(R.string.contact_chatinfo_publicgroup_files_order_time_moreearlier);
				}
				
				publicGroupFileModel.setHeaderTitle(nowTitle);
			}
			
			// With titles today, today, yesterday, the flags become true, false, true, so each
			// group shows its header once, on its first row.
			if (nowTitle.equals(preTitle)){
				publicGroupFileModel.setIsShowHeaderTitle(false);
			}else{
				publicGroupFileModel.setIsShowHeaderTitle(true);
			}
			
			preTitle=nowTitle;
			
			// Rows keep the SQL order, which the header grouping depends on.
			publicGroupFileList.add(publicGroupFileModel);
		}
		
		c.close();
		mDb.close();			
		
		return publicGroupFileList;
	}
	
	/**
	 * 根据群组ID获取未完成上传文件数
	 */
	private int Sync_getNoUploadPublicGroupFilesCount(String groupid) {
		int uploadFileCount=0;
		
		SQLiteDatabase mDb = lzimdbHelper.getWritableDatabase();
		// Counts rows visible to the list queries (isnew '0') whose upload status is anything but
		// '1', which are the rows the file list leaves out.
		Cursor c = mDb.rawQuery(
				"Select COUNT(*)  as CNT From PublicGroup_File Where isnew='0' and PGF_UploadStatus<>'1' and PGF_CurretnUserID=? and PGF_GroupID=?",
				new String[] { currentUserID ,groupid});

		// COUNT(*) returns one row, so this normally replaces the initial 0.
		if (c.moveToFirst()) {
			uploadFileCount=c.getInt(c.getColumnIndex("CNT"));
		}
		
		c.close();
		mDb.close();			
		
		return uploadFileCount;
	}
	
	/**
	 * 根据群组ID获取未完成上传文件
	 */
	private LinkedList<PublicGroupFileModel> Sync_getNoUploadPublicGroupFiles(String groupid) {
		LinkedList<PublicGroupFileModel> publicGroupFileList = new LinkedList<PublicGroupFileModel>();		
			
		SQLiteDatabase mDb = lzimdbHelper.getWritableDatabase();
		// Same columns as the default list query, but keeps only rows whose upload status is not
		// '1', newest upload time first.
		Cursor c= mDb.rawQuery(
				"Select PGF_FileID,PGF_GroupID,PGF_FileName,PGF_FileSize,PGF_FileType,PGF_FileExt,PGF_UploadTime,PGF_LoseTime,PGF_FilePathClient,PGF_FilePathServer,PGF_FileOwner,PGF_DownLoadCount,PGF_DownLoadStatus,PGF_UploadProgress,PGF_UploadStatus,isnew From PublicGroup_File Where isnew='0' and PGF_UploadStatus<>'1' and PGF_CurretnUserID=? and PGF_GroupID=? Order by PGF_UploadTime desc",
				new String[] { currentUserID ,groupid});
		
		String fileid="";
		String filename="";	
		String filesize="";
		String filetype="";
		String fileext="";
		Date uploadtime=null;
		Date losetime=null;
		String filepathclient="";
		String filepathserver="";
		String fileowner="";
		int downloadcount=0;
		int downloadstatus=0;
		String uploadprogress="";				
		int uploadstatus=0;
		int isnew=0;
		
		while (c.moveToNext()) {			
			fileid=c.getString(c.getColumnIndex("PGF_FileID"));
			filename=c.getString(c.getColumnIndex("PGF_FileName"));	
			filesize=c.getString(c.getColumnIndex("PGF_FileSize"));
			filetype=c.getString(c.getColumnIndex("PGF_FileType"));
			fileext=c.getString(c.getColumnIndex("PGF_FileExt"));
			uploadtime=LZDateUtil.str2Date(c.getString(c.getColumnIndex("PGF_UploadTime")));
			losetime=LZDateUtil.str2Date(c.getString(c.getColumnIndex("PGF_LoseTime")));
			filepathclient=c.getString(c.getColumnIndex("PGF_FilePathClient"));
			filepathserver=c.getString(c.getColumnIndex("PGF_FilePathServer"));
			fileowner=c.getString(c.getColumnIndex("PGF_FileOwner"));
			downloadcount=c.getInt(c.getColumnIndex("PGF_DownLoadCount"));
			downloadstatus=c.getInt(c.getColumnIndex("PGF_DownLoadStatus"));
			uploadprogress=c.getString(c.getColumnIndex("PGF_UploadProgress"));				
			uploadstatus=c.getInt(c.getColumnIndex("PGF_UploadStatus"));
			isnew=c.getInt(c.getColumnIndex("isnew"));
						
			PublicGroupFileModel publicGroupFileModel=new PublicGroupFileModel();	
			publicGroupFileModel.setFileID(fileid);
			publicGroupFileModel.setGroupID(groupid);
			publicGroupFileModel.setFileName(filename);
			publicGroupFileModel.setFileSize(filesize);
			publicGroupFileModel.setFileType(filetype);
			publicGroupFileModel.setFileExt(fileext);
			publicGroupFileModel.setUploadTime(uploadtime);
			publicGroupFileModel.setLoseTime(losetime);
			publicGroupFileModel.setFilePathClient(filepathclient);
			publicGroupFileModel.setFilePathServer(filepathserver);
			publicGroupFileModel.setFileOwner(fileowner);
			publicGroupFileModel.setDownLoadCount(downloadcount);
			publicGroupFileModel.setDownLoadStatus(downloadstatus);
			publicGroupFileModel.setUploadProgress(uploadprogress);				
			publicGroupFileModel.setUploadStatus(uploadstatus);
			publicGroupFileModel.setIsnew(isnew);
			
			// Unlike the list query, a new UserDB is created for each row here.
			UserDB userDB=new UserDB(context);		
			publicGroupFileModel.setFileOwnerModel(userDB.getUserModel(fileowner));
						
			publicGroupFileList.add(publicGroupFileModel);
		}
		
		c.close();
		mDb.close();			
		
		return publicGroupFileList;
	}
	
	/**
	 * 根据文件ID获取指定文件信息
	 */
	private PublicGroupFileModel Sync_getPublicFileModel(String fileid){
		PublicGroupFileModel publicGroupFileModel=null;
		
		SQLiteDatabase mDb = lzimdbHelper.getWritableDatabase();
		// Only the first matching row is read; the owner model is not filled in by this lookup.
		Cursor c = mDb.rawQuery(
				"Select PGF_FileID,PGF_GroupID,PGF_FileName,PGF_FileSize,PGF_FileType,PGF_FileExt,PGF_UploadTime,PGF_LoseTime,PGF_FilePathClient,PGF_FilePathServer,PGF_FileOwner,PGF_DownLoadCount,PGF_DownLoadStatus,PGF_UploadProgress,PGF_UploadStatus,PGF_CurretnUserID,isnew  from PublicGroup_File Where isnew='0' and PGF_CurretnUserID=? and PGF_FileID = ?",
				new String[] {currentUserID,fileid });
		
		if (c.moveToFirst()) {
			publicGroupFileModel=new PublicGroupFileModel();
			publicGroupFileModel.setFileID(c.getString(c.getColumnIndex("PGF_FileID")));
			publicGroupFileModel.setGroupID(c.getString(c.getColumnIndex("PGF_GroupID")));
			publicGroupFileModel.setFileName(c.getString(c.getColumnIndex("PGF_FileName")));
			publicGroupFileModel.setFileSize(c.getString(c.getColumnIndex("PGF_FileSize")));
			publicGroupFileModel.setFileType(c.getString(c.getColumnIndex("PGF_FileType")));
			publicGroupFileModel.setFileExt(c.getString(c.getColumnIndex("PGF_FileExt")));
			publicGroupFileModel.setUploadTime(LZDateUtil.str2Date(c.getString(c.getColumnIndex("PGF_UploadTime"))));
			publicGroupFileModel.setLoseTime(LZDateUtil.str2Date(c.getString(c.getColumnIndex("PGF_LoseTime"))));
			publicGroupFileModel.setFilePathClient(c.getString(c.getColumnIndex("PGF_FilePathClient")));
			publicGroupFileModel.setFilePathServer(c.getString(c.getColumnIndex("PGF_FilePathServer")));
			publicGroupFileModel.setFileOwner(c.getString(c.getColumnIndex("PGF_FileOwner")));
			publicGroupFileModel.setDownLoadCount(c.getInt(c.getColumnIndex("PGF_DownLoadCount")));
			publicGroupFileModel.setDownLoadStatus(c.getInt(c.getColumnIndex("PGF_DownLoadStatus")));
			publicGroupFileModel.setUploadProgress(c.getString(c.getColumnIndex("PGF_UploadProgress")));				
			publicGroupFileModel.setUploadStatus(c.getInt(c.getColumnIndex("PGF_UploadStatus")));				
			// Only the single-file lookups copy PGF_CurretnUserID into the model.
			publicGroupFileModel.setCurrentUserID(c.getString(c.getColumnIndex("PGF_CurretnUserID")));
			publicGroupFileModel.setIsnew(c.getInt(c.getColumnIndex("isnew")));
		}
		
		c.close();
		mDb.close();
				
		return publicGroupFileModel;		
	}
	
	/**
	 * 获取下载状态不为0的文件信息
	 */
	private PublicGroupFileModel Sync_getTheDownLoadFile(String fileid){
		PublicGroupFileModel publicGroupFileModel=null;
		
		SQLiteDatabase mDb = lzimdbHelper.getWritableDatabase();
		// The download status is compared as text with '0', so only rows whose stored value is
		// exactly 0 are excluded.
		Cursor c = mDb.rawQuery(
				"Select PGF_FileID,PGF_GroupID,PGF_FileName,PGF_FileSize,PGF_FileType,PGF_FileExt,PGF_UploadTime,PGF_LoseTime,PGF_FilePathClient,PGF_FilePathServer,PGF_FileOwner,PGF_DownLoadCount,PGF_DownLoadStatus,PGF_UploadProgress,PGF_UploadStatus,PGF_CurretnUserID,isnew  from PublicGroup_File Where isnew='0' and PGF_CurretnUserID=? and PGF_FileID = ? and PGF_DownLoadStatus<>'0' ",
				new String[] {currentUserID,fileid });
		
		// Filled from the first row only, like Sync_getPublicFileModel, without the owner model.
		if (c.moveToFirst()) {
			publicGroupFileModel=new PublicGroupFileModel();
			publicGroupFileModel.setFileID(c.getString(c.getColumnIndex("PGF_FileID")));
			publicGroupFileModel.setGroupID(c.getString(c.getColumnIndex("PGF_GroupID")));
			publicGroupFileModel.setFileName(c.getString(c.getColumnIndex("PGF_FileName")));
			publicGroupFileModel.setFileSize(c.getString(c.getColumnIndex("PGF_FileSize")));
			publicGroupFileModel.setFileType(c.getString(c.getColumnIndex("PGF_FileType")));
			publicGroupFileModel.setFileExt(c.getString(c.getColumnIndex("PGF_FileExt")));
			publicGroupFileModel.setUploadTime(LZDateUtil.str2Date(c.getString(c.getColumnIndex("PGF_UploadTime"))));
			publicGroupFileModel.setLoseTime(LZDateUtil.str2Date(c.getString(c.getColumnIndex("PGF_LoseTime"))));
			publicGroupFileModel.setFilePathClient(c.getString(c.getColumnIndex("PGF_FilePathClient")));
			publicGroupFileModel.setFilePathServer(c.getString(c.getColumnIndex("PGF_FilePathServer")));
			publicGroupFileModel.setFileOwner(c.getString(c.getColumnIndex("PGF_FileOwner")));
			publicGroupFileModel.setDownLoadCount(c.getInt(c.getColumnIndex("PGF_DownLoadCount")));
			publicGroupFileModel.setDownLoadStatus(c.getInt(c.getColumnIndex("PGF_DownLoadStatus")));
			publicGroupFileModel.setUploadProgress(c.getString(c.getColumnIndex("PGF_UploadProgress")));				
			publicGroupFileModel.setUploadStatus(c.getInt(c.getColumnIndex("PGF_UploadStatus")));				
			publicGroupFileModel.setCurrentUserID(c.getString(c.getColumnIndex("PGF_CurretnUserID")));
			publicGroupFileModel.setIsnew(c.getInt(c.getColumnIndex("isnew")));
		}
		
		c.close();
		mDb.close();
				
		return publicGroupFileModel;		
	}
	
}
