/*
 * Stand-in for the me.everything providers library's TelephonyProvider
 * (me.everything.providers.android.telephony): a ContentResolver query of the whole Telephony.Sms
 * store. A provider that answers nothing (no provider, or no permission) gives an empty
 * list.
 */
package me.everything.providers.android.telephony;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

import me.everything.providers.core.Data;

public class TelephonyProvider {
    private final Context mContext;

    /** The box to read; ALL is the whole store. */
    public enum Filter {
        ALL
    }

    public TelephonyProvider(Context context) {
        mContext = context;
    }

    public Data<Sms> getSms(Filter filter) {
        List<Sms> list = new ArrayList<>();
        Cursor c;
        try {
            c = mContext.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{Telephony.Sms._ID,
                    Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.DATE_SENT, Telephony.Sms.TYPE}, null, null, null);
        } catch (SecurityException ex) {
            // READ_SMS is not granted.
            c = null;
        }
        try (Cursor rows = c) {
            while (rows != null && rows.moveToNext()) {
                Sms sms = new Sms();
                sms.id = rows.getLong(0);
                sms.address = rows.getString(1);
                sms.body = rows.getString(2);
                sms.receivedDate = rows.getLong(3);
                sms.sentDate = rows.getLong(4);
                int type = rows.getInt(5);
                sms.type = type >= 0 && type < Sms.MessageType.values().length ? Sms.MessageType.values()[type] : Sms.MessageType.ALL;
                list.add(sms);
            }
        }
        return new Data<>(list);
    }
}
