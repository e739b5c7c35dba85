/*
 * Reports whether the app runs in debug mode, both through a static check and as a one-row cursor
 * from the provider's query. The answer is computed once and kept in a static field. It is true
 * when the version name starts with one of two prefixes, or when the device UUID appears in a
 * string-array resource. Writes and getType do nothing.
 */
package com.beldenix.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.util.ApplicationBuildVersion;

public class Internals extends ContentProvider {

    public final static String IS_DEBUG_ACTIVE = "IS_DEBUG_ACTIVE";

    /**
     * Null means not yet computed. Once set, the value lasts for the life of the process.
     */
    protected static Boolean debug_flag = null;

    public static boolean isDebugVersion(Context context) {
        if (debug_flag == null) {
            String  version_name = ApplicationBuildVersion.getVersionName(context).trim();
            debug_flag           = version_name.startsWith("SIPDROID-")
                                   || version_name.startsWith("dev-");
            if (!debug_flag) {

                // enable debug mode for some devices
                String   dev_uuid   = BeldenixOperation.getBeldenixDeviceUUID(context).toLowerCase();
                String[] debug_uuid = context.getResources().getStringArray(R.array.debug_uuid);

                for (String uuid : debug_uuid) {

                    if (dev_uuid.equals(uuid.toLowerCase())) {
                        debug_flag = true;
                        break;
                    }

                }

            }

        }
        return debug_flag;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Any URI, projection or selection gets the same single IS_DEBUG_ACTIVE row, holding 1 or
        // 0.
        MatrixCursor cursor = new MatrixCursor(new String[] {IS_DEBUG_ACTIVE}, 1);
        cursor.addRow(new Object[] {isDebugVersion(getContext()) ? 1 : 0});
        return cursor;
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

}
