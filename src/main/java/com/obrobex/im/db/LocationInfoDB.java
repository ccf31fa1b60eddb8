/*
 * Creates the LocationInfo table, one row per user keyed by Loc_UserId, holding that user's
 * coordinates, position text, time and remarks as text. The public method calls the Sync_ method
 * under a lock on the helper from LZIMDBHelper.getInstance when LZDataManager.isUserSynchronized
 * is set, and calls it directly otherwise.
 */
package com.obrobex.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrobex.im.common.LZDataManager;

public class LocationInfoDB {
    private static final String TAG = "LocationInfoDB";
    private LZIMDBHelper lzimdbHelper;
    private Context context;

    public LocationInfoDB(Context context) {
        if (LZDataManager.isUserSynchronized) {
            this.lzimdbHelper = LZIMDBHelper.getInstance(context);
        } else {
            this.lzimdbHelper = new LZIMDBHelper(context);
        }
        this.context = context;
    }

    /**
     * create Table for LocationInfo
     */
    public void createLocationInTableIfNotExists() {
        if (LZDataManager.isUserSynchronized) {
            synchronized (this.lzimdbHelper) {
                Sync_createLocationInfoTableIfNotExists();
            }
        } else {
            Sync_createLocationInfoTableIfNotExists();
        }
    }

    /**
     * Checks sqlite_master and creates the table only when the count is 0, so an existing table
     * keeps its rows. The database is opened and closed within this one call.
     */
    private void Sync_createLocationInfoTableIfNotExists() {
        SQLiteDatabase db = lzimdbHelper.getWritableDatabase();
        String strSQL = "SELECT COUNT(*)  as CNT FROM sqlite_master where type='table' and name='LocationInfo'";

        Cursor cursor = db.rawQuery(strSQL, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("CNT"));
        }
        cursor.close();
        if (count == 0) {
            strSQL = "CREATE table IF NOT EXISTS LocationInfo (Loc_UserId varchar(50) PRIMARY KEY"
                    + " NOT NULL,Loc_PoiLatitude text,Loc_PoiLongitude text,Loc_PositionDesc text,Loc_CurrentTime text,Loc_Remark text,Loc_PoiTitle text,Loc_PoiSnippet text)";
            db.execSQL(strSQL);
        }

        db.close();

    }


}
