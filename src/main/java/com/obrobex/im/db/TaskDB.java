/*
 * Stores task messages in a local SQLite table named Task and keeps the recent-chat list (the
 * ChatRecent table, partly through ChatRecentDB) in step with it. Each public method reads the
 * static LZDataManager.isUserSynchronized flag and either runs its private Sync_ worker inside a
 * block locked on lzimdbHelper or runs it unlocked. Each worker opens a database from the helper,
 * runs its statements and closes it before returning. Receiver IDs are stored upper-cased with
 * Locale.US, and the list queries match the current user's ID upper-cased the same way. Every
 * other method reads or writes Task, so createTaskTableIfNotExists has to have run first.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obrobex.im.bean.ChatRecentModel;
import com.obrobex.im.bean.TaskModel;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.util.LinkedList;
import java.util.Locale;

/**
 * 本地数据库：任务管理
 */
public class TaskDB {

	private static final String TAG = "TaskDB";
	/**
	 * When the flag is set, this is the instance from LZIMDBHelper.getInstance, and it is also the
	 * lock object for every guarded call; otherwise each TaskDB builds its own helper.
	 */
	private LZIMDBHelper lzimdbHelper;
	/**
	 * Passed to each ChatRecentDB that the workers create to update the recent list.
	 */
	private Context context;

	public TaskDB(Context context) {
		if (LZDataManager.isUserSynchronized) {
			lzimdbHelper = LZIMDBHelper.getInstance(context);// 线程安全
		} else {
			lzimdbHelper = new LZIMDBHelper(context);// 不是线程安全的
		}
		this.context = context;
	}

