/*
 * Read-only content provider that picks one DID from a bundled SQLite table, keyed by an mcc/mnc
 * string taken from the request URI. onCreate only builds the helper. The database opens on the
 * first query, and at that point the helper runs the SQL script to fill it. The schema version is
 * the app's version code, so any change in that code drops the table and reloads it from the
 * script. Insert, update, delete and getType do nothing.
 */
package com.beldenix.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.beldenix.util.ApplicationBuildVersion;
import com.beldenix.util.BeldenixSqlHelper;

public class Callthrough extends ContentProvider {

    public final static String TABLE_DID_DTMF = "did_dtmf";
    public final static String COLUMN_DID     = "did";

    private final static String  DBSQL    = "callthrough.sql";
    private final static String  DBNAME        = "callthrough.db";

    private CallthroughDatabaseHelper callthroughHelper;

    @Override
    public boolean onCreate() {
        callthroughHelper = new CallthroughDatabaseHelper(getContext());
        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // The last path segment must have at least three characters, or substring throws. For
        // example, "310260" gives a three-character prefix of "310".
        String mcc_mnc = uri.getLastPathSegment(),
               mnc     = mcc_mnc.substring(0, 3);

        // Returns at most one distinct DID whose mnc equals either the full segment or its prefix.
        // Sorting mnc descending puts the full match first, because "310260" sorts above "310".
        // prio then breaks ties within the same mnc.
        return callthroughHelper.getReadableDatabase().query(true,
                                                             TABLE_DID_DTMF,
                                                             new String[] {COLUMN_DID},
                                                             "mnc=? or mnc=?",
                                                             new String[] {mcc_mnc, mnc},
                                                             null, null,
                                                             "mnc desc,prio", "1");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }


    protected final static class CallthroughDatabaseHelper extends BeldenixSqlHelper {

        public CallthroughDatabaseHelper(Context context) {
            super(context,
                  context.getDatabasePath(DBNAME).getPath(),
                  null,
                  ApplicationBuildVersion.getVersionCode(context));
            this.context = context;
        }

        Context context;

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the schema and its rows by running the script named DBSQL through the
            // helper's runSqlScript.
            runSqlScript(db, DBSQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE " + TABLE_DID_DTMF);
            onCreate(db);
        }

    }
    
}
