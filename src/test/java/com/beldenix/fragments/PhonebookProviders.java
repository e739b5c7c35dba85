/*
 * Two in-memory SQLite content providers answer the contacts and call-log authorities, so the app
 * under test can read a phone book and a call history. install registers both providers.
 * addContact writes one raw contact with a name row and phone rows in a single batch, and
 * makeSuperPrimary updates one phone row. The Contacts provider derives its contacts and phones
 * views from the raw_contacts and data tables, so a row written through insert shows up in every
 * later contacts query. Both providers notify their authority URI on each insert or update, so
 * open cursors are told to refresh.
 */
package com.beldenix.fragments;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's own contacts and call log. Robolectric 4.18 has no provider behind ContactsContract or CallLog
 * (queries there return null), so these small SQLite-backed stand-ins of the system providers answer the URIs
 * the app uses: contacts (all, filtered by name or number), a contact's photo, phones, phone lookup, and the
 * call log. The test fills the phone book the way the phone's contacts app does, through RawContacts and Data.
 */
public final class PhonebookProviders {

    /**
     * Only static helpers live here, so the class cannot be instantiated.
     */
    private PhonebookProviders() {
    }

    /** Registers both providers and returns the contacts one. */
    public static Contacts install() {
        // The call log is registered first and the contacts provider last, so the contacts
        // instance is the one returned. Each setupContentProvider call runs the provider's
        // onCreate, which opens a fresh, empty database.
        Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
        return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with a name and numbers, as the contacts app saves it; returns its contact id. */
    public static long addContact(Context context, String name, String... numbers) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 inserts the raw contact with null account columns.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        // withValueBackReference(..., 0) fills raw_contact_id with the id from operation 0's
        // result URI, so this name row belongs to the raw contact just inserted.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        // Each number gets one phone row typed as mobile. With no numbers the contact still
        // exists, but its has_phone_number is 0.
        for (String number : numbers) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        // Result 0 is the raw contact's URI. Because insert sets contact_id to the row's own _id,
        // the raw id parsed here is also the contact id; for example, the first contact added gets
        // raw id 1 and contact id 1.
        Uri raw = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri;
        return ContentUris.parseId(raw);
    }

    /** Marks one of the contact's numbers as its default, as the contacts app's "set default" does. */
    public static void makeSuperPrimary(Context context, long contactId, String number) throws Exception {
        ContentValues values = new ContentValues();
        values.put(Data.IS_PRIMARY, 1);
        values.put(Data.IS_SUPER_PRIMARY, 1);
        // The selection compares raw_contact_id with contactId, which works because each contact
        // here has one raw contact with the same id. The number must equal the stored data1 text
        // exactly, so a differently formatted number updates no row and the call returns silently.
        context.getContentResolver().update(Data.CONTENT_URI, values,
                Data.RAW_CONTACT_ID + " = ? AND " + Phone.NUMBER + " = ?", new String[] {String.valueOf(contactId), number});
    }

