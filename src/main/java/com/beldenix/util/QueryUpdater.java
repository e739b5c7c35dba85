/*
 * Row callback for QueryIterator. Implementations resolve column indexes once, handle each row,
 * add to rowsUpdated through updateRowsCounter, and may call breakIterator to stop the iteration
 * without an error.
 */
package com.beldenix.util;

import android.database.Cursor;

public abstract class QueryUpdater {

    protected int rowsUpdated = 0;

    public abstract void setupColumnIndexes(Cursor cursor);

    public abstract void update(Cursor cursor) throws BreakIteratorException;

    protected void breakIterator() throws BreakIteratorException {
        throw new BreakIteratorException();
    }

    public class BreakIteratorException extends Exception {
    }

    protected int updateRowsCounter(int count) {
        rowsUpdated += count;
        return rowsUpdated;
    }

    public int getUpdatedRowsCount() {
        return rowsUpdated;
    }

}
