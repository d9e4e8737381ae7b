/*
 * Defines and creates the single table that holds saved locations and hands out one shared helper
 * instance. Every column except type is a non-null TEXT column, so coordinates and time are stored
 * as strings and parsed by readers. Any change of database version, up or down, drops and
 * recreates the table, discarding the stored rows.
 */
package com.dravatro.fakegpslocation.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    public static DbHelper mDbHelper;
    public static final String DATABASE_NAME = "fakegpslocation.db";
    public static final int DATABASE_VERSION = 1;

    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String NOT_NULL = " NOT NULL";
    private static final String FLOAT_TYPE = " FLOAT";
    private static final String COMMA_SEP = ",";

    private static final String SQL_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + DataContract.TABLE_NAME + " ("
                    + DataContract.Columns.ITEM_ID + TEXT_TYPE + NOT_NULL + COMMA_SEP
                    + DataContract.Columns.NAME + TEXT_TYPE + NOT_NULL + COMMA_SEP
                    + DataContract.Columns.LATITUDE + TEXT_TYPE + NOT_NULL + COMMA_SEP
                    + DataContract.Columns.LONGITUDE + TEXT_TYPE + NOT_NULL + COMMA_SEP
                    + DataContract.Columns.TIME + TEXT_TYPE + NOT_NULL + COMMA_SEP
                    + DataContract.Columns.TYPE + INTEGER_TYPE + NOT_NULL + " );";

    private static final String SQL_DELETE_TABLE =
            "DROP TABLE IF EXISTS " + DataContract.TABLE_NAME;

    /**
     * Only the first call builds the helper; later calls ignore their context and return that same
     * instance.
     */
    public static DbHelper getInstance(Context context) {
        if (mDbHelper == null) {
            mDbHelper = new DbHelper(context);
        }
        return mDbHelper;
    }

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);
    }

    /**
     * Drops and recreates the table instead of migrating it, so all saved entries are lost on a
     * version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_TABLE);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Handling a downgrade like an upgrade replaces SQLiteOpenHelper's default downgrade,
        // which throws an exception.
        onUpgrade(db, oldVersion, newVersion);
    }
}
