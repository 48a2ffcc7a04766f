/*
 * Maps normalized phone numbers to an Action, persisted as JSON. The keys "?" and "*" stand for
 * unknown numbers and for contacts; they bypass normalization and are seeded with DontTranscribe
 * when absent after loading. Changes set a dirty flag, and commit writes only when that flag is
 * set and a file exists.
 */
package com.pelvetor.recorder.model;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.pelvetor.recorder.utility.serializers.JSON;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

public class IgnoreStorage {
    public static final String sUNKNOWN_MARKER = "?";
    public static final String sCONTACTS_MARKER = "*";

    private boolean mDirty = false;
    private final File mFile;
    private final HashMap<String, Action> mMap;

    public static boolean isSpecial(String phone) {
        return sUNKNOWN_MARKER.equals(phone) || sCONTACTS_MARKER.equals(phone);
    }

    public enum Action {
        Default,

        DontTranscribe,

        DontRecord
    }

    /**
     * Keeps decimal digits, and a '+' only when nothing has been kept yet, dropping other symbols.
     * Any ASCII letter restarts on the whole string after keypad conversion: "+1 (555) 010-2030"
     * gives "+15550102030" and "ABC" gives "222".
     */
    private static String normalizeNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber))
            return "";

        StringBuilder sb = new StringBuilder();

        int len = phoneNumber.length();
        for (int i = 0; i < len; i++) {
            char c = phoneNumber.charAt(i);
            int digit = Character.digit(c, 10);

            if (digit != -1)
                sb.append(digit);
            else if (sb.length() == 0 && c == '+')
                sb.append(c);
            else if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')
                return normalizeNumber(PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumber));
        }

        return sb.toString();
    }

    public IgnoreStorage(File file) {
        mFile = file;
        mMap = JSON.load(mFile, new TypeToken<HashMap<String, Action>>() {
                }.getType(),
                new HashMap<>(),
                "IgnoreStorage");

        if (mMap.get(sCONTACTS_MARKER) == null)
            mMap.put(sCONTACTS_MARKER, Action.DontTranscribe);

        if (mMap.get(sUNKNOWN_MARKER) == null)
            mMap.put(sUNKNOWN_MARKER, Action.DontTranscribe);
    }

    /**
     * Live key set of the map, including the two marker keys.
     */
    public Set<String> getPhones() {
        return mMap.keySet();
    }

    /**
     * Falls back to DontTranscribe without consulting the marker entries, unlike the two-argument
     * form.
     */
    public Action get(String phone) {
        if (!isSpecial(phone))
            phone = normalizeNumber(phone);

        Action res = mMap.get(phone);

        if (res == null)
            res = Action.DontTranscribe;

        return res;
    }

    public Action get(String phone, boolean known) {
        if (!isSpecial(phone))
            phone = normalizeNumber(phone);

        Action res = mMap.get(phone);

        if (res == null) {
            // An unlisted number takes the contacts marker's action when known is true, otherwise
            // the unknown marker's.
            Action wildcard = mMap.get(known ? sCONTACTS_MARKER : sUNKNOWN_MARKER);
            if (wildcard != null)
                res = wildcard;
            else
                res = Action.DontTranscribe;
        }

        return res;
    }

    public void put(String phone, Action action, boolean commit) {
        if (!isSpecial(phone))
            phone = normalizeNumber(phone);

        // Numbers that normalize to nothing are ignored; a null action deletes the entry instead
        // of storing it.
        if (phone.isEmpty())
            return;

        if (action != null)
            mMap.put(phone, action);
        else
            mMap.remove(phone);

        mDirty = true;

        if (commit)
            commit();
    }

    public void commit() {
        if (mFile != null && mDirty) {
            JSON.store(mMap, mFile, "IgnoreStorage");
        }
    }
}
