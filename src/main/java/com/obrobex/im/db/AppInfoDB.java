/*
 * Stores application settings as text key/value pairs in the AppInfo table, where AI_Key is the
 * primary key. The create, add and read methods each go through a Sync_ method that opens the
 * database, does its work and closes it. When LZDataManager.isUserSynchronized is set, they first
 * lock the helper from LZIMDBHelper.getInstance.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.common.LZImApplication;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZSharePreferenceUtil;

import java.io.File;

public class AppInfoDB {
	private static final String TAG = "AppInfoDB";
	private LZIMDBHelper lzimdbHelper;
	private Context context;

	public AppInfoDB(Context context) {
		if (LZDataManager.isUserSynchronized) {
			this.lzimdbHelper = LZIMDBHelper.getInstance(context);
		} else {
			this.lzimdbHelper = new LZIMDBHelper(context);
		}

		this.context = context;
	}

	public void createAppInfoTableIfNotExists() {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				Sync_createAppInfoTableIfNotExists();
			}
		} else {
			Sync_createAppInfoTableIfNotExists();
		}
	}

	/**
	 * Walks each version after dbVersion up to appVersion and only logs it; for example, 3 and 5
	 * log 4 and 5, and equal versions log nothing. The schema is not touched.
	 */
	public void updateAppInfoTable(int dbVersion, int appVersion) {
		L.d(TAG, "dbVersion:" + dbVersion + "--appVersion：" + appVersion);
		for (int i = dbVersion + 1; i <= appVersion; i++) {
			L.d(TAG, "更新版本:" + i);
		}

	}

	public void addAppInfo(String key, String value) {
		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				Sync_addAppInfo(key, value);
			}
		} else {
			Sync_addAppInfo(key, value);
		}
	}

	public String getAppInfoValue(String key) {
		String value = "";

		if (LZDataManager.isUserSynchronized) {
			synchronized (lzimdbHelper) {
				value = Sync_getAppInfoValue(key);
			}
		} else {
			value = Sync_getAppInfoValue(key);
		}

		return value;
	}

	private void Sync_createAppInfoTableIfNotExists() {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
		String strSQL = "SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='AppInfo'";

		Cursor cursor = db.rawQuery(strSQL, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(cursor.getColumnIndex("CNT"));
		}
		cursor.close();
		if (count == 0) {
			strSQL = "Create Table IF NOT EXISTS AppInfo(AI_Key text "
					+ " PRIMARY KEY NOT NULL,AI_Value text)";
			db.execSQL(strSQL);
		}
		db.close();
	}

	private void Sync_addAppInfo(String key, String value) {
		SQLiteDatabase db = lzimdbHelper.getWritableDatabase();

		// Because AI_Key is the primary key, storing a key again replaces its value instead of
		// adding a second row.
		db.execSQL("INSERT OR REPLACE INTO AppInfo(AI_Key,AI_Value) values(?,?)", new String[] { key, value });
		db.close();
	}

	/**
	 * Returns "" when the current user's database file is missing, when no row has the key, or
	 * when opening or querying throws; a stored null value comes back as null.
	 */
	private String Sync_getAppInfoValue(String key) {
		String values = "";
		LZSharePreferenceUtil spUtil = LZImApplication.getInstance().getSpUtil();

		// The name is built from the current user ID so the file's existence can be tested first,
		// and the method returns before touching the helper when that file is absent.
		String lzim_DbName = "lzdata_" + spUtil.getCurrentUserID() + ".db";
		File file = context.getDatabasePath(lzim_DbName);
		if (!file.exists()) {
			L.d(TAG, "数据库未创建!");
		} else {
			try {
				SQLiteDatabase db = lzimdbHelper.getReadableDatabase();

				String strSQL = "select AI_Value from AppInfo where AI_Key=?";
				Cursor cursor = db.rawQuery(strSQL, new String[] { key });

				if (cursor.moveToFirst()) {
					values = cursor.getString(cursor.getColumnIndex("AI_Value"));
				}
				cursor.close();
				db.close();
			} catch (Exception e) {
				// 查询失败时返回空字符串
			}
		}

		return values;
	}
}
