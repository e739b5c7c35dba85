package com.beldenix.service.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.beldenix.logging.L;
import com.beldenix.util.ApplicationBuildVersion;
import com.beldenix.util.BeldenixSqlHelper;

/**
 * Stores each contact's digest under its lookup key. Only lookup/<key> URIs are handled; every
 * other URI reads nothing and writes nothing.
 */
public class BeldenixSyncContentProvider extends ContentProvider {

	private static final int LOOKUP = 1;
	private static final String LOOKUP_PATH = "lookup";
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// "*" matches exactly one segment, so a bare "lookup" or a deeper path does not match.
		uriMatcher.addURI(BeldenixSyncAdapter.AUTHORITY, LOOKUP_PATH + "/*", LOOKUP); // lookup_key
	}
	private BeldenixContactsDatabaseHelper dbHelper = null;

	/**
	 * Defines a contract between the contacts content provider and its clients. A contract defines the
	 * information that a client needs to access the provider as one or more data tables. A contract
	 * is a public, non-extendable (final) class that contains constants defining column names and
	 * URIs. A well-written client depends only on the constants in the contract.
	 */
	public static final class BeldenixContractsContract {

		/**
		 * The content:// style URI for this table, used by clients to access through a Provider.
		 */
		public static final Uri CONTENT_URI =
				Uri.parse("content://" + BeldenixSyncAdapter.AUTHORITY);

		/**
		 * The content:// style URI for the lookup items, used by clients to access through a Provider.
		 */
		public static final Uri CONTENT_URI_LOOKUP = Uri.withAppendedPath(CONTENT_URI, LOOKUP_PATH);

	}

	/**
	 * Implementation of {@link android.database.sqlite.SQLiteOpenHelper} for creating and/or
	 * opening access to the contacts status database.
	 */
	final protected static class BeldenixContactsDatabaseHelper extends BeldenixSqlHelper {

		Context context;
		private final static String DBNAME = "contacts.db";
		private final static String DBSQL = "contacts.sql";

		/**
		 * Creates the helper for the contacts status database.
		 *
		 * @param context Context
		 */
		public BeldenixContactsDatabaseHelper(Context context) {
			// The database version is the app version code. Every install of a different build
			// runs onUpgrade or onDowngrade, which rebuilds the table and discards stored
			// statuses.
			super(context, context.getDatabasePath(DBNAME).getPath(), null, ApplicationBuildVersion.getVersionCode(context));
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Dropping first lets the script start from no contacts table.
			db.execSQL("DROP TABLE IF EXISTS contacts;");
			runSqlScript(db, DBSQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new BeldenixContactsDatabaseHelper(this.getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		if (uriMatcher.match(uri) == LOOKUP) {
			// The last path segment is the lookup key.
			final String lookup = uri.getLastPathSegment();
			L.d("Get status for " + lookup);
			final SQLiteDatabase db = dbHelper.getReadableDatabase();
			// A distinct query of contact_status values. The adapter reads only the first row.
			result = db.query(true, "contacts", new String[]{"contact_status"}, "lookup =? ", new String[]{lookup}, null, null, null, null);
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) == LOOKUP) {
			final String lookup = uri.getLastPathSegment();
			final String status = values.getAsString("contact_status");
			dbHelper.getWritableDatabase().execSQL(
					"insert into contacts(lookup,contact_status) values (?,?);",
					new Object[]{lookup, status}
			);
			L.d("Update " + lookup + " status with " + status);
			return uri;
		}
		// A non-matching URI returns null and writes nothing.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
