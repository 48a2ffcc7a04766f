package com.pelvetor.recorder.cloud.mail.gmail;

import android.content.Intent;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.pelvetor.recorder.model.AuthData;
import com.pelvetor.recorder.utility.Logger;

/**
 * Fetches a token for the selected Google account on a worker thread. Failures go to the listener;
 * success is only returned, the caller reports it.
 */
public class GoogleAuth {
    /** Request code for the consent screen (PermissionsActivity.REQUEST_AUTHORIZATION). */
    private static final int REQUEST_AUTHORIZATION = 1001;

    public interface IListener {
        void onAuthComplete(AuthData authData);
        void onAuthError(String error);
        void onGPSError(int connectionStatusCode);
        void authorizationRequired(Intent intent, int requestCode);
    }

    /**
     * Null on every failure.
     */
    public static AuthData authorise(GoogleAccountCredential cred, IListener l) {
        try {
            return new AuthData(cred.getSelectedAccountName(), cred.getToken());
        } catch (GooglePlayServicesAvailabilityException e) {
            l.onGPSError(e.getConnectionStatusCode());
        } catch (UserRecoverableAuthException e) {
            l.authorizationRequired(e.getIntent(), REQUEST_AUTHORIZATION);
        } catch (Exception e) {
            Logger.log("GoogleAuth.authorise", e);
            l.onAuthError(null != e.getMessage() ? e.getMessage() : e.toString());
        }
        return null;
    }
}
