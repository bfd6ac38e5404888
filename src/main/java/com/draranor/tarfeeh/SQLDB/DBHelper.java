/*
 * Opens one SQLite file holding two tables, both made in onCreate. The write methods and
 * numberOfRows each take a connection, run one statement and close it, but getAllDataInTable
 * leaves its connection open for the returned cursor. onUpgrade drops and recreates both tables,
 * so any version change erases every saved notification and coupon.
 */
package com.draranor.tarfeeh.SQLDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database: the Notifications table (saved pushes, with a viewed flag for the unread
 * badge) and the promoCodes table (coupons, whose url, image and usedOn are never null).
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tarfeeh.db";
    /**
     * Raising this value makes existing installs run onUpgrade, losing all stored rows.
     */
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses a deleted one, so "id DESC" lists the
        // latest inserts first.
        db.execSQL("CREATE TABLE Notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, body TEXT, "
                + "time TEXT, timeAgo TEXT, promoURL TEXT, questions TEXT, targetActivity TEXT, "
                + "transactionID TEXT, bannerImg TEXT, viewed INTEGER DEFAULT 0)");
        // Without AUTOINCREMENT, an id left out on insert becomes one more than the current
        // largest, so the top id can be reused after its row is deleted.
        db.execSQL("CREATE TABLE promoCodes (id INTEGER PRIMARY KEY, title TEXT, body TEXT, timeAgo TEXT, "
                + "expired TEXT, type TEXT, url TEXT NOT NULL DEFAULT '', image TEXT NOT NULL DEFAULT '', "
                + "usedOn TEXT NOT NULL DEFAULT '', used INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Notifications");
        db.execSQL("DROP TABLE IF EXISTS promoCodes");
        onCreate(db);
    }

    // time is "hh:mm:ss a dd.MM.yyyy", timeAgo epoch milliseconds as text. Returns false when
    // the row could not be inserted.
    public boolean insertNotification(String title, String body, String time, String timeAgo, String promoURL,
                                      String questions, String targetActivity, String transactionID, String bannerImg) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("body", body);
        values.put("time", time);
        values.put("timeAgo", timeAgo);
        values.put("promoURL", promoURL);
        values.put("questions", questions);
        values.put("targetActivity", targetActivity);
        values.put("transactionID", transactionID);
        values.put("bannerImg", bannerImg);
        // New rows start unread, so numberOfRows("viewed = 0") includes them until
        // updateTableValue marks them.
        values.put("viewed", 0);
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert("Notifications", null, values);
        db.close();
        // SQLiteDatabase.insert reports failure as -1 instead of throwing, and this comparison
        // turns that into false.
        return id != -1;
    }

    // Counts Notifications rows matching where, e.g. "viewed = 0".
    public int numberOfRows(String where) {
        SQLiteDatabase db = getReadableDatabase();
        // where is raw SQL text without bound arguments; null counts every row.
        int count = (int) DatabaseUtils.queryNumEntries(db, "Notifications", where);
        db.close();
        return count;
    }

    // The caller owns the cursor; the database stays open for it.
    public Cursor getAllDataInTable(String table, String orderBy) {
        return getReadableDatabase().query(table, null, null, null, null, null, orderBy);
    }

    // Sets Notifications.viewed of one row.
    public void updateTableValue(int viewed, int id) {
        ContentValues values = new ContentValues();
        values.put("viewed", viewed);
        SQLiteDatabase db = getWritableDatabase();
        // An id with no matching row updates nothing and raises no error.
        db.update("Notifications", values, "id = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    public void updateTableValue(String table, String column, String value, int id) {
        ContentValues values = new ContentValues();
        // The column name is used as given and the value is always stored as text.
        values.put(column, value);
        SQLiteDatabase db = getWritableDatabase();
        db.update(table, values, "id = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    public void deleteNotification(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Notifications", "id = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    public void deleteAllTableRecords(String table) {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause removes every row but keeps the table.
        db.delete(table, null, null);
        db.close();
    }

    public void deleteAllNotification() {
        deleteAllTableRecords("Notifications");
    }
}
