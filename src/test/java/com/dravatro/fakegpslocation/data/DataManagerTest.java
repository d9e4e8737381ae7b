/*
 * Tests DataManager on Robolectric's SQLite: inserting with an existing item id updates that row,
 * lists of one type come newest first, deletion by id reports whether a row went, and a query with
 * no rows closes its cursor.
 */
package com.dravatro.fakegpslocation.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final DataManager dataManager = DataManager.getInstance();

    @Before
    public void setUp() {
        // The last test puts its own helper into this static field, so clearing it keeps that
        // helper and its database from carrying into other tests.
        DbHelper.mDbHelper = null;
    }

    private long insert(String id, String name, long time, int type) {
        ItemInfo info = new ItemInfo();
        info.mItemId = id;
        info.mName = name;
        info.mLat = 1.5;
        info.mLng = -2.5;
        info.mTime = time;
        info.mType = type;
        return dataManager.insert(app, info);
    }

    @Test
    public void insertUpdatesRowsWithTheSameId() {
        assertEquals(-1, dataManager.insert(app, null));
        insert("a", "first", 1, 0);

        // A second insert with id "a" updates the row instead of adding one: it returns 1, and the
        // list below still has a single row with the new name.
        assertEquals(1, insert("a", "renamed", 1, 0));

        List<ItemInfo> items = dataManager.getItemListByType(app, 0);
        assertEquals(1, items.size());
        assertEquals("renamed", items.get(0).mName);
        assertEquals(-2.5, items.get(0).mLng, 0);
    }

    @Test
    public void listsByTypeNewestFirstAndDeletesById() {
        // Type 1 gets times 5 and 9 and type 0 gets 7, so listing type 1 must put "new" before
        // "old" and leave "other" out.
        insert("old", "old", 5, 1);
        insert("new", "new", 9, 1);
        insert("other", "history", 7, 0);

        List<ItemInfo> favorites = dataManager.getItemListByType(app, 1);
        assertEquals(2, favorites.size());
        assertEquals("new", favorites.get(0).mName);
        assertEquals("old", favorites.get(1).mName);

        assertTrue(dataManager.deleteById(app, "new"));
        assertFalse(dataManager.deleteById(app, "new"));
        assertEquals(1, dataManager.getItemListByType(app, 1).size());
    }

    @Test
    public void queryWithNoRowsClosesItsCursor() {
        List<Cursor> cursors = new ArrayList<>();
        // The cursor factory records every cursor this in-memory database hands out, so the test
        // can check that each one is closed.
        SQLiteDatabase database = SQLiteDatabase.create((db, driver, table, query) -> {
            SQLiteCursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        });
        new DbHelper(app).onCreate(database);
        DbHelper.mDbHelper = new DbHelper(app) {
            @Override
            public SQLiteDatabase getWritableDatabase() {
                return database;
            }
        };

        assertTrue(dataManager.getItemListByType(app, 1).isEmpty());
        assertEquals(1, cursors.size());
        assertTrue(cursors.get(0).isClosed());
    }
}
