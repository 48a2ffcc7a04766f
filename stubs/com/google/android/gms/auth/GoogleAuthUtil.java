/*
 * Stand-in for Google Play services' GoogleAuthUtil (com.google.android.gms.auth): a plain
 * sign-in. The token is the one AccountManager holds for the Google account and scope. Without
 * one, an account that AccountManager holds needs consent (UserRecoverableAuthException, whose
 * intent opens ConsentActivity in stubs/), and any other fails with GoogleAuthException.
 * Invalidating drops the token from AccountManager.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.ConsentActivity;

import java.util.Arrays;

public final class GoogleAuthUtil {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
        AccountManager am = AccountManager.get(context);
        String token = am.peekAuthToken(account, scope);
        if (token != null)
            return token;
        if (Arrays.asList(am.getAccountsByType(GOOGLE_ACCOUNT_TYPE)).contains(account))
            throw new UserRecoverableAuthException("Consent needed for " + accountName + " and scope " + scope,
                    ConsentActivity.newIntent(context, account, scope));
        throw new GoogleAuthException("No account " + accountName);
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
