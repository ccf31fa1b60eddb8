package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrobex.im.common.LZImApplication;

/**
 * 当前用户的数据库（文件名由 LZDBManager 按用户存入 SharedPreference）。
 * 各表由对应的 *DB 类创建（LZDBManager.checkIsNeedCreateTable），
 * 版本升级时各 *DB 类通过 AddColumnToTableIfNotExist 补充新列。
 */
public class LZIMDBHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;
	/** SQLite's default limit on the terms of one compound SELECT; longer batch inserts go in parts of this size. */
	public static final int MAX_COMPOUND_SELECT = 500;

	/**
	 * 单例对象，登录时置为 null 以便按新用户的数据库重新创建
	 */
	public static LZIMDBHelper lzimdbHelper;

	public LZIMDBHelper(Context context) {
		super(context.getApplicationContext(), LZImApplication.getInstance().getSpUtil().getAppDbName(), null, DB_VERSION);
	}

	public static synchronized LZIMDBHelper getInstance(Context context) {
		if (lzimdbHelper == null) {
			lzimdbHelper = new LZIMDBHelper(context);
		}
		return lzimdbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 表中没有该列时添加该列
	 */
	public void AddColumnToTableIfNotExist(String tableName, String columnName, String columnType) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		boolean exists = false;
		while (cursor.moveToNext()) {
			if (columnName.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name")))) {
				exists = true;
				break;
			}
		}
		cursor.close();
		if (!exists) {
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType);
		}
		db.close();
	}
}
