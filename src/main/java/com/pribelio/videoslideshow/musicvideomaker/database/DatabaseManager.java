/*
 * Lazily creates and keeps one notice database helper, one readable and one writable
 * SQLiteDatabase handle, and one NoticeCache, each behind a getter synchronized on the class. Both
 * database getters go through getHelper, so they share the single helper built from App's context.
 * The first call to a getter creates its object, and later calls return that same instance.
 */
package com.pribelio.videoslideshow.musicvideomaker.database;

import android.database.sqlite.SQLiteDatabase;

import com.pribelio.videoslideshow.musicvideomaker.App;

public final class DatabaseManager {
    private static NoticeDatabaseHelper helper = null;
    private static NoticeCache dataStore = null;
    private static SQLiteDatabase readDatabase = null;
    private static SQLiteDatabase writeDatabase = null;

    private static synchronized NoticeDatabaseHelper getHelper() {
        NoticeDatabaseHelper noticeDatabaseHelper;
        // The static synchronized method already holds this class monitor, so this block re-enters
        // the same lock.
        synchronized (DatabaseManager.class) {
            if (helper == null) {
                helper = new NoticeDatabaseHelper(App.getContext());
            }
            noticeDatabaseHelper = helper;
        }
        return noticeDatabaseHelper;
    }

    public static synchronized SQLiteDatabase getReadDatabase() {
        SQLiteDatabase sQLiteDatabase;
        synchronized (DatabaseManager.class) {
            if (readDatabase == null) {
                // If opening throws, the field stays null and the next call tries again; the first
                // successful open is when the helper's onCreate or onUpgrade runs.
                readDatabase = getHelper().getReadableDatabase();
            }
            sQLiteDatabase = readDatabase;
        }
        return sQLiteDatabase;
    }

    public static synchronized SQLiteDatabase getWriteDatabase() {
        SQLiteDatabase sQLiteDatabase;
        synchronized (DatabaseManager.class) {
            if (writeDatabase == null) {
                writeDatabase = getHelper().getWritableDatabase();
            }
            sQLiteDatabase = writeDatabase;
        }
        return sQLiteDatabase;
    }

    public static synchronized NoticeCache getDataStore() {
        NoticeCache noticeCache;
        synchronized (DatabaseManager.class) {
            if (dataStore == null) {
                dataStore = new NoticeCache();
            }
            noticeCache = dataStore;
        }
        return noticeCache;
    }
}
