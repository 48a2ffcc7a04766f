/*
 * Stand-in for the Dropbox SDK's AuthActivity (com.dropbox.client2.android): a plain sign-in that
 * issues a new access token and finishes at once, so the caller resumes and
 * AndroidAuthSession.finishAuthentication takes the token.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class AuthActivity extends Activity {
    /** The token of the last sign-in, until a session takes it. */
    static volatile String sResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sResult = UUID.randomUUID().toString();
        finish();
    }
}
