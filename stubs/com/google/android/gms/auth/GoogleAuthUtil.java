/*
 * Stand-in for Google Play services' GoogleAuthUtil (com.google.android.gms.auth): a plain
 * sign-in. The token is the one AccountManager holds for the Google account and scope; without
 * one the request fails with GoogleAuthException. Invalidating drops it from AccountManager.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        String token = AccountManager.get(context).peekAuthToken(new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope);
        if (token == null)
            throw new GoogleAuthException("No token for " + accountName + " and scope " + scope);
        return token;
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
