/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Tests and the start class register it with Robolectric.setupContentProvider; the app's
 * manifest never does. It keeps raw contacts and their data rows in an in-memory SQLite database
 * (through the SQLite JDBC driver, which runs on x86 and Arm hosts alike, where Robolectric's own
 * SQLite does not) and answers what ContactController sends: queries on RawContacts, Data (with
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
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.sqlite.SQLiteConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

    private Connection db;

    @Override
    public boolean onCreate() {
        SQLiteConfig config = new SQLiteConfig();
        config.enforceForeignKeys(true);
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            columns.append(", data").append(i);
        }
        try {
            db = config.createConnection("jdbc:sqlite::memory:");
            try (Statement create = db.createStatement()) {
                create.execute("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_type TEXT, account_name TEXT, aggregation_mode INTEGER)");
                create.execute("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id), mimetype TEXT NOT NULL" + columns + ")");
            }
        } catch (java.sql.SQLException e) {
            throw new SQLException("cannot open the contacts database", e);
        }
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (URIS.match(uri)) {
            case RAW_CONTACTS:
                return select("raw_contacts", projection, selection, selectionArgs, sortOrder);
            case DATA:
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
        int match = URIS.match(uri);
        if (match != RAW_CONTACTS && match != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        if (match == RAW_CONTACTS) {
            row.putNull("contact_id");
        }
        List<String> columns = new ArrayList<>(row.keySet());
        String marks = String.join(", ", Collections.nCopies(columns.size(), "?"));
        long id = write("INSERT INTO " + (match == RAW_CONTACTS ? "raw_contacts" : "data") + " (" + String.join(", ", columns)
                + ") VALUES (" + marks + ")", valuesOf(row, columns), true);
        if (match == RAW_CONTACTS) {
            write("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?", new Object[]{id, id}, false);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> columns = new ArrayList<>(values.keySet());
        List<Object> args = new ArrayList<>(Arrays.asList(valuesOf(values, columns)));
        args.addAll(Arrays.asList(args(selectionArgs)));
        return (int) write("UPDATE data SET " + String.join(" = ?, ", columns) + " = ? WHERE " + dataRows(uri, selection), args.toArray(), false);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return (int) write("DELETE FROM data WHERE " + dataRows(uri, selection), args(selectionArgs), false);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private Cursor select(String from, String[] projection, String selection, Object[] args, String sortOrder) {
        String sql = SQLiteQueryBuilder.buildQueryString(false, from, projection, selection, null, null, sortOrder, null);
        try (PreparedStatement statement = prepare(sql, args, Statement.NO_GENERATED_KEYS); ResultSet rows = statement.executeQuery()) {
            String[] columns = new String[rows.getMetaData().getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = rows.getMetaData().getColumnLabel(i + 1);
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            while (rows.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = rows.getObject(i + 1);
                }
                cursor.addRow(row);
            }
            return cursor;
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Runs an insert, update or delete: the new row's id for an insert, else the rows changed.
     */
    private long write(String sql, Object[] args, boolean insert) {
        try (PreparedStatement statement = prepare(sql, args, insert ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS)) {
            int changed = statement.executeUpdate();
            if (!insert) {
                return changed;
            }
            try (ResultSet key = statement.getGeneratedKeys()) {
                key.next();
                return key.getLong(1);
            }
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    private PreparedStatement prepare(String sql, Object[] args, int keys) throws java.sql.SQLException {
        PreparedStatement statement = db.prepareStatement(sql, keys);
        for (int i = 0; args != null && i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    private static Object[] valuesOf(ContentValues values, List<String> columns) {
        Object[] args = new Object[columns.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = values.get(columns.get(i));
        }
        return args;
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
