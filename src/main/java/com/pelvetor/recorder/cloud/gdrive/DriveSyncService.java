/*
 * Periodic sync job that pushes queued records to Google Drive through a DriveProvider. prepare
 * fills mToUpload, then process fetches auth data and calls upload. upload finds or creates a root
 * "PelvetorRecorder" folder and one subfolder per record source, then uploads each record and
 * saves the returned Drive IDs in its sync data. mProvider is rebuilt with fresh auth after each
 * auth or JSON error and set to null when a run ends.
 */
package com.pelvetor.recorder.cloud.gdrive;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.ArrayMap;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.cloud.SyncServiceBase;
import com.pelvetor.recorder.cloud.mail.gmail.AuthHandler;
import com.pelvetor.recorder.model.AuthData;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.upload.SyncDataGDrive;
import com.pelvetor.recorder.transcribe.TranscribeState;
import com.pelvetor.recorder.utility.Formatter;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.UI;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;

/**
 * Periodic job that queues records not yet synced to "gdrive" and uploads them into
 * PelvetorRecorder/<source name> folders.
 */
public class DriveSyncService extends SyncServiceBase {
    /**
     * Filled by prepare and drained by upload. A record is popped before its upload, so a failed
     * one is not retried within the same run.
     */
    private ArrayDeque<Record> mToUpload  = new ArrayDeque<>();
    private DriveProvider mProvider;
    private AuthHandler mAuth;
    /**
     * Read in prepare and passed to every provider upload, so a run uses the type that was current
     * when its queue was built.
     */
    private Preferences.UploadType mUploadType;

    public synchronized static void reschedule(Context ctx) {
        reschedule(ctx, DriveSyncService.class, new Preferences(ctx).getGDriveSyncInterval(), "DriveSyncService", R.string.gdrive);
        App.get().initializeCredentials();
    }

    /**
     * Creates the AuthHandler on first use and keeps it for later calls; invalidateOld asks it for
     * fresh credentials after the current ones were rejected. A null return means no usable auth,
     * and the callers in this class then stop their loop.
     */
    protected synchronized AuthData getAuthData(boolean invalidateOld) {
        if( mAuth == null )
            mAuth = new AuthHandler(this, getErrorNotificationID(), 3);
        return mAuth.getAuthData(invalidateOld);
    }

    @Override
    protected boolean prepare(){
        mToUpload.clear();
        boolean hasWork = false;
        // While a priority task runs, the queue stays empty and no work is reported.
        if (!isPriorityTaskRunning()) {
            App app = App.get();
            List<Record> records = app.getRecords().rescan(false);
            mUploadType = getPrefs().getGDriveUploadType();
            TranscribeState trans = app.getTranscribe();

            // A record without a transcription is skipped while it waits in the transcription
            // queue. It is also skipped whenever the upload type is Transcript, so an
            // untranscribed record under that type never enters the queue.
            for (Record r: records) {
                if( canBeUploaded(r) && r.needUpload("gdrive")
                        && (r.hasTranscription() || !trans.isEnqueued(r))
                        && (r.hasTranscription() || !Preferences.UploadType.Transcript.equals(mUploadType)))
                    mToUpload.add(r);
            }

            if( !mToUpload.isEmpty())
                hasWork = true;
        }
        return hasWork;
    }

    /**
     * Only checks that a file is set, with no size limit.
     */
    public static boolean canBeUploaded(Record record) {
        java.io.File file = record.getFile();
        return file != null;
    }

    @Override
    protected void process() {
        updateNotification(getString(R.string.sync_connecting));

        AuthData authData = getAuthData(false);
        if (authData != null)
            upload(authData);
    }

    /**
     * Finds or creates the folder. On an auth or JSON error it renews auth, rebuilds mProvider and
     * tries again, looping until the call succeeds or no auth is left. Any other IOException shows
     * an error notification and returns null, and running out of auth also returns null.
     */
    private String getFolder(String name, String parentID){
        String folderID = null;
        while (true) {
            try {
                folderID = mProvider.getFolderID(name, parentID, true);
            } catch (UserRecoverableAuthIOException e) {
                Logger.log("DriveSyncService.getFolder", e);
                AuthData auth = getAuthData(true);
                if( auth == null)
                    break;
                mProvider = new DriveProvider(auth);
                continue;
            } catch (GoogleJsonResponseException e) {
                Logger.log("DriveSyncService.getFolder", e);
                AuthData auth = getAuthData(true);
                if( auth == null)
                    break;
                mProvider = new DriveProvider(auth);
                continue;
            } catch (IOException e) {
                Logger.log("DriveSyncService.getFolder", e);
                UI.displayError(
                        this,
                        getString(R.string.gdrive),
                        "Failed to create Google Drive folder " + name,
                        null,
                        getErrorNotificationID()
                );
            }
            break;
        }
        return folderID;
    }

    private void upload(AuthData auth) {
        mProvider = new DriveProvider(auth);

        // Without the root folder nothing can be uploaded, so the run ends and the provider is
        // released.
        String pelvetorFolder = getFolder("PelvetorRecorder", null);
        if( pelvetorFolder == null) {
            mProvider = null;
            return;
        }
        // Caches source folder IDs for this run, so each source folder is looked up at most once.
        // A failed lookup ends the whole run.
        Map<String,String> folders = new ArrayMap<>();
        while (!mToUpload.isEmpty()  && handleNotificationFlow()) {
            Record record = mToUpload.pop();
            updateNotification(getString(R.string.uploading_s, record.getTitle()));
            Logger.d("DriveSyncService.process uploading " + record.toString());

            String sourceName = Formatter.getSourceName(App.get(), record.getSource());
            String sourceFolder = folders.get(sourceName);
            if( sourceFolder == null){
                sourceFolder = getFolder(sourceName, pelvetorFolder);
                if( sourceFolder == null)
                    break;
                folders.put(sourceName, sourceFolder);
            }

            try {
                // A null result means the audio upload failed with a non-JSON IOException; the
                // record is left without new sync data and the loop moves on.
                SyncDataGDrive data = mProvider.upload(record, mUploadType, sourceFolder, getResources());
                if( data == null) {
                    Logger.d("DriveSyncService.process upload failed: " + record.toString());
                    continue;
                }
                else {
                    // Stores the Drive IDs in the record's sync data and writes the record back to
                    // disk so they persist.
                    record.getSyncData().set(data);
                    RecordsFileIO.toFile(record);
                    Logger.d("DriveSyncService.process uploaded " + record.toString());
                    continue;
                }
            } catch (UserRecoverableAuthIOException je) {
                Logger.log("DriveSyncService.process", je);
                AuthData authData = getAuthData(true);
                if( authData == null)
                    break;
                mProvider = new DriveProvider(authData);
                continue;
            } catch (GoogleJsonResponseException je) {
                Logger.log("DriveSyncService.process", je);
                AuthData authData = getAuthData(true);
                if( authData == null)
                    break;
                mProvider = new DriveProvider(authData);
                continue;
            }
        }
        mProvider = null;
    }

    @Override
    protected int getOngoingNotificationID() {
        return 14;
    }

    @Override
    protected int getErrorNotificationID() {
        return 15;
    }
}
