/*
 * Saves, reads and deletes location entries in one SQLite table, reaching the database through the
 * shared DbHelper instance. Each ItemInfo field maps to one of the six columns in the same order
 * as the query projection. insert works as an upsert: it first calls query with the item id, then
 * updates the matching row or inserts a new one. getItemListByType builds on query and sorts the
 * result so the newest entries come first.
 */
package com.dravatro.fakegpslocation.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dravatro.fakegpslocation.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DataManager {
    /**
     * Created lazily on the first getInstance call and reused by every later call.
     */
    public static DataManager mDataManager;

    public static DataManager getInstance() {
        if (mDataManager == null) {
            mDataManager = new DataManager();
        }
        return mDataManager;
    }

    /**
     * Returns the new row id after an insert, the count of updated rows when an entry with this id
     * already exists, and -1 for null info or a failed insert.
     */
    public long insert(Context context, ItemInfo info) {
        if (info == null) {
            AppLog.d("info info null");
            return -1;
        }
        // A missing id is filled with the current epoch milliseconds as a decimal string, so
        // inserts without an id add separate rows unless two happen in the same millisecond.
        if (TextUtils.isEmpty(info.mItemId)) {
            info.mItemId = String.valueOf(System.currentTimeMillis());
        }
        ContentValues values = new ContentValues();
        values.put(DataContract.Columns.ITEM_ID, info.mItemId);
        values.put(DataContract.Columns.NAME, info.mName);
        values.put(DataContract.Columns.LATITUDE, info.mLat);
        values.put(DataContract.Columns.LONGITUDE, info.mLng);
        values.put(DataContract.Columns.TIME, info.mTime);
        values.put(DataContract.Columns.TYPE, info.mType);

        long result = -1;
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Looking up the id first makes saving an item with a known id replace its row instead of
        // duplicating it.
        ArrayList<ItemInfo> itemInfos = query(context, DataContract.Columns.ITEM_ID + "=?",
                new String[]{String.valueOf(info.mItemId)}, null, null);
        if (itemInfos != null && !itemInfos.isEmpty()) {
            result = database.update(DataContract.TABLE_NAME, values, DataContract.Columns.ITEM_ID + "=?",
                    new String[]{itemInfos.get(0).mItemId});
        } else {
            result = database.insert(DataContract.TABLE_NAME, null, values);
        }
        database.close();
        if (result == -1) {
            AppLog.d("insert or update fail ");
        }
        return result;
    }

    /**
     * Sorts the filtered list in place by mTime, descending, because the comparator returns 1 when
     * o2 is later; times 5, 9, 7 come back as 9, 7, 5.
     */
    public ArrayList<ItemInfo> getItemListByType(Context context, int type) {
        ArrayList<ItemInfo> itemInfos = query(context, DataContract.Columns.TYPE + "=?",
                new String[]{String.valueOf(type)}, null, null);
        if (itemInfos != null && !itemInfos.isEmpty()) {
            Collections.sort(itemInfos, new Comparator<ItemInfo>() {
                @Override
                public int compare(ItemInfo o1, ItemInfo o2) {
                    return (o2.mTime > o1.mTime) ? 1 : ((o2.mTime < o1.mTime) ? -1 : 0);
                }
            });
        }
        return itemInfos;
    }

    /**
     * selection and selectionArgs go straight to SQLiteDatabase.query, so a null selection returns
     * every row. A null or empty limit picks the overload without a limit. The result is never
     * null: an empty list comes back when the cursor is null or has no rows.
     */
    public ArrayList<ItemInfo> query(Context context, String selection, String[] selectionArgs, String orderBy,
                                     String limit) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String[] projections = {DataContract.Columns.ITEM_ID, DataContract.Columns.NAME, DataContract.Columns.LATITUDE,
                DataContract.Columns.LONGITUDE, DataContract.Columns.TIME, DataContract.Columns.TYPE};
        Cursor cursor;
        if (TextUtils.isEmpty(limit)) {
            cursor = database.query(DataContract.TABLE_NAME, projections, selection, selectionArgs, null, null, orderBy);
        } else {
            cursor = database.query(DataContract.TABLE_NAME, projections, selection, selectionArgs, null, null, orderBy, limit);
        }
        ArrayList<ItemInfo> itemInfos;
        if (cursor == null || cursor.getCount() == 0) {
            itemInfos = new ArrayList<>();
            if (cursor != null) {
                cursor.close();
            }
        } else {
            itemInfos = new ArrayList<>();
            while (cursor.moveToNext()) {
                ItemInfo itemInfo = new ItemInfo();
                // Column indexes 0 to 5 follow the order of the projections array, so the two must
                // change together.
                itemInfo.mItemId = cursor.getString(0);
                itemInfo.mName = cursor.getString(1);
                // Latitude, longitude and time sit in TEXT columns and are parsed here, so a
                // non-numeric stored value throws NumberFormatException.
                itemInfo.mLat = Double.parseDouble(cursor.getString(2));
                itemInfo.mLng = Double.parseDouble(cursor.getString(3));
                itemInfo.mTime = Long.parseLong(cursor.getString(4));
                itemInfo.mType = cursor.getInt(5);
                itemInfos.add(itemInfo);
            }
            cursor.close();
        }
        return itemInfos;
    }

    /**
     * Returns true when at least one row with this item id was removed, false when none matched.
     */
    public boolean deleteById(Context context, String id){
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String selection = DataContract.Columns.ITEM_ID + "=?";
        String[] selectionArgs = { id };
        int deletedRows = database.delete(DataContract.TABLE_NAME, selection, selectionArgs);
        if (deletedRows > 0){
            return true;
        }
        return false;
    }
}
