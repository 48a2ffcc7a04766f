/*
 * Background sync service that uploads local recordings to Evernote. prepare runs first: it clears
 * and refills a queue with recordings that are small enough, not yet uploaded by this service and
 * not waiting on transcription, and stores the Evernote wrapper and upload type that process later
 * uses. process resolves the target notebook once, then pops and uploads records one at a time,
 * saving each returned GUID into the record's sync data on disk. Evernote error codes decide
 * whether to pause briefly, move to the next record or end the run, and scheduling uses the user's
 * configured sync interval.
 */
package com.pelvetor.recorder.cloud.evernote;

import android.content.Context;
import android.content.Intent;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.PermissionsActivity;
import com.pelvetor.recorder.cloud.SyncServiceBase;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.upload.SyncDataEvernote;
import com.pelvetor.recorder.transcribe.TranscribeState;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.UI;

import java.io.File;
import java.util.ArrayDeque;
import java.util.List;

public class EvernoteSyncService extends SyncServiceBase {
    /**
     * Filled by prepare and drained by process; cleared at the start of prepare so entries from a
     * previous run are not uploaded twice.
     */
    private ArrayDeque<Record> mToUpload = new ArrayDeque<>();

    private Evernote mEvernote;

    private Preferences.UploadType mUploadType;

    @Override
    protected boolean prepare() {
        mToUpload.clear();
        if (isPriorityTaskRunning())
            return false;

        mEvernote = new Evernote(this);
        if (!mEvernote.isLoggedIn())
            return false;

        App app = App.get();
        List<Record> list = app.getRecords().rescan(false);
        TranscribeState trans = app.getTranscribe();

        mUploadType = getPrefs().getEvernoteUploadType();

        for (Record r : list) {
            if (!canBeUploaded(r))
                continue;
            if (!r.needUpload("evernote")) // skip processed by Evernote sync service
                continue;
            // A record is queued if it has a transcript, or if it is not queued for transcription
            // and the upload type is not Transcript; an untranscribed record still waiting for
            // transcription is skipped whatever the type.
            if (r.hasTranscription() || (!trans.isEnqueued(r))) { // skip transcribe pending records
                if (r.hasTranscription() || !Preferences.UploadType.Transcript.equals(mUploadType)) {
                    mToUpload.add(r);
                }
            }
        }

        if (mToUpload.isEmpty())
            return false;

        return true;
    }

    /**
     * Limit is 20 × 1024 × 1024 = 20,971,520 bytes and must be strictly below it; a record without
     * a file is rejected.
     */
    public static boolean canBeUploaded(Record r) {
        // 20 megs limit
        long MAX_FILE_SIZE_20M = 20 * 1024 * 1024;

        File file = r.getFile();
        return (file != null && file.length() < MAX_FILE_SIZE_20M);
    }

    @Override
    protected String getServiceURL() {
        return getPrefs().getEvernoteProbeUrl();
    }

    /**
     * Sleeps for sec seconds, ignoring interruption.
     */
    private void wait(int sec) {
        try {
            Thread.sleep(sec * 1000);
        } catch (InterruptedException ignore) {
        }
    }

    @Override
    protected void process() {
        boolean evernoteTags = getPrefs().getEvernoteTags();
        String notebookName = getPrefs().getEvernoteNotebook();
        // Resolved once per run; a null GUID sends every upload to the default notebook.
        String notebookGuid = mEvernote.getNotebookGuid(notebookName);
        // The loop also stops as soon as handleNotificationFlow returns false.
        while (!mToUpload.isEmpty() && handleNotificationFlow()) {
            Record r = mToUpload.pop();
            updateNotification(getString(R.string.uploading_s, r.getTitle()));
            Logger.d("EvernoteSyncService.process uploading " + r.toString());
            try {
                String guid = mEvernote.upload(r, mUploadType, notebookGuid, evernoteTags);
                // A null result leaves the record without sync data and moves on to the next one.
                if (guid == null) {
                    Logger.d("EvernoteSyncService.process upload failed: " + r.toString());
                    continue;
                }
                r.getSyncData().set(new SyncDataEvernote(guid));
                // Saved after each upload so records already sent keep their mark even if a later
                // error ends the run.
                RecordsFileIO.toFile(r); // save sync data immediately
                Logger.d("EvernoteSyncService.process uploaded " + r.toString());
            } catch (EDAMSystemException e) {
                if (EDAMErrorCode.RATE_LIMIT_REACHED == e.getErrorCode()) {
                    int d = e.getRateLimitDuration();
                    // A short rate limit under 10 seconds is waited out with 5 seconds of margin,
                    // e.g. 3 gives an 8-second sleep; the loop then continues with the next queued
                    // record.
                    if (d < 10) {
                        wait(d + 5);
                        continue;
                    }
                }
                // Any other system error ends the run.
                break;
            } catch (EDAMUserException e) {
                EDAMErrorCode errorCode = e.getErrorCode();
                if (EDAMErrorCode.AUTH_EXPIRED == errorCode) {
                    // authentication credentials expired, ask the user to log in again
                    Intent intent = new Intent(EvernoteSyncService.this, PermissionsActivity.class).setAction("CMD_EVERNOTE_AUTH");
                    UI.displayError(this, getString(R.string.not_upload_title), getString(R.string.evernote_relogin), intent, getErrorNotificationID());
                    break;
                }

                if (EDAMErrorCode.QUOTA_REACHED == errorCode) {
                    // upload quota reached, nothing more can be done now
                    UI.displayError(this, getString(R.string.not_upload_title), getString(R.string.evernote_quota), null, getErrorNotificationID());
                    break;
                }

                // These codes end the run; any other user error code falls through and the next
                // record is tried.
                if (EDAMErrorCode.LIMIT_REACHED == errorCode ||
                        EDAMErrorCode.INTERNAL_ERROR == errorCode ||
                        EDAMErrorCode.SHARD_UNAVAILABLE == errorCode ||
                        EDAMErrorCode.RATE_LIMIT_REACHED == errorCode) {
                    break;
                }
            }
        }
    }

    @Override
    protected int getOngoingNotificationID() {
        // The ongoing and error notifications use distinct IDs so each can be shown and replaced
        // on its own.
        return 10;
    }

    @Override
    protected int getErrorNotificationID() {
        return 11;
    }

    @Override
    public void onInitializeTasks() {
        reschedule(this);
    }

    /**
     * Synchronized so concurrent calls schedule one at a time; the interval is read from fresh
     * Preferences each call.
     */
    public synchronized static void reschedule(Context ctx) {
        reschedule(ctx, EvernoteSyncService.class, new Preferences(ctx).getEvernoteSyncInterval(), "EvernoteSyncService", R.string.evernote_sync_alarm);
    }

}