	/**
	 * 如果不存在“Task”表，则创建之
	 */
	public void createTaskTableIfNotExists() {
		// The same pattern recurs in every public method: the flag is read on each call, and the
		// lock covers the whole worker, including the ChatRecent updates it makes.
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				Sync_createTaskTableIfNotExists();
			}
		} else {
			Sync_createTaskTableIfNotExists();
		}
	}

	/**
	 * 批量添加Task列表，插入或覆盖现有的行
	 * 
	 * @param insertModels
	 * @return 是否添加成功
	 */
	public boolean addTaskWithList(LinkedList<TaskModel> insertModels) {
		int insertModelsNum = insertModels.size();
		// Example with M = MAX_COMPOUND_SELECT and 2M+1 models: the recursive calls get [0,M),
		// [M,2M) and [2M,2M+1), so each part stays within the limit. The recursive call sits left
		// of && so it still runs after an earlier part returns false.
		if (insertModelsNum > LZIMDBHelper.MAX_COMPOUND_SELECT) {
			// SQLite takes at most MAX_COMPOUND_SELECT terms in one compound select, so the list goes in parts.
			boolean result = true;
			for (int start = 0; start < insertModelsNum; start += LZIMDBHelper.MAX_COMPOUND_SELECT) {
				result = addTaskWithList(new LinkedList<TaskModel>(insertModels.subList(start, Math.min(start + LZIMDBHelper.MAX_COMPOUND_SELECT, insertModelsNum)))) && result;
			}
			return result;
		}

		// An empty list returns true without opening the database.
		if (insertModelsNum > 0) {
			// TK_ID is the primary key, so a model whose TK_ID already exists replaces that row
			// instead of failing.
			String strSQL = "INSERT OR REPLACE INTO Task (TK_ID,TK_Taskid,TK_Msgid,TK_Recvuserid,TK_Senderid,TK_Senddatetime,TK_Title,TK_Content,TK_Url,TK_Readed,TK_Type)";

			for (int i = 0; i < insertModelsNum; i++) {
				TaskModel task = insertModels.get(i);

				if (i != 0) {
					strSQL += " union all";
				}

				// The values are built as quoted literals rather than bound arguments, so
				// escapeSql handles each text field. Receiver and sender IDs are upper-cased first
				// and so must be non-null. The read flag is stored as "1" or "0" and the type as
				// its decimal text.
				strSQL += String
						.format(" Select '%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'",
								escapeSql(task.getTKID()),
								escapeSql(task.getTaskID()),
								escapeSql(task.getMsgID()),
								escapeSql(task.getRecvUserID().toUpperCase(Locale.US)),
								escapeSql(task.getSenderID().toUpperCase(Locale.US)),
								escapeSql(LZDateUtil.date2Str(task.getSendDateTime())),
								escapeSql(task.getTitle()),
								escapeSql(task.getContent()),
								escapeSql(task.getUrl()),
								(task.getReaded() ? "1" : "0"),
								 String.valueOf(task.getType()));
			}

			// Only the execution is locked; the SQL text is built outside the lock.
			if (LZDataManager.isUserSynchronized) {
				synchronized (lzimdbHelper) {
					return Sync_addTaskWithList(strSQL);
				}
			} else {
				return Sync_addTaskWithList(strSQL);
			}
		}

		return true;
	}

	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql(Object value) {
		// Example: O'Neil becomes O''Neil, which SQLite reads back as O'Neil. A null value becomes
		// the text null through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 更新消息状态为已读状态
	 * 
	 * @param tkID
	 *            TaskModel的TK_ID，唯一性
	 * @return 是否更新成功
	 */
	public boolean updateTaskState(String tkID, String taskType) {
		// The worker marks the row read, then lowers the badge of the recent entry for taskType.
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_updateTaskState(tkID, taskType);
			}
		} else {
			return Sync_updateTaskState(tkID, taskType);
		}
	}

	/**
	 * 更新最近列表中，与Task相关的会话信息（主要是未读消息数、最后一条消息的信息）。
	 * 
	 * @param taskType
	 * @param unreadCount
	 */
	public void updateChatRecentInfo(int taskType, int unreadCount) {
		// Replaces the recent entry of this type with one built from the newest task of that type.
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				Sync_updateChatRecentInfo(taskType, unreadCount);
			}
		} else {
			Sync_updateChatRecentInfo(taskType, unreadCount);
		}
	}

	/**
	 * 删除Task消息
	 * 
	 * @param tkID
	 *            TaskModel的TK_ID，唯一性
	 * @return 是否删除成功
	 */
	public boolean deleteTask(String tkID) {
		// 更新最近列表的相关数据
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_deleteTask(tkID);
			}
		} else {
			return Sync_deleteTask(tkID);
		}

	}

	/**
	 * 删除类型为taskType的所有Task消息
	 * 
	 * @param taskType
	 *            Task的类型
	 * @param isDelChatRecent
	 *            是否同时删除最近列表中的记录
	 * @return 是否删除成功
	 */
	public boolean deleteAllTaskByType(String taskType, boolean isDelChatRecent) {
		// 更新最近列表的相关数据
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_deleteAllTaskByType(taskType, isDelChatRecent);
			}
		} else {
			return Sync_deleteAllTaskByType(taskType, isDelChatRecent);
		}
	}

	/**
	 * 获得最新的Topnum条TaskModel内容
	 * 
	 * @param topNum
	 *            返回的行数
	 * @param taskType
	 *            TaskModel的TK_Type
	 * @return TaskModel实体集合
	 */
	public LinkedList<TaskModel> getLastestTaskModelsList(int topNum,
			String taskType, String searchCondition) {

		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_getLastestTaskModelsList(topNum, taskType, searchCondition);
			}
		} else {
			return Sync_getLastestTaskModelsList(topNum, taskType, searchCondition);
		}
	}

	/**
	 * 根据TK_ID，获取TaskModel的内容
	 * 
	 * @param tkID
	 *            TaskModel的唯一标识
	 * @return TaskModel实体
	 */
	public TaskModel getTaskModel(String tkID) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				return Sync_getTaskModel(tkID);
			}
		} else {
			return Sync_getTaskModel(tkID);
		}
	}

	/**
	 * 如果不存在“Task”表，则创建之
	 */
	private void Sync_createTaskTableIfNotExists() {
		SQLiteDatabase sqliteDB = lzimdbHelper.getWritableDatabase();

		// Counts matching entries in sqlite_master so the CREATE runs only when the table is
		// missing.
		String strSqlString = "SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='Task'";
		Cursor cursor = sqliteDB.rawQuery(strSqlString, null);

		int cnt = 0;
		if (cursor.moveToFirst()) {
			cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
		}
		cursor.close();
		if (cnt == 0) {

			// Every column is text, including TK_Readed and TK_Type. Readers later compare
			// TK_Readed with "1" and read TK_Type with getInt.
			strSqlString = "Create Table IF NOT EXISTS Task("

			+ "TK_ID text PRIMARY KEY NOT NULL," + // 唯一标识
					"TK_Taskid text ," + // 任务id
					"TK_Msgid text  NOT NULL," + // 消息id
					"TK_Recvuserid text ," + // 接收人ID
					"TK_Senderid text ," + // 消息发送人ID
					"TK_Senddatetime text ," + // 消息发送时间
					"TK_Title text ," + // 消息内容Title
					"TK_Content text ," + // 消息内容
					"TK_Url text ," + // Url
					"TK_Readed text ," + // 是否已读
					"TK_Type text)";// Task的类型

			sqliteDB.execSQL(strSqlString);
		}
		sqliteDB.close();
	}

	/**
	 * Always returns true; an execSQL failure surfaces as an SQLException, not as false.
	 */
	private boolean Sync_addTaskWithList(String strSql) {
		SQLiteDatabase dbDatabase = lzimdbHelper.getWritableDatabase();
		dbDatabase.execSQL(strSql);
		dbDatabase.close();

		return true;
	}

	/**
	 * The badge is reduced even if tkID matches no row, because the update's row count is not
	 * checked.
	 */
	private boolean Sync_updateTaskState(String tkID, String taskType) {

		SQLiteDatabase dbDatabase = lzimdbHelper.getWritableDatabase();
		dbDatabase.execSQL(
				"Update Task set TK_Readed='1' Where TK_ID=?",
				new String[] { tkID });

		dbDatabase.close();

		ChatRecentDB chatRecentDB = new ChatRecentDB(context);
		chatRecentDB.updateBadgeCountReduce(taskType);
		return true;

	}

	/**
	 * The old ChatRecent rows of this type are deleted first. If the user has no task of this
	 * type, the method returns after that delete and no new entry is added.
	 */
	private void Sync_updateChatRecentInfo(int recentType, int badgeCount) {
		SQLiteDatabase dbDatabase = lzimdbHelper.getWritableDatabase();
		// 删除之前的最近列表数据
		dbDatabase.execSQL("Delete From ChatRecent Where CR_Type=?",
				new String[] { String.valueOf(recentType) });

		// 重新查询最近列表的数据，查询数据库中的TK_Type和CR_Type的值
		TaskModel task = null;
		// Used upper-cased to match stored receiver IDs, but the model keeps it as returned here.
		String receivUserID = LZImApplication.getInstance().getSpUtil()
				.getCurrentUserID();
		Cursor cursor = dbDatabase
				.rawQuery(
						"Select TK_ID,TK_Taskid,TK_Msgid,TK_Recvuserid,TK_Senderid,TK_Senddatetime,TK_Title,TK_Content,TK_Url,TK_Readed,TK_Type From Task Where TK_Type=? and TK_Recvuserid=? Order by TK_Senddatetime desc limit 1",
						new String[] {
								String.valueOf(recentType),
								receivUserID.toUpperCase(Locale.US) });

		if (cursor.moveToFirst()) {
			task = new TaskModel();
			task.setTKID(cursor.getString(cursor.getColumnIndex("TK_ID")));
			task.setTaskID(cursor.getString(cursor.getColumnIndex("TK_Taskid")));
			task.setMsgID(cursor.getString(cursor.getColumnIndex("TK_Msgid")));
			task.setRecvUserID(receivUserID);
			task.setSenderID(cursor.getString(cursor
					.getColumnIndex("TK_Senderid")));
			task.setSendDateTime(LZDateUtil.str2Date(cursor.getString(cursor
					.getColumnIndex("TK_Senddatetime"))));
			task.setTitle(cursor.getString(cursor.getColumnIndex("TK_Title")));
			task.setContent(cursor.getString(cursor
					.getColumnIndex("TK_Content")));
			task.setUrl(cursor.getString(cursor.getColumnIndex("TK_Url")));
			task.setReaded(cursor.getString(cursor.getColumnIndex("TK_Readed"))
					.equals("1") ? true : false);
			// TK_Type is a text column; getInt relies on SQLite converting numeric text.
			task.setType(cursor.getInt(cursor.getColumnIndex("TK_Type")));
		}
		cursor.close();
		// Closed before ChatRecentDB is used, since that class works through its own database
		// handle.
		dbDatabase.close();

		// 添加一条新回话的计录
		if (task != null) {
			// The recent entry takes its dialog ID, sender and time from the newest task, and its
			// badge from the caller's count.
			ChatRecentModel chatRecent = new ChatRecentModel();
			chatRecent.setDialogID(task.getTKID());
			chatRecent.setSenderID(task.getSenderID());
			chatRecent.setSendTime(task.getSendDateTime());
			chatRecent.setType(recentType);
			chatRecent.setIsShow(1);
			chatRecent.setBadgeCount(badgeCount);

			ChatRecentDB chatRecentDB = new ChatRecentDB(context);
			chatRecentDB.addChatRecentWithModel(chatRecent);
		}
	}

	private boolean Sync_deleteTask(String tkID) {
		// The row is read before it is deleted because its type and read flag are needed
		// afterwards. The public wrapper is called here; under the flag the current thread already
		// holds the lock on lzimdbHelper, and Java monitors are reentrant.
		TaskModel task = getTaskModel(tkID);
		SQLiteDatabase dbDatabase = lzimdbHelper.getWritableDatabase();

		// 删除Task
		dbDatabase.execSQL(
				"Delete From Task Where TK_ID=?",
				new String[] { tkID });

		dbDatabase.close();

		// An unknown tkID still runs the delete (affecting no rows), then returns false without
		// touching ChatRecent.
		if (task == null) {
			return false;
		}

		// 获取本次指定类型前一条task
		ChatRecentDB chatRecentDB = new ChatRecentDB(context);
		// After the delete this gives the newest remaining task of the same type for the current
		// user, which becomes the recent entry's new last message.
		LinkedList<TaskModel> retList = getLastestTaskModelsList(1,
				String.valueOf(task.getType()), null);

		// An unread deleted task passes -1 so the badge change goes to the recent entry; a read
		// one passes 0. If none of that type remain, the recent record keyed by the deleted TK_ID
		// is removed and false is returned.
		if (retList.size() > 0) {
			if (!task.getReaded()) {// 未读Task，则将该删除Task的badgecount传值到chatrecent
									// 的badgecount属性
				chatRecentDB.updateRecodeByTaskModel(retList.get(0), -1);
			} else {
				chatRecentDB.updateRecodeByTaskModel(retList.get(0), 0);
			}

			return true;
		}

		// 删除回话列表的记录
		chatRecentDB.deleteRecentModel(task.getTKID());
		return false;
	}

	/**
	 * The same type string is matched against TK_Type and CR_Type. No receiver filter is applied,
	 * so rows of that type for every user are removed.
	 */
	private boolean Sync_deleteAllTaskByType(String taskType,
			boolean hasInChatList) {
		SQLiteDatabase dbDatabase = lzimdbHelper.getWritableDatabase();

		dbDatabase.execSQL("Delete From Task Where TK_Type=?",
				new String[] { taskType });
		// 删除最近列表对应的记录
		if (hasInChatList) {
			dbDatabase.execSQL("Delete From ChatRecent Where CR_Type=?",
					new String[] { taskType });
		}

		dbDatabase.close();
		return true;
	}

	private LinkedList<TaskModel> Sync_getLastestTaskModelsList(int topNum,
			String taskType, String condition) {
		LinkedList<TaskModel> retList = new LinkedList<TaskModel>();

		// 获取当前登录用户的userID
		
		String receiveID = LZImApplication.getInstance().getSpUtil().getCurrentUserID();
		
		SQLiteDatabase dbDatabase = lzimdbHelper.getWritableDatabase();
		

		// The condition text is inserted raw after the two WHERE terms, so it has to begin with a
		// connector such as "and". The limit is bound as text; topNum 1 returns only the newest
		// row.
		String strSql = "Select TK_ID,TK_Taskid,TK_Msgid,TK_Recvuserid,TK_Senderid,TK_Senddatetime,TK_Title,TK_Content,TK_Url,TK_Readed,TK_Type From Task Where TK_Type=? and TK_Recvuserid=? "
				+ (TextUtils.isEmpty(condition) ? "" : condition)
				+ " Order by TK_Senddatetime desc limit ?";

		Cursor cursor = dbDatabase.rawQuery(strSql, new String[] { taskType,
				receiveID.toUpperCase(Locale.US), String.valueOf(topNum) });

		while (cursor.moveToNext()) {
			TaskModel taskModel = new TaskModel();

			taskModel.setTKID(cursor.getString(cursor.getColumnIndex("TK_ID")));
			taskModel.setTaskID(cursor.getString(cursor
					.getColumnIndex("TK_Taskid")));
			taskModel.setMsgID(cursor.getString(cursor
					.getColumnIndex("TK_Msgid")));
			// The receiver is set from the current user ID as returned, not from the upper-cased
			// column.
			taskModel.setRecvUserID(receiveID);
			taskModel.setSenderID(cursor.getString(cursor
					.getColumnIndex("TK_Senderid")));
			taskModel.setSendDateTime(LZDateUtil.str2Date(cursor
					.getString(cursor.getColumnIndex("TK_Senddatetime"))));
			taskModel.setTitle(cursor.getString(cursor
					.getColumnIndex("TK_Title")));
			taskModel.setContent(cursor.getString(cursor
					.getColumnIndex("TK_Content")));
			taskModel.setUrl(cursor.getString(cursor.getColumnIndex("TK_Url")));
			taskModel.setReaded(cursor.getString(
					cursor.getColumnIndex("TK_Readed")).equals("1"));
			taskModel.setType(cursor.getInt(cursor.getColumnIndex("TK_Type")));

			retList.add(taskModel);
		}
		cursor.close();
		dbDatabase.close();

		return retList;
	}

	/**
	 * Returns null when no row has this TK_ID or when any exception occurs; in that case the
	 * exception is only logged. The finally block closes the cursor and database on both paths.
	 */
	private TaskModel Sync_getTaskModel(String tkID) {
		SQLiteDatabase dbDatabase = null;
		Cursor cursor = null;
		TaskModel taskModel = null;
		try {
			dbDatabase = lzimdbHelper.getReadableDatabase();

			cursor = dbDatabase
					.rawQuery(
							"Select TK_ID,TK_Taskid,TK_Msgid,TK_Recvuserid,TK_Senderid,TK_Senddatetime,TK_Title,TK_Content,TK_Url,TK_Readed,TK_Type From Task Where TK_ID=?",
							new String[] { tkID });
			if (cursor.moveToFirst()) {
				taskModel = new TaskModel();

				taskModel.setTKID(cursor.getString(cursor
						.getColumnIndex("TK_ID")));
				taskModel.setTaskID(cursor.getString(cursor
						.getColumnIndex("TK_Taskid")));
				taskModel.setMsgID(cursor.getString(cursor
						.getColumnIndex("TK_Msgid")));
				// Unlike the list queries, the receiver ID here comes from the stored column, so
				// it keeps the upper case it was stored with.
				taskModel.setRecvUserID(cursor.getString(cursor
						.getColumnIndex("TK_Recvuserid")));
				taskModel.setSenderID(cursor.getString(cursor
						.getColumnIndex("TK_Senderid")));
				taskModel.setSendDateTime(LZDateUtil.str2Date(cursor
						.getString(cursor.getColumnIndex("TK_Senddatetime"))));
				taskModel.setTitle(cursor.getString(cursor
						.getColumnIndex("TK_Title")));
				taskModel.setContent(cursor.getString(cursor
						.getColumnIndex("TK_Content")));
				taskModel.setUrl(cursor.getString(cursor
						.getColumnIndex("TK_Url")));
				taskModel.setReaded(cursor.getString(
						cursor.getColumnIndex("TK_Readed")).equals("1") ? true
						: false);
				taskModel.setType(cursor.getInt(cursor
						.getColumnIndex("TK_Type")));
			}

		} catch (Exception e) {
			L.d(TAG, "根据TK_ID，从数据库中获取TaskModel时发生异常: "
					+ e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (dbDatabase != null) {
				dbDatabase.close();
			}
		}
		return taskModel;
	}
}
