/*
 * Base of a small builder for content-provider queries. Static factories create nodes for AND/OR
 * groups, equality tests, sort terms, base URIs and unfolded groups, and prepare fills the public
 * baseUri, sortOrder, selection and selectionArgs fields. The root is normally a logical node,
 * whose prepare passes itself as base so child nodes write the URI and sort order onto it. The
 * filled fields are then passed straight to a ContentResolver query.
 */
package com.beldenix.util;

import android.net.Uri;
import android.provider.CallLog;

public abstract class QueryFilter {

    public Uri baseUri = null;
    public String sortOrder = null;
    public String[] projection = null;
    public String selection = null;
    public String[] selectionArgs = null;

    public static QueryFilter and(QueryFilter... subfilters) {
        return new LogicalAnd(subfilters);
    }

    public static QueryFilter or(QueryFilter... subfilters) {
        return new LogicalOr(subfilters);
    }

    public static QueryFilter orderDesc(String field) {
        return new OrderDesc(field);
    }

    public static QueryFilter orderAsc(String field) {
        return new OrderAsc(field);
    }

    public static QueryFilter baseUri(Uri baseUri) {
        return new BaseUri(baseUri);
    }

    public static QueryFilter callLogsFilteredBaseUri(String pattern) {
        // The pattern is URI-encoded and appended as a path segment of the call log filter URI.
        return new BaseUri(Uri.withAppendedPath(CallLog.Calls.CONTENT_FILTER_URI, Uri.encode(pattern)));
    }

    public static QueryFilter eq(String field, Object value) {
        return new EQ(field, value);
    }

    public static QueryFilter unfold(QueryFilter[] subfilters) {
        return new PlainFilter(subfilters);
    }

    /**
     * Root entry point that passes null as base, so only nodes that ignore the base (logical,
     * comparison and plain nodes) may be prepared this way.
     */
    protected void prepare() {
        prepare(null);
    }

    protected abstract void prepare(QueryFilter base);

}
