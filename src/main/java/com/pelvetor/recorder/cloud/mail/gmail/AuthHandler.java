/*
 * Hands out an OAuth token for the account chosen in the settings and caches it in
 * GmailPreferences. A plain call returns the cached token when it belongs to that account. A call
 * with invalidateOld revokes and clears the cached token and then fetches a new one; mRefreshes
 * limits how many such calls in a row proceed, until a plain call resets the count. Failures the
 * user must resolve raise an error notification under mErrorNotificationId and return null, while
 * I/O errors are retried up to mMaxAttempts times. Since the method is synchronized, concurrent
 * callers share one count and one cache.
 */
package com.pelvetor.recorder.cloud.mail.gmail;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.PermissionsActivity;
import com.pelvetor.recorder.model.AuthData;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.UI;

import java.io.IOException;

/**
 * Token source for the background jobs. Blocks, so it runs on worker threads. Anything the user
 * has to fix (no account, consent needed) becomes a notification, and null is returned.
 */
public class AuthHandler {
    private final Context mContext;
    private final int mErrorNotificationId;
    /**
     * Bounds both the consecutive refreshes and the I/O retries within one fetch.
     */
    private final int mMaxAttempts;
    /** Consecutive refreshes; a plain getAuthData(false) starts counting again. */
    private int mRefreshes;

    public AuthHandler(Context ctx, int errorNotificationId, int maxAttempts) {
        mContext = ctx;
        mErrorNotificationId = errorNotificationId;
        mMaxAttempts = maxAttempts;
    }

    /**
     * Example with maxAttempts 3: a plain call resets the count, the next three calls with
     * invalidateOld each fetch a new token, and a fourth in a row returns null before any network
     * work.
     */
    public synchronized AuthData getAuthData(boolean invalidateOld) {
        String account = new Preferences(mContext).getAccountID();
        if (null == account) {
            // With no account chosen, the notification's intent opens the account picker, and
            // nothing is cached or fetched.
            notifyError(mContext.getString(R.string.select_account),
                    new Intent(mContext, PermissionsActivity.class).setAction("CMD_PICK_ACCOUNT"));
            return null;
        }

        GmailPreferences store = new GmailPreferences(mContext);
        AuthData old = store.getAuth();

        if (!invalidateOld) {
            mRefreshes = 0;
            // A token cached for another account is not used.
            if (null != old && account.equals(old.getUser())) {
                // A cached token for another account falls through to a fresh fetch below, which
                // overwrites it.
                return old;
            }
        } else {
            // The callers retry on every auth failure: cap the refreshes so they end.
            if (++mRefreshes > mMaxAttempts) {
                return null;
            }
            if (null != old) {
                try {
                    // A failed revocation is only logged; the local copy is cleared regardless, so
                    // a new token is fetched either way.
                    GoogleAuthUtil.invalidateToken(mContext, old.getToken());
                } catch (Exception e) {
                    Logger.log("AuthHandler.invalidateToken", e);
                }
            }
            store.clearAuth();
        }

        GoogleAccountCredential cred = App.get().getCredentials();
        // The shared credential is switched to the chosen account only when it differs, so the
        // token requested is always for that account.
        if (!account.equals(cred.getSelectedAccountName())) {
            cred.setSelectedAccountName(account);
        }

        // Only IOException repeats the loop: with maxAttempts 3, attempts 1 and 2 retry at once
        // and the third failure returns null. Every auth exception ends the loop on the first
        // failure, and the narrower exception types must stay caught before GoogleAuthException.
        for (int attempt = 1; ; ++attempt) {
            try {
                AuthData auth = new AuthData(account, cred.getToken());
                // Cached together with the account name, which the plain path compares against.
                store.putAuth(auth);
                return auth;
            } catch (GooglePlayServicesAvailabilityException e) {
                Logger.log("AuthHandler.getAuthData", e);
                notifyError(describe(e), null);
                return null;
            } catch (UserRecoverableAuthException e) {
                // The consent screen is opened from the notification.
                Logger.log("AuthHandler.getAuthData", e);
                // The notification carries the consent intent from the exception, wrapped for
                // PermissionsActivity under the CMD_REQUEST_INTENT action with 1001 as the request
                // code.
                Intent intent = new Intent(mContext, PermissionsActivity.class)
                        .setAction("CMD_REQUEST_INTENT")
                        .putExtra("INTENT", e.getIntent())
                        .putExtra("CODE", 1001);
                notifyError(describe(e), intent);
                return null;
            } catch (GoogleAuthException e) {
                Logger.log("AuthHandler.getAuthData", e);
                notifyError(describe(e), null);
                return null;
            } catch (IOException e) {
                Logger.log("AuthHandler.getAuthData", e);
                // With maxAttempts 0 or 1, the first IOException already returns null.
                if (attempt >= mMaxAttempts) {
                    return null;
                }
            }
        }
    }

    private static String describe(Exception e) {
        // Falls back to toString when the exception has no message, so the notification text is
        // never null.
        return null != e.getMessage() ? e.getMessage() : e.toString();
    }

    private void notifyError(String details, Intent intent) {
        UI.displayError(mContext, mContext.getString(R.string.sync_error_title), details, intent, mErrorNotificationId);
    }
}
