/*
 * Runs the app's contacts sync end to end against an in-memory contacts provider and the test
 * server. PhoneContacts is registered under the contacts authority and keeps contacts, raw
 * contacts and data rows in SQLite. sync() binds BeldenixSyncService, calls startSync through the
 * adapter's binder with the system's uid, and waits for onFinished. uploads() reads the server's
 * answers to ContactsUpload from the app's request log, which setUp turns on, so the tests count
 * and inspect uploads after each sync.
 */
package com.beldenix.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;

import com.beldenix.BeldenixApplication;
import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.fragments.MainFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/** Contacts sync: the account made at sign-in, the sync service hosting the adapter, changed contacts uploaded to the server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    private Host host;
    private PhoneContacts contacts;
    private BeldenixSyncService syncService;

    /** The phone's contacts store: contacts, raw contacts and data rows, by the columns the adapter reads. */
    public static class PhoneContacts extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so each provider starts empty.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, in_visible_group INTEGER DEFAULT 1,"
                    + " has_phone_number INTEGER DEFAULT 1)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, sourceid TEXT, account_name TEXT,"
                    + " data_set TEXT, account_type TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The first path segment names the table: a URI ending in /raw_contacts/5 queries
            // raw_contacts. No grouping is applied.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the request URI with the new row id appended. A failed insert gives -1
            // there.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(0), null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(uri.getPathSegments().get(0), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes nothing and always reports zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Makes one contact with a raw contact of the same id and one phone data row per number.
         * The raw contact starts at version 1 and rises by one per number, so a contact with two
         * numbers ends at 3.
         */
        void add(long id, String name, String... numbers) {
            db.execSQL("INSERT INTO contacts (_id, lookup, display_name) VALUES (?, ?, ?)", new Object[]{id, "lookup-" + id, name});
            db.execSQL("INSERT INTO raw_contacts (_id, contact_id) VALUES (?, ?)", new Object[]{id, id});
            for (String number : numbers) addNumber(id, number);
        }

        void addNumber(long id, String number) {
            db.execSQL("INSERT INTO data (raw_contact_id, contact_id, mimetype, data1) VALUES (?, ?, ?, ?)",
                    new Object[]{id, id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number});
            // In the second test, Carol's raw contact is at 2 after add and goes to 3 when the
            // later addNumber gives her another number.
            db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE contact_id = ?", new Object[]{id});
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new Host().googleAccount("anna.tester@example.org");
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Robolectric registers the provider under info.authority, so the app's ContactsContract
        // queries reach this database.
        contacts = Robolectric.buildContentProvider(PhoneContacts.class).create(info).get();
        // Set before launch so that the ContactsUpload calls and the server's answers are logged.
        BeldenixApplication.setPreferenceValue(host.app, R.string.preference_write_cabapi_logs, true);
        MainActivity activity = host.launch();
        host.runUntil("the main screen", () -> Host.screen(activity) instanceof MainFragment);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Runs one sync as the sync manager does: binds the sync service and starts the adapter through its binder. */
    private SyncResult sync(Account account) throws Exception {
        // Built once per test and reused, so repeated syncs go to the same service instance.
        if (syncService == null) syncService = Robolectric.buildService(BeldenixSyncService.class).create().get();
        // Binding with the sync adapter action returns the adapter's binder, which asInterface
        // wraps as ISyncAdapter, the interface the framework calls.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(syncService.onBind(new Intent("android.content.SyncAdapter")));
        AtomicReference<SyncResult> done = new AtomicReference<>();
        // startSync is made with the calling uid set to the system's, as when the sync manager
        // calls. ShadowBinder.reset clears it afterwards.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Heartbeats are ignored. onFinished stores the result that the wait below polls for.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done.set(result);
            }
        }, BeldenixSyncAdapter.AUTHORITY, account, new Bundle());
        ShadowBinder.reset();
        // startSync may return before the sync ends, so the test waits until onFinished has stored
        // a result.
        host.runUntil("the sync", () -> done.get() != null);
        return done.get();
    }

    /** What the server answered to each upload of contacts (the app's request log). */
    private List<String> uploads() {
        List<String> answers = new ArrayList<>();
        try (Cursor log = host.app.getContentResolver().query(BeldenixOperation.LOGS_URI, null, null, null, null)) {
            while (log.moveToNext()) {
                String message = log.getString(1);
                // Answer entries start with the method prefix, and the server's JSON begins after
                // the first newline.
                if (message.startsWith("<<< ContactsUpload(")) answers.add(message.substring(message.indexOf('\n') + 1));
            }
        }
        return answers;
    }

    @Test
    public void signInMakesTheSyncAccountAndSyncUploadsTheContacts() throws Exception {
        Account account = new Account("anna.tester@example.org", BeldenixSyncAdapter.ACCOUNT_TYPE);
        // Sign-in must already have added an account of the adapter's type for the user, and made
        // it syncable for the adapter's authority.
        assertTrue(java.util.Arrays.asList(AccountManager.get(host.app).getAccountsByType(BeldenixSyncAdapter.ACCOUNT_TYPE)).contains(account));
        assertEquals(1, ContentResolver.getIsSyncable(account, BeldenixSyncAdapter.AUTHORITY));
        contacts.add(1, "Bob Builder", "+1 212 555 0199");
        sync(account);
        assertEquals(1, uploads().size());
        // The server echoes each uploaded entry. The number arrives as digits only, with the plus
        // sign and spaces gone.
        assertTrue(uploads().get(0), uploads().get(0).contains("\"contact\":\"Bob Builder\",\"number\":\"12125550199\""));
    }

    @Test
    public void laterSyncsUploadOnlyChangedContactsInPortionsOfTwenty() throws Exception {
        Account account = new Account("anna.tester@example.org", BeldenixSyncAdapter.ACCOUNT_TYPE);
        contacts.add(1, "Bob Builder", "+1 212 555 0199", "(212) 555-0199");
        contacts.add(2, "Carol Caller", "+1 212 555 0198");
        for (int i = 3; i <= 22; i++) contacts.add(i, "Person " + i, "+1 415 555 01" + i);
        sync(account);
        assertEquals("22 numbers in portions", 3, uploads().size());
        sync(account);
        // A second sync with no contact changed must add no upload.
        assertEquals("nothing changed", 3, uploads().size());
        // Carol gets a new number and her version rises. notifyChange then reports the edit on the
        // contacts URI.
        contacts.addNumber(2, "+1 212 555 0197");
        host.app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        host.step();
        // The edit must lead to exactly one sync request for the account and authority.
        assertEquals("a contact change asks for a sync", 1, ShadowContentResolver.getStatus(account, BeldenixSyncAdapter.AUTHORITY).syncRequests);
        sync(account);
        assertEquals(4, uploads().size());
        // The fourth upload must hold both of Carol's numbers and nothing of Bob, who did not
        // change.
        String changed = uploads().get(3);
        assertTrue(changed, changed.contains("\"number\":\"12125550197\"") && changed.contains("\"number\":\"12125550198\"")
                && !changed.contains("Bob Builder"));
    }
}
