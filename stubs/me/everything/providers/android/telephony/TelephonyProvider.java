/*
 * Stand-in for the me.everything providers library's TelephonyProvider
 * (me.everything.providers.android.telephony): a ContentResolver query of Telephony.Sms, the whole
 * store or one box. A provider that answers nothing (no provider, or no permission) gives an empty
 * list.
 */
package me.everything.providers.android.telephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.everything.providers.core.Data;

public class TelephonyProvider {
    private final Context mContext;

    /** The box to read; ALL is the whole store. */
    public enum Filter {
        ALL, INBOX, SENT, DRAFT, OUTBOX, FAILED, QUEUED
    }

    public TelephonyProvider(Context context) {
        mContext = context;
    }

    public Data<Sms> getSms(Filter filter) {
        Uri uri = Filter.ALL == filter
                ? Telephony.Sms.CONTENT_URI
                : Uri.withAppendedPath(Telephony.Sms.CONTENT_URI, filter.name().toLowerCase(Locale.ROOT));
        List<Sms> list = new ArrayList<>();
        Cursor c;
        try {
            c = mContext.getContentResolver().query(uri, new String[]{Telephony.Sms._ID, Telephony.Sms.THREAD_ID,
                    Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.DATE_SENT, Telephony.Sms.TYPE}, null, null, null);
        } catch (SecurityException ex) {
            // READ_SMS is not granted.
            c = null;
        }
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Sms sms = new Sms();
                    sms.id = c.getLong(0);
                    sms.threadId = c.getLong(1);
                    sms.address = c.getString(2);
                    sms.body = c.getString(3);
                    sms.receivedDate = c.getLong(4);
                    sms.sentDate = c.getLong(5);
                    int type = c.getInt(6);
                    sms.type = type >= 0 && type < Sms.MessageType.values().length ? Sms.MessageType.values()[type] : Sms.MessageType.ALL;
                    list.add(sms);
                }
            } finally {
                c.close();
            }
        }
        return new Data<>(list);
    }
}
