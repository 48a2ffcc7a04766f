/*
 * Answers the contacts queries under test with one fixed contact. The URI's first path segment
 * picks the reply: the contacts table or a single contact, a phone-number lookup, or the phone
 * rows of the data table. Any other path gets null, and every write method does nothing. The tests
 * register it under the contacts authority and reuse ID and NUMBERS in their assertions.
 */
package com.pelvetor.recorder.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * Stands in for the system contacts provider (Robolectric has none): one contact, id 7, named
 * " Ada Lovelace" (leading space), with a mobile and a work number.
 */
public class ContactsStub extends ContentProvider {
    /**
     * The one contact id returned for every contacts query, whatever id the URI asks for.
     */
    static final long ID = 7;
    static final String[] NUMBERS = {"+1 555 0100", "+1 555 0199"};

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        // A path of at most two segments covers both the table and one contact by id. The id
        // segment is not checked, so any id finds the same contact.
        if ("contacts".equals(path.get(0)) && path.size() <= 2) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY});
            // The name starts with a space, so code that makes initials from it must handle a
            // leading blank.
            c.addRow(new Object[]{ID, " Ada Lovelace", "ada"});
            return c;
        }
        // The second segment is the number looked up. PhoneNumberUtils.compare matches loosely, so
        // differently formatted numbers can still match. No match gives an empty cursor, not null.
        if ("phone_lookup".equals(path.get(0))) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.PhoneLookup._ID});
            for (String n : NUMBERS)
                if (PhoneNumberUtils.compare(n, path.get(1)))
                    c.addRow(new Object[]{ID});
            return c;
        }
        // Both numbers come back for every selection: the first as mobile, the second as work.
        if ("data".equals(path.get(0)) && "phones".equals(path.get(1))) {
            MatrixCursor c = new MatrixCursor(new String[]{Phone.NUMBER, Phone.TYPE});
            c.addRow(new Object[]{NUMBERS[0], Phone.TYPE_MOBILE});
            c.addRow(new Object[]{NUMBERS[1], Phone.TYPE_WORK});
            return c;
        }
        return null;
    }

    /**
     * Returns true so the provider counts as loaded once it is registered.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
