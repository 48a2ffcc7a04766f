/*
 * Uploads recordings to Dropbox on the interval the user chooses. prepare() rescans the records
 * and queues those that still need a Dropbox upload. process() drains the queue, checks for pause
 * and stop between records, and persists each record's new sync data. reschedule() registers the
 * periodic task with this class.
 */
package com.pelvetor.recorder.cloud.dropbox;

import android.content.Context;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.cloud.SyncServiceBase;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.upload.SyncDataDropbox;
import com.pelvetor.recorder.transcribe.TranscribeState;
import com.pelvetor.recorder.utility.Formatter;
import com.pelvetor.recorder.utility.Logger;

import java.util.ArrayDeque;
import java.util.List;

import lombok.val;

public class DropboxSyncService extends SyncServiceBase {
    private Preferences.UploadType mUploadType;
    /**
     * Filled by prepare() and drained by process() within the same pass.
     */
    private ArrayDeque<Record> mToUpload = new ArrayDeque<>();

    Dropbox mProvider;

    @Override
    protected boolean prepare() {
        mToUpload.clear();
        // Returning false makes start() skip process() for this pass.
        if (isPriorityTaskRunning()) return false;
        mProvider = new Dropbox(this);
        if (!mProvider.isLoggedIn()) return false;
        val app = App.get();
        val svc = app.getRecords();
        List<Record> records = svc.rescan(false);
        mUploadType = getPrefs().getDropboxUploadType();
        final TranscribeState trans = app.getTranscribe();
        for (Record r : records) {
            if (!canBeUploaded(r)) continue;
            if (!r.needUpload("dropbox")) continue;
            // A record with a transcription is always queued. One without is queued only if it is
            // not waiting for transcription and the upload type is not transcript-only. Example:
            // an untranscribed, unqueued record with type Transcript is skipped.
            if (r.hasTranscription() || !trans.isEnqueued(r)) {
                if (r.hasTranscription() || !Preferences.UploadType.Transcript.equals(mUploadType)) {
                    mToUpload.add(r);
                }
            }
        }
        return !mToUpload.isEmpty();
    }

    @Override
    protected String getServiceURL() {
        return getPrefs().getDropboxProbeUrl();
    }

    public static boolean canBeUploaded(Record rec) {
        val file = rec.getFile();
        return file != null;
    }

    @Override
    protected void process() {
        final Dropbox provider = new Dropbox(this);
        // handleNotificationFlow blocks while paused and ends the loop on stop, leaving the
        // remaining records unuploaded.
        while (!mToUpload.isEmpty() && handleNotificationFlow()) {
            val rec = mToUpload.pop();
            updateNotification(getString(R.string.recording_started_to, rec.getTitle()));
            Logger.d("DropboxSyncService.process uploading " + rec.toString());
            String folder = Formatter.getSourceName(App.get(), rec.getSource());
            final SyncDataDropbox syncData = provider.upload(rec, mUploadType, folder, getResources());
            // A failed upload leaves the record's saved sync data unchanged and moves on to the
            // next record.
            if (syncData == null) {
                Logger.d("DropboxSyncService.process upload failed: " + rec.toString());
                continue;
            }
            rec.getSyncData().set(syncData);
            // Writes the record's data to disk so the new sync data survives the service.
            RecordsFileIO.toFile(rec);
            Logger.d("DropboxSyncService.process uploaded " + rec.toString());
        }
    }

    @Override
    protected int getOngoingNotificationID() {
        // Ongoing and error notifications use distinct IDs so they do not replace each other.
        return 12;
    }

    @Override
    protected int getErrorNotificationID() {
        return 13;
    }

    @Override
    public void onInitializeTasks() {
        // GCM calls this when scheduled tasks must be re-registered, such as after an app update.
        DropboxSyncService.reschedule(this);
    }

    public synchronized static void reschedule(Context ctx) {
        reschedule(ctx
                , DropboxSyncService.class
                , new Preferences(ctx).getDropboxSyncInterval()
                , "DropboxSyncService"
                , R.string.dropbox
        );
    }
}
