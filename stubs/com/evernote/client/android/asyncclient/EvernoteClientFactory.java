/*
 * Stand-in for the Evernote Android SDK's EvernoteClientFactory
 * (com.evernote.client.android.asyncclient): hands out the session's note store client.
 */
package com.evernote.client.android.asyncclient;

import com.evernote.client.android.EvernoteSession;

public class EvernoteClientFactory {
    private final EvernoteSession mSession;

    public EvernoteClientFactory(EvernoteSession session) {
        mSession = session;
    }

    public EvernoteNoteStoreClient getNoteStoreClient() {
        return new EvernoteNoteStoreClient(mSession);
    }
}
