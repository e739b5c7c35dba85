package com.beldenix.service.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Base64;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.beldenix.BeldenixApplication;
import com.beldenix.annotations.SHA256;
import com.beldenix.datadroid.operation.ContactsUpload;
import com.beldenix.datadroid.operation.ContactsUpload.BeldenixContact;
import com.beldenix.datadroid.operation.ContactsUpload.BeldenixContactCommit;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.logging.L;
import com.beldenix.util.Validator;
import com.google.inject.Inject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

/**
 * Sync adapter for the app's contacts.
 */
public class BeldenixSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Content authority for this provider.
     */
    public static final String AUTHORITY = "com.beldenix.classic.accounts";
    /**
     * Account type string.
     */
    public static final String ACCOUNT_TYPE = "com.beldenix";


    /**
     * Periodic sync interval in seconds, as addPeriodicSync expects: 1 hour gives 3600.
     */
    private static final long SYNC_FREQUENCY = TimeUnit.HOURS.toSeconds(1);

    /**
     * Largest number of phone-number entries sent in one upload call. It is also the backlog at
     * which syncUploads starts uploading without being forced.
     */
    private static final int MAX_PORTION_SIZE = 20;

    /**
     * One digest instance serves every contact. expandContactNumbers resets it before each use.
     */
    @SHA256
    @Inject
    MessageDigest sha256;
    private ContentResolver contentResolver;
    private ContactsUpload uploadOperation;
    private ContactsObserver contactsObserver;

    /**
     * The upload operation and this adapter are injected before the observer is registered. new
     * Handler() binds to the constructing thread's Looper, so that thread must have one.
     */
    public BeldenixSyncAdapter(
            Context context,
            boolean autoInitialize) {
        super(context, autoInitialize);
        contentResolver = context.getContentResolver();
        uploadOperation = new ContactsUpload();
        contactsObserver = new ContactsObserver(new Handler());
        RoboGuice.getInjector(getContext()).injectMembersWithoutViews(uploadOperation);
        RoboGuice.getInjector(getContext()).injectMembersWithoutViews(this);
        // The second argument is true, so changes to any URI under Contacts also fire the observer
        // and request a sync.
        contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
    }

    public BeldenixSyncAdapter(
            Context context,
            boolean autoInitialize,
            boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        contentResolver = context.getContentResolver();
        uploadOperation = new ContactsUpload();
        contactsObserver = new ContactsObserver(new Handler());
        RoboGuice.getInjector(getContext()).injectMembersWithoutViews(uploadOperation);
        RoboGuice.getInjector(getContext()).injectMembersWithoutViews(this);
        contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
    }

    /**
     * Does nothing when no user email is known, because the account name is that email. Manual and
     * expedited ask the framework to run the sync at once rather than on its schedule.
     */
    private static void syncContacts(Context context) {
        String userEmail = GetUserData.userEmail(context);
        if (TextUtils.isEmpty(userEmail)) {
            return;
        }
        // Must match the account built in createSyncAccount: the email as name and ACCOUNT_TYPE as
        // type.
        Account account = new Account(userEmail, ACCOUNT_TYPE);
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, AUTHORITY, extras);
    }

    public static void createSyncAccount(Context context) {
        // Below API 18 no account is created, so no sync can ever be requested for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            L.d("Not supported SDK version");
            return;
        }
        String userEmail = GetUserData.userEmail(context);
        if (TextUtils.isEmpty(userEmail)) {
            return;
        }
        Account account = new Account(userEmail, ACCOUNT_TYPE);
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns false when the account already exists. The syncable,
        // automatic and periodic settings are therefore applied only on first creation.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
            ContentResolver.addPeriodicSync(account, AUTHORITY, new Bundle(), SYNC_FREQUENCY);
        }
        // In debug builds every call also requests an immediate sync.
        if (BeldenixApplication.DEBUG_MODE) {
            syncContacts(context);
        }
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        ArrayList<BeldenixContact> contacts = new ArrayList<>();
        try (Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                contacts.addAll(expandContactNumbers(new BeldenixContact(cursor.getLong(0), cursor.getString(1), cursor.getString(2))));
                syncUploads(contacts, false);
            }
            syncUploads(contacts, true);
        } catch (ConnectionException | CustomRequestException | DataException e) {
            L.e(e);
            syncResult.stats.numIoExceptions++;
        }
    }

    /**
     * Returns one entry per distinct phone number, then a commit carrying the new digest. Returns
     * an empty list when the digest equals the stored status. The contact's label is the lookup
     * key in the status provider.
     */
    private List<BeldenixContact> expandContactNumbers(BeldenixContact contact) {
        L.d("Expanding contact " + contact.getName() + " " + contact.getLabel());
        List<BeldenixContact> contactData = new ArrayList<>();
        // getContactStatus
        Cursor cursor = contentResolver.query(
                Uri.withAppendedPath(BeldenixSyncContentProvider.BeldenixContractsContract.CONTENT_URI_LOOKUP, contact.getLabel()),
                null,
                null,
                new String[]{contact.getLabel()},
                null);
        // Stays null when no status is stored, so the first digest always counts as a change.
        String status = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                status = cursor.getString(0);
            }
            cursor.close();
        }
        L.d("Existing status: " + status);
        // Without the reset, bytes left from an earlier contact would change this digest.
        sha256.reset();
        cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{
                        ContactsContract.RawContacts._ID, // 0
                        ContactsContract.RawContacts.SOURCE_ID, // 1
                        ContactsContract.RawContacts.ACCOUNT_NAME, // 2
                        ContactsContract.RawContacts.DATA_SET, // 3
                        ContactsContract.RawContacts.ACCOUNT_TYPE, // 4
                        ContactsContract.RawContacts.DELETED, // 5
                        ContactsContract.RawContacts.VERSION, // 6
                },
                ContactsContract.RawContacts.CONTACT_ID + " =? ", // selection
                new String[]{String.valueOf(contact.getAndroidContactId())}, // selection args
                ContactsContract.RawContacts._ID); // sort
        // The digest covers every column of every raw contact, including VERSION. Any edit that
        // bumps a raw contact's version yields a new digest. Sorting by _ID keeps the digest
        // stable between runs.
        if (cursor != null) {
            String[] columnNames = cursor.getColumnNames();
            try {
                while (cursor.moveToNext()) {
                    for (String columnName : columnNames) {
                        String text = String.format("\t%s=%s", columnName, cursor.getString(cursor.getColumnIndex(columnName)));
                        L.d(text);
                        sha256.update(text.getBytes());
                    }
                    sha256.update("\n".getBytes());
                }
            } finally {
                cursor.close();
            }
        }
        // flags 3: no padding, no wrap
        final String digest = Base64.encodeToString(sha256.digest(), 3);
        L.d("New status: " + digest);
        HashSet<String> numbers = new HashSet<>();
        if (!digest.equals(status)) {
            L.d("Contact changed");
            // Getting contact numbers
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data._ID, // 0
                            ContactsContract.Data.RAW_CONTACT_ID, // 1
                            ContactsContract.CommonDataKinds.Phone.NUMBER, // 2
                    },
                    ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            String.valueOf(contact.getAndroidContactId())
                    },
                    ContactsContract.Data._ID);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // Duplicates are judged on the value Validator.numbersOnly returns.
                        // Numbers that normalize to the same string produce one entry.
                        String number = Validator.numbersOnly(cursor.getString(2));
                        if (!numbers.contains(number)) {
                            BeldenixContact data = new BeldenixContact(contact);
                            data.setPhoneNumber(number);
                            contactData.add(data);
                            numbers.add(number);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            // Marking contact for lookup
            contactData.add(new BeldenixContactCommit(contact, digest));
        }
        return contactData;
    }

    /**
     * Logs every raw contact row. Column names are read once, from the first row.
     */
    void dumpRawContacts() {
        // Getting Raw contacts for android contact
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{
                        ContactsContract.RawContacts._ID, // 0
                        ContactsContract.RawContacts.ACCOUNT_NAME, // 1
                        ContactsContract.RawContacts.ACCOUNT_TYPE, // 2
                        ContactsContract.RawContacts.CONTACT_ID, // 3
                        ContactsContract.RawContacts.VERSION, // 4
                        ContactsContract.RawContacts.DIRTY, // 5
                },
                null,
                null,
                null);
        if (cursor != null) {
            String[] columnNames = null;
            while (cursor.moveToNext()) {
                if (columnNames == null) {
                    columnNames = cursor.getColumnNames();
                }
                StringBuilder table = new StringBuilder();
                for (String columnName : columnNames) {
                    table.append(
                            String.format("\t%s=%s\n",
                                    columnName,
                                    cursor.getString(
                                            cursor.getColumnIndex(columnName)
                                    )
                            )
                    );
                }
                L.d("Table row:\n" + table.toString());
            }
            cursor.close();
        }
    }

    /**
     * Собирает значения записи {@link ContactsContract.RawContacts} для контактов, у которых ее нет
     */
    private void createBeldenixRawContacts() {
        Cursor contacts = contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME},
                null,
                null,
                null);
        if (contacts == null) {
            return;
        }
        while (contacts.moveToNext()) {
            long id = contacts.getLong(0);
            String lookup = contacts.getString(1);
            boolean update = false;
            // try-with-resources closes the raw cursor even if reading it throws.
            try (Cursor raw = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + " = ? AND "
                            + ContactsContract.RawContacts.DELETED + " !=1 AND "
                            + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? ",
                    new String[]{String.valueOf(id), ACCOUNT_TYPE}, null)) {
                // A non-deleted raw contact of this account type means the contact is already
                // covered.
                if (raw != null && raw.moveToNext()) {
                    update = true; // Запись уже существует
                }
            }
            if (!update) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_TYPE);
                values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE);
                values.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT);
                values.put(ContactsContract.RawContacts.SOURCE_ID, lookup);
                values.put(ContactsContract.RawContacts.CONTACT_ID, id);
            }
        }
        contacts.close();
    }

    /**
     * Загружает контакты порциями
     *
     * @param contacts     контакты из телефона
     * @param forceUpload  загрузить принудительно
     * @throws ConnectionException ошибка соединения
     */
    private void syncUploads(ArrayList<BeldenixContact> contacts, boolean forceUpload)
            throws ConnectionException, CustomRequestException, DataException {
        // Below MAX_PORTION_SIZE entries and without force, the list is left untouched to keep
        // accumulating.
        if (forceUpload || contacts.size() >= MAX_PORTION_SIZE) {
            while (!contacts.isEmpty()) {
                ArrayList<BeldenixContact> portions = new ArrayList<>();
                ArrayList<BeldenixContactCommit> commits = new ArrayList<>();
                // Commits do not count toward the limit. A batch holds at most 20 number entries
                // plus any commits met along the way.
                while (portions.size() < MAX_PORTION_SIZE && !contacts.isEmpty()) {
                    // Entries are removed before upload. If process throws, that batch is gone
                    // from the list and its commits are never stored, so those contacts count as
                    // changed on the next run.
                    BeldenixContact c = contacts.remove(0);
                    if (c instanceof BeldenixContactCommit) {
                        commits.add((BeldenixContactCommit) c);
                    } else {
                        portions.add(c);
                    }
                }
                // portions can be empty when the remaining entries are all commits.
                uploadOperation.process(portions);
                updateBeldenixContacts(commits);
            }
        }
    }

    /**
     * Each commit becomes one insert keyed by the contact label. The provider keeps one row per label, the latest.
     * A null list is ignored.
     */
    private void updateBeldenixContacts(ArrayList<BeldenixContactCommit> commits) {
        if (commits != null) {
            ContentValues values;
            for (BeldenixContactCommit c : commits) {
                values = new ContentValues();
                values.put("contact_status", c.getState());
                contentResolver.insert(
                        Uri.withAppendedPath(
                                BeldenixSyncContentProvider.BeldenixContractsContract.CONTENT_URI_LOOKUP,
                                c.getLabel()),
                        values
                );

            }
        }
    }

    /**
     * Maps column index to name for the given cursor. The URI is used only in the log line.
     */
    @NonNull
    private HashMap<Integer, String> getCursorColumns(Uri contacts, Cursor from) {
        StringBuilder builder;
        HashMap<Integer, String> columns = new HashMap<>();
        final String[] columnNames = from.getColumnNames();
        String columnName;
        int columnIndex;
        builder = new StringBuilder();
        for (int i = 0, c = columnNames.length; i < c; i++) {
            columnName = columnNames[i];
            columnIndex = from.getColumnIndex(columnName);
            columns.put(columnIndex, columnName);
            builder.append(String.format(" %d::%s", columnIndex, columnName));
        }
        L.d("Table " + contacts.toString() + " columns:" + builder);
        return columns;
    }

    /**
     * Requests a sync whenever contacts change.
     */
    private class ContactsObserver extends ContentObserver {

        ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards the older callback so both dispatch paths reach the same check.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Changes flagged as self-originated do not request a sync.
            if (!selfChange) {
                syncContacts(getContext());
            }
        }
    }
}
