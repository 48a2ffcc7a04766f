/*
 * Stand-in for the Evernote Android SDK's EvernoteSession (com.evernote.client.android): a plain
 * sign-in. authenticate opens the stand-in EvernoteLoginActivity, which stores a new token; the
 * session is logged in while a token is stored, and its note store keeps notes on the device.
 */
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evernote.client.android.asyncclient.EvernoteClientFactory;

public class EvernoteSession {
    /** The request code of the login activity's result. */
    private static final int REQUEST_CODE_LOGIN = 14390;
    private static final String KEY_TOKEN = "authToken";

    private static EvernoteSession sInstance;

    private final Context mContext;
    private final EvernoteClientFactory mClientFactory;

    /** The Evernote server to use; the stand-in contacts none. */
    public enum EvernoteService {
        PRODUCTION
    }

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder setEvernoteService(EvernoteService service) {
            return this;
        }

        /** Linked notebooks are not kept by the stand-in note store. */
        public Builder setSupportAppLinkedNotebooks(boolean support) {
            return this;
        }

        /** The stand-in signs in within the app in any case. */
        public Builder setForceAuthenticationInThirdPartyApp(boolean force) {
            return this;
        }

        public EvernoteSession build(String consumerKey, String consumerSecret) {
            return new EvernoteSession(mContext);
        }
    }

    private EvernoteSession(Context context) {
        mContext = context;
        mClientFactory = new EvernoteClientFactory(this);
    }

    /** The session made the process-wide one by asSingleton, or null. */
    public static EvernoteSession getInstance() {
        return sInstance;
    }

    public EvernoteSession asSingleton() {
        sInstance = this;
        return this;
    }

    public boolean isLoggedIn() {
        return getAuthToken() != null;
    }

    /** The token stored at sign-in, or null. */
    public String getAuthToken() {
        return preferences(mContext).getString(KEY_TOKEN, null);
    }

    /** The login activity finishes with REQUEST_CODE_LOGIN and RESULT_OK. */
    public void authenticate(Activity activity) {
        activity.startActivityForResult(new Intent(activity, EvernoteLoginActivity.class), REQUEST_CODE_LOGIN);
    }

    public void logOut() {
        preferences(mContext).edit().remove(KEY_TOKEN).apply();
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public EvernoteClientFactory getEvernoteClientFactory() {
        return mClientFactory;
    }

    static void storeToken(Context context, String token) {
        preferences(context).edit().putString(KEY_TOKEN, token).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("evernote.session", Context.MODE_PRIVATE);
    }
}
