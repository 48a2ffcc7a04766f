/*
 * Static helpers that read the device contacts through ContentResolver queries: they map a contact
 * id, phone number or email to names, emails, phone numbers, photos and contact ids, and also open
 * a contact and build initials. Every query method first checks READ_CONTACTS and returns null
 * without it. Cursors are read through getString, getLong or getContact, which use only the first
 * row and close the cursor. getDetails builds a Contact by chaining a row lookup, getEmail and
 * getImage.
 */
package com.pelvetor.recorder.utility;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public abstract class Contacts {

    /**
     * These are the columns getContact reads, and both getDetails overloads request them.
     */
    private static final String[] projection = new String[] {
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts._ID,
    };

    private static boolean checkPermissions(Context context) {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS));
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static Bitmap getImage(Context context, long contactId, boolean hires) {
        if (!checkPermissions(context)) return null;
        ContentResolver contentResolver = context.getContentResolver();

        Bitmap result = null;
        Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

        // If the stream is null, decodeStream returns null and no fallback is tried.
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactPhotoUri, hires)) {
            result = BitmapFactory.decodeStream(in);
        } catch (IOException ex) {
            ex.printStackTrace();
            // fall back to the display photo, then to the thumbnail blob
            if (hires) {
                Uri photoUri = Uri.withAppendedPath(contactPhotoUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                AssetFileDescriptor fd = null;
                try {
                    // A null descriptor falls through to the thumbnail query below, while an
                    // IOException here returns null without trying it.
                    fd = contentResolver.openAssetFileDescriptor(photoUri, "r");
                    if (fd != null) {
                        try (InputStream in = fd.createInputStream()) {
                            result = BitmapFactory.decodeStream(in);
                        }
                        return result;
                    }
                } catch (IOException e) {
                    return null;
                } finally {
                    // Closes the descriptor on every path, including the early return after
                    // decoding.
                    IOUtils.closeQuietly(fd);
                }
            }
            Uri photoUri = Uri.withAppendedPath(contactPhotoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            Cursor cursor = contentResolver.query(photoUri,
                    new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
            if (null == cursor) return null;
            try {
                if (cursor.moveToFirst()) {
                    // Only the PHOTO blob of the first row is decoded.
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        return BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                }
            } catch (Exception exi) {
                exi.printStackTrace();
            } finally {
                cursor.close();
            }
            return null;
        }
        return result;
    }

    public static String getEmail(Context context, long contactId){
        if (!checkPermissions(context)) return null;
        // Returns the first email row for the contact; no sort order is passed, so which row comes
        // first is up to the provider.
        return getString(context.getContentResolver()
                .query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = ?",
                        new String[] {Long.toString(contactId)}, null), Email.DATA);
    }

    @Nullable
    public static String getName(Context context, long contactId) {
        if (!checkPermissions(context)) return null;
        Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String [] { ContactsContract.Contacts.DISPLAY_NAME },
                ContactsContract.Contacts._ID  + " = ?",
                new String[]{Long.toString(contactId)}, null);

        return getString(c, ContactsContract.Contacts.DISPLAY_NAME);
    }

    @Nullable
    private static String getString(Cursor cursor, String columnName) {
        // Consumes the cursor: after the null check it is closed on every path. Returns null when
        // there are no rows, the column is absent or any exception occurs.
        if (null == cursor) return null;
        try {
            if (!cursor.moveToFirst()) return null;
            int indexColumn = cursor.getColumnIndex(columnName);
            if (-1 == indexColumn) return null;
            return cursor.getString(indexColumn);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            cursor.close();
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static Long getContactIdByEmail(Context context, String email){
        if (!checkPermissions(context)) return null;

        // The address is URI-encoded and appended to the filter URI; only the contact id of the
        // first match is returned.
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(email));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID},
                null,
                null,
                null);

        return getLong(cursor, ContactsContract.CommonDataKinds.Email.CONTACT_ID);
    }

    public static Long getContactIdByPhone(Context context, String phoneNumber) {
        if (!checkPermissions(context)) return null;
        // A null or empty number returns null without running a query.
        if (null == phoneNumber || phoneNumber.isEmpty())
            return null;

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        ContentResolver resolver = context.getContentResolver();


        // PhoneLookup._ID holds the matching contact's id, and the first match wins.
        Cursor cursor = resolver.query(uri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);

        return getLong(cursor, ContactsContract.PhoneLookup._ID);
    }

    private static Long getLong(Cursor cursor, String columnName) {
        // Same contract as getString but reads a long; it also closes the cursor it is given.
        if (null == cursor) return null;
        try {
            if (!cursor.moveToFirst()) return null;
            int indexColumn = cursor.getColumnIndex(columnName);
            if (-1 == indexColumn) return null;
            return cursor.getLong(indexColumn);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * type_label_id holds a string resource id for the type label, not the label text.
     */
    public static class Phone {
        /**
         * The number-only constructor marks the number as TYPE_OTHER and stores that type's label
         * resource.
         */
        public Phone(String _number) {
            number = _number;
            type_id = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
            type_label_id = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type_id);
        }
        public Phone(String _number, int _type, int _lbl) {
            number = _number;
            type_id = _type;
            type_label_id = _lbl;
        }
        public String number;
        public int type_id;
        public int type_label_id;
    }

    public static List<Phone> getPhoneNumbers(Context context, long contactId){
        if (!checkPermissions(context)) return null;
        // contactId is a long, so concatenating it into the selection yields a plain numeric
        // comparison.
        Cursor cr = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
        if (null == cr) {
            return null;
        }
        // A contact with no phone rows gives an empty list, not null; an exception mid-read keeps
        // the rows already added.
        List<Phone> res = new LinkedList<>();
        try {
            while (cr.moveToNext()) {
                String number =  cr.getString(cr.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int type = cr.getInt(cr.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                int lbl = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);
                res.add(new Phone(number, type, lbl));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cr.close();
        }
        return res;
    }

    /**
     * none skips photo loading, thumb asks getImage for the small photo, and hires asks for the
     * large one with its fallbacks.
     */
    public enum ImageType {
        none, thumb, hires
    }
    /**
     * Filled by getContact: image stays null for ImageType.none or when no photo decodes, and mail
     * is null when the contact has no email.
     */
    public static class Contact {
        public long     contactId;
        public String   mail;
        public String   name;
        public String   lookUpKey;
        public Bitmap   image;
    }

    /**
     * Looks up by contact id and returns null if permission is missing or no contact matches.
     */
    public static Contacts.Contact getDetails(Context context, long personId, ImageType imageType) {
        Cursor cursor;
        if (!checkPermissions(context)) return null;

        cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                projection, ContactsContract.Contacts._ID + " = ?",
                new String[]{Long.toString(personId)}, null);
        return getContact(context, imageType, cursor);
    }

    public static Contacts.Contact getDetails(Context context, String number, ImageType imageType) {
        Cursor cursor;
        if (!checkPermissions(context)) return null;

        // Matches the number through PhoneLookup and uses the first matching contact.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
        return getContact(context, imageType, cursor);
    }

    @Nullable
    private static Contacts.Contact getContact(Context context, ImageType imageType, Cursor cursor) {
        Contacts.Contact res = null;
        if (null != cursor) {
            // An empty cursor is closed and null is returned.
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                // Huray we found it!
                res = new Contacts.Contact();
                res.contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                res.lookUpKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                res.name = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME));
                // The cursor is closed before getEmail and getImage run their own queries.
                cursor.close();

                res.mail = getEmail(context, res.contactId);

                if (ImageType.none != imageType) {
                    // thumb and hires both load a photo; only hires sets the high-resolution flag.
                    res.image = getImage(context, res.contactId, ImageType.hires.equals(imageType));
                }
            }
        }
        return res;
    }

    /**
     * Builds the content URI for the contact id and asks the system to view it; unlike the query
     * methods, it does no permission check.
     */
    public static void openContact(Context context, long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, ""+id);
        intent.setData( uri );
        context.startActivity( intent );
    }

    /**
     * Takes the first letters of the first and last words, ignoring surrounding and repeated
     * whitespace: "Ada King Lovelace" gives "AL", " Ada" gives "A", "" gives "".
     */
    public static String getInitials(String name) {
        // name must be non-null. Trimming first stops a leading space from producing an empty
        // first word: without it " Ada" would split into "" and "Ada". The leading ""+ makes the
        // two chars concatenate as text instead of adding as ints.
        name = name.trim();
        String[] arr = name.split("\\s+");
        int max = arr.length;
        return max>1 ? ""+arr[0].charAt(0) + arr[max-1].charAt(0) : name.substring(0, Math.min(1, name.length()));
    }
}
