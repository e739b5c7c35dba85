/*
 * Runs a call-log query built from the given filters and feeds each row to an updater. The filters
 * are ANDed with the call log content URI and a newest-first sort by date, and the resulting
 * selection and arguments go to the ContentResolver. The updater maps columns once and is called
 * for each row until it breaks; its row count is returned. A return of -1 signals a null cursor or
 * an exception.
 */
package com.beldenix.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import com.beldenix.logging.L;

public class QueryIterator {

    public static int filter(Context context, QueryUpdater updater, QueryFilter... subfilters) {
        Cursor cursor = null;

        // The base URI and the order come first. A baseUri filter among subfilters, such as
        // callLogsFilteredBaseUri, therefore overwrites the URI, and further order terms are
        // appended after "date DESC".
        QueryFilter filter = QueryFilter.and(
                QueryFilter.baseUri(CallLog.Calls.CONTENT_URI),
                QueryFilter.orderDesc(CallLog.Calls.DATE),
                QueryFilter.unfold(subfilters));
        filter.prepare();

        L.d("QUERY URI %s", filter.baseUri.toString());
        L.d("QUERY SELECTION %s", filter.selection);
        L.d("QUERY PARAMS %s", TextUtils.join(", ", filter.selectionArgs == null ? new String[]{} : filter.selectionArgs));

        try {
            cursor = context.getContentResolver().query(filter.baseUri,
                    filter.projection, filter.selection, filter.selectionArgs, filter.sortOrder);

            if(cursor == null) {
                L.e("Cursor is NULL!");
                return -1;
            }

            updater.setupColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                try {
                    updater.update(cursor);
                } catch (QueryUpdater.BreakIteratorException bie) {
                    break;
                }
            }
        } catch (Exception e) {
            L.e(e);
            return -1;
        } finally {
            // The cursor is closed on every path, including the early returns.
            if (cursor != null)
                cursor.close();
        }

        return updater.getUpdatedRowsCount();
    }
}
