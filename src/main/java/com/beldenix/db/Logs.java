/*
 * Keeps a capped, short-lived message log in a private SQLite table behind a content provider.
 * Each insert stamps the row with the current time. It then prunes rows that are too old or that
 * fall outside the latest 500 IDs, which keeps the table bounded without a separate cleanup step.
 * Query returns every remaining row in ID order, and delete empties the table.
 */
package com.beldenix.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

public class Logs extends ContentProvider {

    final static private String DBNAME = "logs";

    final static public String ID = "ID", TIMESTAMP = "TIMESTAMP", MESSAGE = "MESSAGE";
    final static private Long MAX_LOG_COUNT = 500L;


    private LogsDatabaseHelper logsHelper;

    @Override
    public boolean onCreate() {
        logsHelper = new LogsDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort arguments are ignored. Callers always get TIMESTAMP and
        // MESSAGE for every row, lowest ID first.
        return logsHelper.getReadableDatabase().query(DBNAME,
                                                      new String[] {
                                                          TIMESTAMP,
                                                          MESSAGE
                                                      },
                                                      null,
                                                      null, null, null,
                                                      ID);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any TIMESTAMP the caller put in values is overwritten, and the caller's ContentValues
        // object is changed.
        values.put(TIMESTAMP, System.currentTimeMillis());
        Long id = logsHelper.getWritableDatabase().insert(DBNAME, null, values);
        // Rows with an ID up to the new ID minus 500 are deleted, which keeps the newest 500. For
        // example, a new ID of 1200 removes IDs up to 700. A failed insert returns -1, which gives
        // a cutoff of -501, so nothing is removed by ID.
        id = id - MAX_LOG_COUNT;
        // Separately, any row stamped more than 24 hours before now is deleted.
        Long      timestamp = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        logsHelper.getWritableDatabase().delete(DBNAME,
                                                "( ID <= ?) OR (TIMESTAMP <= ?)",
                                                new String[] {
                                                    id.toString(),
                                                    timestamp.toString()
                                                });
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The where clause "1" matches every row, so the whole log is cleared whatever URI or
        // selection is passed. The deleted count is returned.
        return logsHelper.getWritableDatabase().delete(DBNAME, "1", null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    protected final static class LogsDatabaseHelper extends SQLiteOpenHelper {

        private final static String SQL_CREATE_MAIN =
            "CREATE TABLE logs(ID INTEGER PRIMARY KEY, TIMESTAMP INTEGER, MESSAGE TEXT )";

        public LogsDatabaseHelper(Context context) {
            // Version 1 with an empty onUpgrade means the schema never changes after creation.
            super(context, DBNAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_MAIN);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

}
