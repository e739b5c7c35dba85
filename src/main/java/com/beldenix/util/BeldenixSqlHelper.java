/*
 * Base for SQLite open helpers that keeps the context so subclasses can run SQL scripts shipped as
 * app assets. runSqlScript reads an asset line by line, drops comment lines and executes each
 * statement once a line ends with a semicolon.
 */
package com.beldenix.util;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beldenix.logging.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class BeldenixSqlHelper extends SQLiteOpenHelper {

    Context context;

    public BeldenixSqlHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    public BeldenixSqlHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
            DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
        this.context = context;
    }

    public void runSqlScript(SQLiteDatabase db, String filename) {
        // The asset is opened by the bare file name taken from this resolved path.
        File file = context.getFileStreamPath(filename);
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = context.getResources().getAssets().open(file.getName());
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            StringBuilder stmt = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // Only lines starting with "--" are skipped; a comment placed after SQL on the
                // same line stays in the statement.
                if (line.startsWith("--"))
                    continue;
                // Lines are joined with newlines, so one statement may span several lines.
                stmt = stmt.append(line).append('\n');
                // A statement ends only where a line ends with ";", so text after the last such
                // line is never executed. For example, the lines "CREATE TABLE t(" and "id
                // INTEGER);" run as one statement.
                if (line.endsWith(";")) {
                    // run sql stmt
                    db.execSQL(stmt.toString());
                    stmt = new StringBuilder();
                }
            }
            reader.close();
            inputStream.close();

        } catch (Exception e) {
            L.e(e);
            // Any read or SQL failure is logged and rethrown unchecked, aborting the caller.
            throw new RuntimeException(e);
        } finally {
            // Closing the reader also closes the stream it wraps; the stream is closed directly
            // only when the reader was never built.
            try {
                if (reader != null)
                    reader.close();
                else if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                L.e(e);
            }
        }
    }

}
