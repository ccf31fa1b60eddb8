/*
 * Keeps one md5 string per type key in the Md5 table, plus an updatetime column that
 * updateMD5Table adds when upgrading through version 8. Callers create the table and run
 * updateMD5Table, then write with addMd5Info or addMD5Model and read with getMD5Value or
 * getMD5ModelWithType. The table is created without updatetime, so the methods using that column
 * depend on the upgrade having run. Each public method hands off to a Sync_ method that opens and
 * closes the database per call, under a lock on the helper from LZIMDBHelper.getInstance when
 * LZDataManager.isUserSynchronized is set.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obrobex.im.bean.MD5Model;
import com.obrobex.im.common.LZDataManager;
import com.obrobex.im.util.L;
import com.obrobex.im.util.LZDateUtil;

import java.util.Date;

public class MD5DB {
    private static final String TAG = "MD5DB";
    private LZIMDBHelper lzimdbHelper;
    private Context context;

    public MD5DB(Context context) {
        if (LZDataManager.isUserSynchronized) {
            this.lzimdbHelper = LZIMDBHelper.getInstance(context);
        } else {
            this.lzimdbHelper = new LZIMDBHelper(context);
        }
        this.context = context;
    }

    /**
     * 创建Table表
     */
    public void createMD5TableIfNotExists() {
        if (LZDataManager.isUserSynchronized) {
            synchronized (this.lzimdbHelper) {
                Sync_createMD5TableIfNotExists();
            }
        } else {
            Sync_createMD5TableIfNotExists();
        }
    }

    public void updateMD5Table(int dbVersion, int appVersion) {
        // Applies each step from dbVersion + 1 to appVersion in order, and only step 8 changes
        // anything. For example, 7 to 9 runs steps 8 and 9 and adds the column, while 8 to 9
        // starts at step 9.
        for (int i = dbVersion + 1; i <= appVersion; i++) {
            L.d(TAG, "更新版本:" + i);

            switch (i) {
                case 8:
                    lzimdbHelper.AddColumnToTableIfNotExist("Md5", "updatetime", "text");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 添加type类型的md5
     *
     * @param type
     * @param value
     */
    public void addMd5Info(String type, String value) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                Sync_addMd5Info(type, value);
            }
        } else {
            Sync_addMd5Info(type, value);
        }
    }

    /**
     * 向MD5数据库表中添加数据
     *
     * @param md5Model md5Model实例
     */
    public void addMD5Model(MD5Model md5Model) {
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                Sync_addMD5Model(md5Model);
            }
        } else {
            Sync_addMD5Model(md5Model);
        }
    }

    /**
     * 删除MD5表中所有的记录
     *
     * @return 删除成功返回true
     */
    public boolean deleteAllMd5() {
        boolean result = false;
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                result = Sync_deleteAllMd5();
            }
        } else {
            result = Sync_deleteAllMd5();
        }
        return result;
    }

    /**
     * 根据type类型从MD5表中删除对应的md5值
     *
     * @param type
     * @return
     */
    public boolean deleteMd5WithType(String type) {
        boolean result = false;
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                result = Sync_deleteMd5WithType(type);
            }
        } else {
            result = Sync_deleteMd5WithType(type);
        }

        return result;
    }

    /**
     * 根据type类型从MD5表中获取对应的md5数据
     *
     * @param type
     * @return
     */
    public String getMD5Value(String type) {
        String value = "";
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                value = Sync_getMD5Value(type);
            }
        } else {
            value = Sync_getMD5Value(type);
        }
        return value;
    }

    /**
     * 根据type从MD5表中获取对应的MD5Model实例
     *
     * @param type
     * @return
     */
    public MD5Model getMD5ModelWithType(String type) {
        MD5Model md5Model = null;
        if (LZDataManager.isUserSynchronized) {
            synchronized (lzimdbHelper) {
                md5Model = Sync_getMD5ModelWithType(type);
            }
        } else {
            md5Model = Sync_getMD5ModelWithType(type);
        }
        return md5Model;
    }

    private void Sync_createMD5TableIfNotExists() {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
        String strSQL = "SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='Md5'";

        Cursor cursor = db.rawQuery(strSQL, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("CNT"));
        }
        cursor.close();
        if (count == 0) {
            strSQL = "Create Table IF NOT EXISTS Md5(type text "
                    + " PRIMARY KEY NOT NULL,md5 text)";
            db.execSQL(strSQL);
        }
        db.close();
    }

    private void Sync_addMd5Info(String type, String value) {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
        // type is the primary key, so REPLACE deletes any old row and inserts a new one; a row
        // written here has no updatetime, even if the old row had one.
        db.execSQL("INSERT OR REPLACE INTO Md5(type,md5) values(?,?)", new String[]{type, value});
        db.close();
    }

    private void Sync_addMD5Model(MD5Model md5Model) {
        SQLiteDatabase db = null;
        String type = md5Model.getType();
        String md5Value = md5Model.getMd5Value();
        Date upTime = md5Model.getUpdatetime();
        // Null fields become "", and a missing date becomes "", which Sync_getMD5ModelWithType
        // later reads back as a null date.
        type = type == null ? "" : type;
        md5Value = md5Value == null ? "" : md5Value;
        String updatetime = upTime == null ? "" : LZDateUtil.date2Str(upTime);

        try {
            db = lzimdbHelper.getWritableDatabase();
            // Any failure here, including a table that lacks the updatetime column, is logged and
            // not passed on to the caller.
            db.execSQL("INSERT OR REPLACE INTO Md5(type,md5,updatetime) values(?,?,?)", new String[]{type, md5Value, updatetime});
        } catch (Exception e) {
            L.d(TAG, "向MD5数据库表中添加Md5Model实例发生异常: " + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns true or lets the SQLite exception propagate; it never returns false.
     */
    private boolean Sync_deleteAllMd5() {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
        db.execSQL("delete from Md5");
        db.close();
        return true;
    }

    /**
     * Returns false only when an exception is caught; a type with no row still gives true.
     */
    private boolean Sync_deleteMd5WithType(String type) {
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = lzimdbHelper.getWritableDatabase();
            db.execSQL("delete from Md5 where type=?", new String[]{type});
            result = true;
        } catch (Exception e) {
            L.d(TAG, "根据type类型，删除对应的md5值发生异常: " + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Returns "" when no row has the type or when the query throws; a null md5 column comes back
     * as null.
     */
    private String Sync_getMD5Value(String type) {
        String md5Values = "";
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = lzimdbHelper.getReadableDatabase();

            String strSQL = "select md5 from Md5 where type=?";
            cursor = db.rawQuery(strSQL, new String[]{type});

            if (cursor.moveToFirst()) {
                md5Values = cursor.getString(cursor.getColumnIndex("md5"));
            }

        } catch (Exception e) {
            L.d(TAG, "根据type类型，从lzdata.db数据库文件的MD5表中获取md5值发生异常: " + e.getMessage());
        } finally {

            // Cursor and database are closed in finally, so a failed query still releases both.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return md5Values;
    }

    /**
     * 根据type,从MD5表中获取对应的MD5Model实例
     *
     * @param type
     * @return md5Model的实例
     */
    private MD5Model Sync_getMD5ModelWithType(String type) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String strSQL;
        // The result is never null and always carries the requested type; when no row matches or
        // the query fails, md5Value and updatetime keep the defaults MD5Model gives them.
        MD5Model md5Model = new MD5Model();
        String md5Value;
        String updatetime;

        md5Model.setType(type);
        try {
            db = lzimdbHelper.getReadableDatabase();
            strSQL = "Select md5,updatetime from Md5 where type=?";
            cursor = db.rawQuery(strSQL, new String[]{type});

            if (cursor.moveToFirst()) {
                md5Value = cursor.getString(cursor.getColumnIndex("md5"));
                updatetime = cursor.getString(cursor.getColumnIndex("updatetime"));

                // A null or empty md5 becomes "", and an empty updatetime becomes a null date, so
                // an entry saved by addMd5Info reads back with no date.
                if (!TextUtils.isEmpty(md5Value)) {
                    md5Model.setMd5Value(md5Value);
                } else {
                    md5Model.setMd5Value("");
                }
                if (!TextUtils.isEmpty(updatetime)) {
                    md5Model.setUpdatetime(LZDateUtil.str2Date(updatetime));
                } else {
                    md5Model.setUpdatetime(null);
                }

            }
        } catch (Exception e) {
            L.d(TAG, "根据type从MD5表中获取对应的MD5Model发生异常: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return md5Model;
    }
}
