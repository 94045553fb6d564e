/*
 * Stands in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: in-memory phone rows (_id, display_name, data1 = the number) that tests add, read
 * through ContactsContract.CommonDataKinds.Phone.CONTENT_URI, optionally filtered by "_id=?" or by
 * a row id at the end of the Uri, as the app reads a picked contact's number.
 */
package com.beldenia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

public class ContactsStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";
    private static final String[] COLUMNS = {Phone._ID, Phone.DISPLAY_NAME, Phone.DATA1};
    private final List<Object[]> rows = new ArrayList<Object[]>();

    /** Adds a phone row; returns its Uri, as a contact picker hands it back. */
    public synchronized Uri add(String name, String number) {
        long id = rows.size() + 1;
        rows.add(new Object[]{id, name, number});
        return ContentUris.withAppendedId(Phone.CONTENT_URI, id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String id = null;
        if (selection != null) {
            if (!selection.equals(Phone._ID + "=?"))
                throw new IllegalArgumentException("selection not supported: " + selection);
            id = args[0];
        } else if (uri.getPathSegments().size() > 2) {
            id = uri.getLastPathSegment();
        }
        String[] cols = projection != null ? projection : COLUMNS;
        MatrixCursor c = new MatrixCursor(cols);
        for (Object[] row : rows) {
            if (id != null && !id.equals(String.valueOf(row[0])))
                continue;
            Object[] out = new Object[cols.length];
            for (int i = 0; i < cols.length; i++)
                for (int j = 0; j < COLUMNS.length; j++)
                    if (COLUMNS[j].equals(cols[i]))
                        out[i] = row[j];
            c.addRow(out);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
