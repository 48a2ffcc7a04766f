/*
 * Stand-in for the Evernote Android SDK's login activity (com.evernote.client.android): a plain
 * sign-in: the stand-in service issues a token, stored for EvernoteSession, and the activity
 * finishes at once with RESULT_OK.
 */
package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;

import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;

public class EvernoteLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EvernoteSession.storeToken(this, EvernoteNoteStoreClient.issueToken(this));
        setResult(RESULT_OK);
        finish();
    }
}
