/*
 * Stand-in for the Evernote Android SDK's login activity (com.evernote.client.android): a plain
 * sign-in that stores a new token for EvernoteSession and finishes at once with RESULT_OK.
 */
package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class EvernoteLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EvernoteSession.storeToken(this, UUID.randomUUID().toString());
        setResult(RESULT_OK);
        finish();
    }
}
