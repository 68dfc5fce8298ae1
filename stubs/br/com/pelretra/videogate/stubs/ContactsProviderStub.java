/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Tests and the start class register it with Robolectric.setupContentProvider; the app's
 * manifest never does. It keeps raw contacts and their data rows in an in-memory SQLite database
 * and answers what ContactController sends: queries on RawContacts, Data (with
 * each row's CONTACT_ID and DISPLAY_NAME, the display name made from the structured name), Phone
 * and a contact's photo; inserts of raw contacts and data rows; updates and deletes of data rows,
 * one by one or in a batch (ContentProvider.applyBatch resolves the back references). Every raw
 * contact is its own contact (aggregation disabled): its contact id is its own id.
 */
package br.com.pelretra.videogate.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProviderStub extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int PHONES = 3;
    private static final int PHOTO = 4;

    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
    }

    /**
     * Data rows with their contact's id and display name. Its one parameter, bound first, is the
     * structured name's MIME type.
     */
    private static final String DATA_VIEW = "(SELECT data.*, contact_id,"
            + " (SELECT NULLIF(TRIM(IFNULL(name.data2, '') || ' ' || IFNULL(name.data3, '')), '') FROM data name"
            + " WHERE name.raw_contact_id = data.raw_contact_id AND name.mimetype = ?) AS display_name"
            + " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            columns.append(", data").append(i);
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, aggregation_mode INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id), mimetype TEXT NOT NULL" + columns + ")");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (URIS.match(uri)) {
            case RAW_CONTACTS:
                return select("raw_contacts", projection, selection, selectionArgs, sortOrder);
            case DATA:
                // display_name is only the given and family names joined by a space, or null when
                // both are empty; Android's provider falls back to a nickname, organization, email
                // or phone number when there is no structured name.
                return select(DATA_VIEW, projection, selection, args(selectionArgs), sortOrder);
            case PHONES:
                return select(DATA_VIEW, projection, "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")"),
                        args(selectionArgs, Phone.CONTENT_ITEM_TYPE), sortOrder);
            case PHOTO:
                return select(DATA_VIEW, projection, "contact_id = ? AND mimetype = ?",
                        args(null, uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE), null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (URIS.match(uri)) {
            case RAW_CONTACTS:
                id = db.insertOrThrow("raw_contacts", "contact_id", values);
                db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?", new Object[]{id, id});
                break;
            case DATA:
                id = db.insertOrThrow("data", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the Data URI can be updated or deleted here; any other URI, raw contacts included,
        // throws, while Android's provider also updates and deletes raw contacts.
        return db.update("data", values, dataRows(uri, selection), args(selectionArgs));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("data", dataRows(uri, selection), args(selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Always null, whereas Android's provider gives the MIME type of each URI it serves.
        return null;
    }

    private Cursor select(String from, String[] projection, String selection, String[] args, String sortOrder) {
        return db.rawQuery(SQLiteQueryBuilder.buildQueryString(false, from, projection, selection, null, null, sortOrder, null), args);
    }

    /**
     * Where clause on the data table for the rows of the Data URI that the selection picks.
     */
    private static String dataRows(Uri uri, String selection) {
        if (URIS.match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return "_id IN (SELECT _id FROM " + DATA_VIEW + (selection == null ? "" : " WHERE " + selection) + ")";
    }

    /**
     * The arguments of a query on DATA_VIEW: its own, then the given ones, then the app's.
     */
    private static String[] args(String[] selectionArgs, String... given) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[1 + given.length + count];
        args[0] = StructuredName.CONTENT_ITEM_TYPE;
        System.arraycopy(given, 0, args, 1, given.length);
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1 + given.length, count);
        }
        return args;
    }
}
