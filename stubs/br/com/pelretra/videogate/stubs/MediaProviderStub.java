/*
 * Stand-in for the device's media provider (authority "media", android.provider.MediaStore),
 * which Robolectric lacks, so RingtoneManager finds no ringtone without it. It keeps the audio
 * files of each volume ("internal" for the device's own ringtones, "external" for shared storage)
 * in SQLite and answers content://media/<volume>/audio/media and .../audio/media/<id>: inserts,
 * and queries with the caller's projection, selection and sort order, limited to the volume (and
 * the id). title_key, the sort key RingtoneManager orders by, is derived from the title when an
 * insert gives none. Tests and the start class register it (Robolectric.setupContentProvider),
 * and put the ringtones a device ships with through insert; the app's manifest does not.
 */
package br.com.pelretra.videogate.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaProviderStub extends ContentProvider {

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
        matcher.addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT NOT NULL,"
                + " title TEXT, title_key TEXT, is_ringtone INTEGER NOT NULL DEFAULT 0,"
                + " is_notification INTEGER NOT NULL DEFAULT 0, is_alarm INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        StringBuilder where = new StringBuilder("volume = ?");
        List<String> args = new ArrayList<>();
        args.add(uri.getPathSegments().get(0));
        if (match == AUDIO_ID) {
            where.append(" AND _id = ?");
            args.add(uri.getLastPathSegment());
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(" AND (").append(selection).append(")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return db.query("audio", projection, where.toString(), args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != AUDIO) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        row.put("volume", uri.getPathSegments().get(0));
        if (!row.containsKey(MediaStore.Audio.Media.TITLE_KEY) && row.getAsString(MediaStore.Audio.Media.TITLE) != null) {
            // Plain lower case; Android's media provider builds title_key with
            // MediaStore.Audio.keyFor, a collation key that also drops leading articles and
            // punctuation.
            row.put(MediaStore.Audio.Media.TITLE_KEY, row.getAsString(MediaStore.Audio.Media.TITLE).toLowerCase(Locale.ROOT));
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, row));
    }

    @Override
    public String getType(Uri uri) {
        // Always null, unlike MediaStore, which gives a MIME type for its audio URIs.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Both update and delete throw here; MediaStore's provider supports them.
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }
}
