/*
 * Stand-in for the host's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. One SQLite table of phone rows answers the queries that the side tray makes: phones
 * (ContactsContract.CommonDataKinds.Phone.CONTENT_URI) with the caller's projection, selection and
 * arguments, the frequently contacted (Contacts.CONTENT_FREQUENT_URI), and a contact's photo
 * (Contacts/#/photo, none unless the contact has one). Rows are added with insert() on the phones
 * and changed with update().
 */
package com.android.server.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {
    private static final int PHONES = 1;
    private static final int FREQUENT = 2;
    private static final int PHOTO = 3;
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        sMatcher.addURI(ContactsContract.AUTHORITY, "contacts/frequent", FREQUENT);
        sMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // no file name: the contacts live in memory for as long as the provider does
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE phones (contact_id INTEGER, lookup TEXT, display_name TEXT,"
                        + " data1 TEXT, starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
                        + " photo BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        switch (sMatcher.match(uri)) {
            case PHONES:
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case FREQUENT:
                return db.query("phones", projection, "times_contacted > 0", null, "contact_id", null,
                        "MAX(times_contacted) DESC");
            case PHOTO:
                return db.query("phones", new String[] {"photo AS data15"},
                        "contact_id = ? AND photo IS NOT NULL", new String[] {uri.getPathSegments().get(1)},
                        null, null, null, "1");
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long row = mHelper.getWritableDatabase().insert("phones", null, values);
        return Uri.withAppendedPath(uri, String.valueOf(row));
    }

    @Override
    public String getType(Uri uri) {
        // The platform contacts provider answers with a MIME type for its URIs; this stub gives
        // null for every URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted and 0 is returned, where the platform provider removes the matching
        // rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update("phones", values, selection, selectionArgs);
    }
}
