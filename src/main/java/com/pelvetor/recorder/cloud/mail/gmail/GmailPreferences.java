package com.pelvetor.recorder.cloud.mail.gmail;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvetor.recorder.model.AuthData;

/**
 * The Gmail token of the linked account and the SMS backup position, in their own preferences
 * file.
 */
public class GmailPreferences {
    private static final String FILE = "gmail";
    private static final String KEY_USER = "user";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SMS_MARK = "sms_last_date";

    private final SharedPreferences mPrefs;

    public GmailPreferences(Context ctx) {
        mPrefs = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public void putAuth(AuthData a) {
        mPrefs.edit().putString(KEY_USER, a.getUser()).putString(KEY_TOKEN, a.getToken()).apply();
    }

    /**
     * Null when no token is stored.
     */
    public AuthData getAuth() {
        String token = mPrefs.getString(KEY_TOKEN, null);
        return null == token ? null : new AuthData(mPrefs.getString(KEY_USER, null), token);
    }

    public void clearAuth() {
        mPrefs.edit().remove(KEY_USER).remove(KEY_TOKEN).apply();
    }

    /**
     * Date (ms) of the newest SMS already backed up; 0 before the first backup.
     */
    public long getSmsMark() {
        return mPrefs.getLong(KEY_SMS_MARK, 0);
    }

    public void putSmsMark(long date) {
        mPrefs.edit().putLong(KEY_SMS_MARK, date).apply();
    }
}
