/*
 * Stand-in for the Evernote Android SDK's EvernoteCallback (com.evernote.client.android.asyncclient):
 * receives the result of an asynchronous note store call on the main thread.
 */
package com.evernote.client.android.asyncclient;

public interface EvernoteCallback<T> {
    void onSuccess(T result);

    void onException(Exception exception);
}
