package com.pribelio.videoslideshow.musicvideomaker.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torletro.util.ErrorLog;
import com.pribelio.videoslideshow.musicvideomaker.page.notice.Notice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notices kept in the NoticeCache table, one row per list index (1-based, as the server counts
 * them), each as the JSON object the server sent.
 */
public final class NoticeCache {
    private static final String TAG = NoticeCache.class.getSimpleName();
    private static final String WHERE_INDEX = "Nindex = ?";

    public final SQLiteDatabase database = DatabaseManager.getWriteDatabase();

    /**
     * Null when no notice is kept at that index.
     */
    public Notice getNotice(int index) {
        Cursor cursor = DatabaseManager.getReadDatabase().query("NoticeCache", NoticeContract.NoticeColumns.getProjection(),
                WHERE_INDEX, new String[]{String.valueOf(index)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Notice(new JSONObject(cursor.getString(1)));
        } catch (JSONException e) {
            ErrorLog.logException(TAG, "bad notice at " + index, e);
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Replaces the notice kept at that index.
     */
    public void putNotice(int index, Notice notice) {
        ContentValues values = new ContentValues();
        values.put("Nindex", index);
        values.put("JsonString", notice.json.toString());
        database.beginTransaction();
        try {
            database.delete("NoticeCache", WHERE_INDEX, new String[]{String.valueOf(index)});
            database.insert("NoticeCache", null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
