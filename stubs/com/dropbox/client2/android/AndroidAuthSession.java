/*
 * Stand-in for the Dropbox SDK's AndroidAuthSession (com.dropbox.client2.android): holds the
 * access token. The OAuth 2 flow starts the stand-in AuthActivity, and finishAuthentication takes
 * the token it issued; unlink forgets the token.
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
    private volatile String mAccessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public void startOAuth2Authentication(Context context) {
        AuthActivity.sResult = null;
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    public boolean authenticationSuccessful() {
        return AuthActivity.sResult != null;
    }

    /** Throws IllegalStateException when no sign-in has issued a token since the start. */
    public void finishAuthentication() {
        String token = AuthActivity.sResult;
        if (token == null)
            throw new IllegalStateException("Dropbox sign-in did not complete");
        AuthActivity.sResult = null;
        mAccessToken = token;
    }

    public String getOAuth2AccessToken() {
        return mAccessToken;
    }

    public void setOAuth2AccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void unlink() {
        mAccessToken = null;
    }
}
