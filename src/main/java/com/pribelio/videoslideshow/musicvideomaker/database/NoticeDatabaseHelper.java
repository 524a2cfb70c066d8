package com.pribelio.videoslideshow.musicvideomaker.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.torletro.util.ErrorLog;

import java.util.ArrayList;
import java.util.List;

public class NoticeDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = NoticeDatabaseHelper.class.getSimpleName();
    /**
     * Steps run in list order, so they must be added in ascending version order.
     */
    private List<Pair<Integer, UpgradeStep>> upgradeSteps = new ArrayList();

    interface UpgradeStep {
        void run();
    }

    public NoticeDatabaseHelper(Context context) {
        // A step tagged above this version never runs, because onUpgrade only takes versions at or
        // below the new one.
        super(context, "more.sqlite", null, 65537);
        UpgradeStep update_r00001_0x00010001 = new UpgradeStep() {

            @Override // com.pribelio.videoslideshow.musicvideomaker.database.NoticeDatabaseHelper.UpgradeStep
            public void run() {
                ErrorLog.debug(NoticeDatabaseHelper.TAG, "update db: 65537");
            }
        };
        this.upgradeSteps.add(new Pair<>(65537, update_r00001_0x00010001));
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onOpen(SQLiteDatabase db) {
        ErrorLog.info(TAG, "Open database");
        super.onOpen(db);
        // Writes return without waiting for the disk, while the journal and temporary storage stay
        // in memory; cache_size is counted in pages.
        runPragma(db, "PRAGMA synchronous = OFF;");
        runPragma(db, "PRAGMA journal_mode = MEMORY;");
        runPragma(db, "PRAGMA temp_store = MEMORY;");
        runPragma(db, "PRAGMA cache_size = 20000;");
    }

    private static void runPragma(SQLiteDatabase db, String sql) {
        // Moving the cursor makes the statement run, and the finally block closes it even if that
        // step throws.
        Cursor cursor = db.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        // setTransactionSuccessful is reached only if CREATE TABLE succeeds. If it throws, the
        // error is logged rather than rethrown, and endTransaction rolls the work back.
        db.beginTransaction();
        try {
            ErrorLog.info(TAG, "creating schema");
            db.execSQL("CREATE TABLE NoticeCache ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "Nindex BIGINT,"
                    + "JsonString TEXT);");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ErrorLog.error(TAG, "Exception: " + e.getMessage());
        } finally {
            ErrorLog.info(TAG, "end transaction");
            db.endTransaction();
        }
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ErrorLog.error(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // IF EXISTS lets this run even when the table was never created.
        db.execSQL("DROP TABLE IF EXISTS NoticeCache");
        ErrorLog.error(TAG, "Downgrading done.");
        onCreate(db);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ErrorLog.warn(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        for (int index = 0; index < this.upgradeSteps.size(); index++) {
            Pair<Integer, UpgradeStep> steps = this.upgradeSteps.get(index);
            int ver = (Integer) steps.first;
            // The range is old exclusive, new inclusive. For example, going from 1 to 65537 runs
            // the 65537 step, while reopening a file already at 65537 runs nothing.
            if (ver > oldVersion && ver <= newVersion) {
                ((UpgradeStep) steps.second).run();
            }
        }
        ErrorLog.warn(TAG, "Upgrading done.");
    }
}
