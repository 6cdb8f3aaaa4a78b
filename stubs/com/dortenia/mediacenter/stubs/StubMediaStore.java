/*
 * Rows live in memory, one list per table, and a counter numbers any row inserted without an _id.
 * Queries filter rows by the id in the path and by one equality selection.
 */
package com.dortenia.mediacenter.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for Android's media store, for tests and the example (Robolectric has no media
 * provider): a ContentProvider for authority "media" holding the rows its user inserts, in memory.
 * It answers queries on content://media/external/images|audio|video/media[/<id>] with a "_data = ?"
 * selection or none, and on content://media/external/audio/media/<id>/genres; inserting into
 * either notifies the observers. Install it with StubMediaStore.install().
 */
public class StubMediaStore extends ContentProvider {
    private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();

    private long nextId = 1;

    public static StubMediaStore install() {
        return Robolectric.buildContentProvider(StubMediaStore.class).create("media").get();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The table is "genres" for .../audio/media/<id>/genres, else images, audio or video.
     */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 4 ? "genres" : segments.get(1);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("_id")) {
            row.put("_id", nextId++);
        }
        if (uri.getPathSegments().size() > 4) {
            row.put("audio_id", uri.getPathSegments().get(3));
        }
        List<ContentValues> rows = tables.get(table(uri));
        if (rows == null) {
            rows = new ArrayList<ContentValues>();
            tables.put(table(uri), rows);
        }
        rows.add(row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String key = segments.size() > 4 ? "audio_id" : segments.size() > 3 ? "_id" : null;
        // Only the column before '=' and the first argument are used, and sortOrder is ignored,
        // unlike Android's media provider, which applies full SQL selections and sort orders.
        String column = selection == null ? null : selection.substring(0, selection.indexOf('=')).trim();
        MatrixCursor cursor = new MatrixCursor(projection);
        List<ContentValues> rows = tables.get(table(uri));
        for (int i = 0; rows != null && i < rows.size(); i++) {
            ContentValues row = rows.get(i);
            if ((key != null && !segments.get(3).equals(row.getAsString(key)))
                    || (column != null && !selectionArgs[0].equals(row.getAsString(column)))) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                values[c] = row.get(projection[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Nothing is deleted or updated here and 0 is returned, unlike the platform's media provider,
     * which changes the matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