    /** The system contacts provider: one contact per raw contact, visible, named by its structured name. */
    public static class Contacts extends ContentProvider {
        /**
         * One in-memory database per provider instance, opened in onCreate and used by every query
         * and write.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // insertOrThrow fails on unknown columns, so every column named in a caller's
            // ContentValues must exist in these tables.
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT,"
                    + " account_type TEXT, data_set TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0,"
                    + " version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 1, aggregation_mode INTEGER DEFAULT 0)");
            // data1 holds the name in structured-name rows and the number in phone rows. data15 is
            // the blob column the photo route reads from.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                    + " data2 TEXT, data3 TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                    + " data15 BLOB)");
            // phones joins each phone row to its raw contact to expose contact_id, and drops rows
            // whose raw contact is marked deleted.
            db.execSQL("CREATE VIEW phones AS SELECT d._id AS _id, r.contact_id AS contact_id, d.raw_contact_id,"
                    + " d.mimetype, d.data1, d.data2, d.data3, d.is_primary, d.is_super_primary, r.account_type,"
                    + " r.account_name FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                    + " WHERE r.deleted = 0 AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
            // contacts gives one row per undeleted raw contact. It uses contact_id as _id, builds
            // a lookup key from it, takes the structured name as display_name, marks every contact
            // visible and derives has_phone_number from the phones view.
            db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, 'lookup-' || r.contact_id AS lookup,"
                    + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
                    + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, 1 AS in_visible_group,"
                    + " EXISTS (SELECT 1 FROM phones p WHERE p.contact_id = r.contact_id) AS has_phone_number"
                    + " FROM raw_contacts r WHERE r.deleted = 0");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Routing is by path segment: contacts, contacts/filter/<text>, contacts/<id>/photo,
            // data/phones and phone_lookup/<text>. Any other path throws.
            List<String> path = uri.getPathSegments();
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            String table = path.get(0);
            // The filter route is tested before the photo route because both have three segments.
            // A path of contacts/filter/photo is therefore taken as a filter for the text "photo".
            if (table.equals("contacts") && path.size() == 3 && path.get(1).equals("filter")) {
                qb.setTables("contacts");
                // matching returns numeric ids after a leading -1, so the IN list is never empty;
                // for example, "_id IN (-1,2)".
                qb.appendWhere("_id IN (" + matching(path.get(2), true) + ")");
            } else if (table.equals("contacts") && path.size() == 3 && path.get(2).equals("photo")) {
                // The photo route reads data rows directly, so the caller's projection can reach
                // data15.
                qb.setTables("data JOIN raw_contacts r ON r._id = data.raw_contact_id");
                qb.appendWhere("data.mimetype = 'vnd.android.cursor.item/photo' AND r.contact_id = ");
                // The id segment is quoted as a string literal, and SQLite converts it when
                // comparing with the INTEGER contact_id column.
                qb.appendWhereEscapeString(path.get(1));
            } else if (table.equals("contacts") && path.size() == 1) {
                qb.setTables("contacts");
            } else if (table.equals("data") && path.size() == 2 && path.get(1).equals("phones")) {
                qb.setTables("phones");
            } else if (table.equals("phone_lookup") && path.size() == 2) {
                qb.setTables("contacts");
                // Phone lookup passes names = false, so it matches by number only.
                qb.appendWhere("_id IN (" + matching(path.get(1), false) + ")");
            } else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // The caller's selection, args and sort order are applied on top of the route's where
            // clause.
            Cursor cursor = qb.query(db, projection, selection, args, null, null, sort);
            // The root authority URI is also what every write notifies, so any open contacts
            // cursor hears about each insert and update.
            cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
            return cursor;
        }

        /** Ids of contacts whose number matches the filter (or, for names, whose name has a word starting so). */
        private String matching(String filter, boolean names) {
            // The -1 matches no contact and keeps the IN list valid when nothing matches.
            StringBuilder ids = new StringBuilder("-1");
            try (Cursor c = db.rawQuery("SELECT _id, display_name FROM contacts", null)) {
                while (c.moveToNext()) {
                    boolean match = false;
                    // Names match by word prefix, ignoring case: "sm" matches "John Smith" but not
                    // "Osmond".
                    if (names && c.getString(1) != null) {
                        for (String word : c.getString(1).toLowerCase().split("\\s+")) {
                            match |= word.startsWith(filter.toLowerCase());
                        }
                    }
                    // Numbers are compared in both modes with PhoneNumberUtils.compare, so a name
                    // filter also finds contacts by number.
                    try (Cursor p = db.rawQuery("SELECT data1 FROM phones WHERE contact_id = ?",
                            new String[] {c.getString(0)})) {
                        while (p.moveToNext()) {
                            match |= PhoneNumberUtils.compare(p.getString(0), filter);
                        }
                    }
                    if (match) {
                        ids.append(',').append(c.getLong(0));
                    }
                }
            }
            return ids.toString();
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first path segment names the table, so raw_contacts and data URIs write straight
            // to those tables.
            String table = uri.getPathSegments().get(0);
            long id = db.insertOrThrow(table, null, values);
            // Each new raw contact becomes its own contact by setting contact_id to its row id;
            // raw id 3 gives contact 3. Without this, contact_id stays null and the views cannot
            // list or join the contact.
            if (table.equals("raw_contacts")) {
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
            }
            getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
            // The returned URI ends in the new row id, which addContact parses.
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates the table named by the first segment using the caller's selection. Any id in
            // the URI is not used.
            int count = db.update(uri.getPathSegments().get(0), values, selection, args);
            getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
            return count;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletion is not supported, and every delete throws.
            throw new UnsupportedOperationException(uri.toString());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** The system call log provider: the calls table. */
    public static class Calls extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // The calls table starts empty for each provider instance.
            db = SQLiteDatabase.create(null);
            // new is quoted because NEW is an SQL keyword.
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER,"
                    + " type INTEGER, \"new\" INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every URI reads the whole calls table, filtered only by the caller's selection.
            // Without a sort order the call log's default order applies, which is newest first.
            Cursor cursor = db.query("calls", projection, selection, args, null, null,
                    sort == null ? CallLog.Calls.DEFAULT_SORT_ORDER : sort);
            cursor.setNotificationUri(getContext().getContentResolver(), CallLog.CONTENT_URI);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insertOrThrow("calls", null, values);
            getContext().getContentResolver().notifyChange(CallLog.CONTENT_URI, null);
            // The returned URI is built on the calls content URI, whatever URI the insert came in
            // on.
            return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates only the row whose _id equals the URI's last segment, and ignores the
            // caller's selection. A URI ending in "calls" updates nothing.
            int count = db.update("calls", values, "_id = ?", new String[] {uri.getLastPathSegment()});
            getContext().getContentResolver().notifyChange(CallLog.CONTENT_URI, null);
            return count;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException(uri.toString());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
