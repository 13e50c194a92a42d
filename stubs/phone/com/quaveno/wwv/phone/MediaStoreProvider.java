// Stand-in for the platform's MediaStore provider as it behaves for an app that targets SDK 33: it
// drops the _data column and inserts the row (Robolectric's own provider refuses the insert).
package com.quaveno.wwv.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private final List<ContentValues> _rows = new ArrayList<>();

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.remove(MediaStore.MediaColumns.DATA);
        _rows.add(row);
        return ContentUris.withAppendedId(uri, _rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike the platform provider, uri, selection, arguments and sort order are ignored, so
        // every inserted row returns; update and delete below change nothing.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : _rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
}
