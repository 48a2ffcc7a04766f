/*
 * Periodic mail sync that turns each queued call record into a MIME message carrying the recording
 * and appends it to an IMAP folder chosen by the record's source. prepare builds the queue from
 * records that still need a "gmail" upload. The inherited process fetches auth and calls upload,
 * which runs CallSyncStrategy tasks through execute. The strategy drains the shared queue, stores
 * each appended message's ID in the record's sync data, saves the record and posts an update
 * event; when the run completes, a list-updated event is posted.
 */
package com.pelvetor.recorder.cloud.mail;

import android.content.Context;

import com.sun.mail.imap.IMAPFolder;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.cloud.mail.gmail.MailSyncTask;
import com.pelvetor.recorder.events.RecordUpdated;
import com.pelvetor.recorder.events.RecordsListUpdated;
import com.pelvetor.recorder.model.AuthData;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.upload.SyncDataGmail;
import com.pelvetor.recorder.model.upload.SyncMeta;
import com.pelvetor.recorder.transcribe.TranscribeState;
import com.pelvetor.recorder.utility.Formatter;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.MailBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.greenrobot.eventbus.EventBus;

public class CallSyncService extends MailSyncService {

    /**
     * Shared by prepare, the outer upload loop and the inner strategy, which removes each record
     * once it is handled.
     */
    private ArrayDeque<Record> mToUpload  = new ArrayDeque<>();

    @Override
    protected int getOngoingNotificationID() { return 4; }

    @Override
    protected int getErrorNotificationID() {
        return 5;
    }

    @Override
    public void onInitializeTasks() {
        CallSyncService.reschedule(this);
    }

    public synchronized static void reschedule(Context ctx) {
        MailSyncService.reschedule(ctx, CallSyncService.class,  new Preferences(ctx).getCallSyncInterval(), "CallSyncService", R.string.gmail_calls);
    }

    @Override
    protected boolean prepare() {
        mToUpload.clear();
        boolean hasWork = false;

        if (!isPriorityTaskRunning()) {
            App app = App.get();
            List<Record> records = app.getRecords().rescan(false);
            Preferences preferences = app.getPreferences();
            // With delayed upload on, records still in the transcription queue are left out of
            // this run.
            boolean delayUpload = preferences.getDelayUpload();
            TranscribeState trans = app.getTranscribe();
            for (Record r: records) {
                if( canBeUploaded(r) && r.needUpload("gmail")) {
                    if( !delayUpload || !trans.isEnqueued(r))
                        mToUpload.add(r);
                }
            }

            if( !mToUpload.isEmpty())
                hasWork = true;
        }
        return hasWork;
    }

    @Override
    protected void upload(AuthData auth) {
        // Each pass builds a task with the current auth. An AUTH_ERROR fetches new auth and loops
        // until the queue empties or no auth is left; a general error ends the run.
        while (!mToUpload.isEmpty() && handleNotificationFlow()) {
            // A new task on each pass picks up any auth renewed after an AUTH_ERROR. The strategy
            // leaves the failing record at the head of the queue on that code, so the same record
            // is tried again.
            MailSyncTask callSyncTask = new CallSyncStrategy(auth);
            MailSyncTask.Result result = execute(callSyncTask);
            if (MailSyncTask.Result.Code.AUTH_ERROR == result.code ) {
                auth = getAuthData(true);
                if (auth == null) {
                    break;
                }
            } else if (MailSyncTask.Result.Code.GENERAL_ERROR == result.code)
                break;
        }
    }

    public static boolean canBeUploaded(Record record) {
        java.io.File file = record.getFile();
        // The limit is under 24 MiB, that is 24 * 1024 * 1024 = 25,165,824 bytes, so a file of
        // exactly 25,165,824 bytes is rejected.
        return file != null && file.length() < 24 * 1024 * 1024;
    }

    @Override
    protected void onComplete(){
        super.onComplete();
        // Posted after the base completion, in addition to the per-record RecordUpdated events
        // posted during the run.
        EventBus.getDefault().post(new RecordsListUpdated());
    }

    private class CallSyncStrategy extends MailSyncTask {

        /**
         * Read once per task from preferences and applied as the SEEN flag on each appended
         * message.
         */
        private final boolean markAsRead;
        public CallSyncStrategy(AuthData auth) {
            super(auth);
            markAsRead = getPrefs().getMarkAsRead();
        }

        /**
         * Builds the message from the formatter's addresses, subject, body and format, with the
         * record file as content and the record's date as sent date. Invalid metadata yields
         * GENERAL_ERROR before any server access; on success the DONE result carries the new
         * message's Message-ID.
         */
        private Result upload(Store store, Record rec) throws MessagingException, UnsupportedEncodingException {
            updateNotification(getString(R.string.uploading_s, rec.getTitle()));
            Formatter f = new Formatter(CallSyncService.this, rec, getUser(), true);
            if( !f.isValid())
                return new Result(Result.Code.GENERAL_ERROR, "Wrong metadata");

            Logger.d("CallSyncService.CallSyncStrategy.upload uploading "+ rec.toString());

            MimeMessage mmsg = MailBuilder.createEmail(f.to, f.from, f.subject);
            MailBuilder.createContent(mmsg, f.body, f.format, rec.getFile());
            mmsg.setSentDate(rec.getDate());
            mmsg.setFlag(Flags.Flag.SEEN, markAsRead);

            if( f.reference != null) {
                mmsg.setHeader("References", f.reference);
            }
            // Adds the record's UUID as a custom header on each uploaded message.
            mmsg.setHeader("X-Pelvetor-RecordUUID", rec.getUUID().toString());

            Record.Source src = Formatter.getSource(rec);
            // The target folder name comes from preferences for the record's source.
            String folderName = getPrefs().getRecordsIMAP(src);
            IMAPFolder folder = getFolder((IMAPFolder) store.getDefaultFolder(), folderName);

            try {
                folder.open(Folder.READ_WRITE);

                folder.appendMessages(new Message[]{mmsg});

                SyncMeta syncData = rec.getSyncData();
                SyncDataGmail gmail = syncData.getGmail();
                // Deletes the copy from an earlier upload once the new one is appended, so the
                // folder keeps one message per record and a failed append keeps the old copy.
                if( gmail != null && gmail.MessageID != null)
                    delete(folder, gmail.MessageID);
            } finally {
                // close(true) expunges messages flagged deleted, which removes the old copy; the
                // finally block closes the folder even if appending throws. A folder that failed
                // to open is not closed.
                if (folder.isOpen())
                    folder.close(true);
            }
            Logger.d("CallSyncService.CallSyncStrategy.upload uploaded "+ rec.toString());
            return new Result(Result.Code.DONE, mmsg.getMessageID());
        }

        @Override
        protected Result upload(Store store) throws MessagingException, IOException {
            Result result = null;
            while (!mToUpload.isEmpty() && handleNotificationFlow()) {
                Record rec = mToUpload.getFirst();
                result = upload(store, rec);
                if (Result.Code.AUTH_ERROR == result.code) {
                    return result;
                }
                mToUpload.remove(rec);

                if (Result.Code.DONE == result.code) {
                    // The stored Message-ID lets a later re-upload find and delete this copy in
                    // the folder.
                    rec.getSyncData().set(new SyncDataGmail(result.payload));
                    RecordsFileIO.toFile(rec);
                    EventBus.getDefault().post(new RecordUpdated(rec.getUUID()));
                }
                else if( Result.Code.GENERAL_ERROR == result.code){
                    Logger.e("Failed to upload message " + rec.getTitle() + ": " + result.payload);
                }
            }

            return new Result(Result.Code.DONE, "");
        }
    }
}
