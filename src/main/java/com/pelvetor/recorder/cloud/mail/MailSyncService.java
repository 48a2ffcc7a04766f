/*
 * Base for mail sync jobs. process fetches auth data from a lazily created AuthHandler and hands
 * it to the subclass's upload, which runs MailSyncTask instances through execute so errors are
 * handled in one place.
 */
package com.pelvetor.recorder.cloud.mail;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.cloud.SyncServiceBase;
import com.pelvetor.recorder.cloud.mail.gmail.AuthHandler;
import com.pelvetor.recorder.cloud.mail.gmail.MailSyncTask;
import com.pelvetor.recorder.model.AuthData;
import com.pelvetor.recorder.utility.Logger;

public abstract class MailSyncService extends SyncServiceBase {

    private AuthHandler mAuth;

    protected synchronized AuthData getAuthData(boolean invalidateOld) {
        if( mAuth == null )
            mAuth = new AuthHandler(this, getErrorNotificationID(), 3);
        return mAuth.getAuthData(invalidateOld);
    }

    @Override
    protected void process() {
        updateNotification(getString(R.string.sync_connecting));

        AuthData auth = getAuthData(false);
        if (auth != null)
            upload(auth);
    }

    /**
     * Runs the task and reports failures: a general error shows an error notification with the
     * payload, and an auth error is only logged. The result is returned unchanged so the caller
     * can renew auth or stop.
     */
    protected MailSyncTask.Result execute(MailSyncTask task){
        MailSyncTask.Result result = task.execute();
        if (MailSyncTask.Result.Code.AUTH_ERROR == result.code)
            onUploadAuthError(result.payload);
        else if (MailSyncTask.Result.Code.GENERAL_ERROR == result.code)
            onUploadError(result.payload);
        return result;
    }

    private void onUploadError(String msg) {
        displayError(getString(R.string.sync_error_title), msg, null);
    }

    private void onUploadAuthError(String msg) {
        Logger.e(msg);
    }

    protected abstract void upload(AuthData auth);
}
