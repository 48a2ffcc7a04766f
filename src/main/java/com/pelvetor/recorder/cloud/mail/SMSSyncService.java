/*
 * Copies text messages into a mail folder over IMAP in two phases. prepare() queues the messages
 * whose received date is past the stored mark, sorted oldest first, and upload() keeps running
 * SmsSyncStrategy sessions that drain that queue. After each message is handled the mark is moved
 * to its date, so a run cut short resumes at the first message not yet handled. A token failure
 * leads to a refreshed token and a new session; any other failure ends the run and leaves the rest
 * queued for the next scheduled run.
 */
package com.pelvetor.recorder.cloud.mail;

import android.Manifest;
import android.content.Context;

import com.sun.mail.imap.IMAPFolder;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.cloud.mail.gmail.GmailPreferences;
import com.pelvetor.recorder.cloud.mail.gmail.MailSyncTask;
import com.pelvetor.recorder.model.AuthData;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.utility.Formatter;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.MailBuilder;
import com.pelvetor.recorder.utility.Permissions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;

import me.everything.providers.android.telephony.Sms;
import me.everything.providers.android.telephony.TelephonyProvider;

/**
 * Backs up text messages as plain mails into the SMS mail folder. Messages newer than the date of
 * the last one backed up are sent, oldest first, so the mark only moves forward.
 */
public class SMSSyncService extends MailSyncService {

    /**
     * Shared by prepare(), upload() and the inner strategy. Because the queue is filled in date
     * order, its head is the oldest message not yet handled.
     */
    private ArrayDeque<Sms> mToUpload = new ArrayDeque<>();

    @Override
    protected int getOngoingNotificationID() {
        return 6;
    }

    @Override
    protected int getErrorNotificationID() {
        return 3;
    }

    @Override
    public void onInitializeTasks() {
        // Schedules the next run from the current SMS interval setting.
        SMSSyncService.reschedule(this);
    }

    public synchronized static void reschedule(Context ctx) {
        // The interval is read again on every call, so a changed setting applies the next time
        // this runs. Per Preferences it is in seconds, and -1 means off.
        MailSyncService.reschedule(ctx, SMSSyncService.class, new Preferences(ctx).getSMSSyncInterval(), "SMSSyncService", R.string.gmail_sms);
    }

    @Override
    protected boolean prepare() {
        // Cleared first, so a run that returns false leaves no messages from an earlier run
        // queued.
        mToUpload.clear();

        // Without READ_SMS, or while a priority task runs, this returns false with the queue
        // empty.
        if (isPriorityTaskRunning() || !Permissions.checkPermission(this, Manifest.permission.READ_SMS)) {
            return false;
        }

        // Only messages strictly newer than the mark are taken. Example: with a mark of 1000,
        // messages dated 999 and 1000 are skipped and one dated 1001 is queued.
        long mark = new GmailPreferences(this).getSmsMark();
        List<Sms> newer = new ArrayList<>();
        for (Sms sms : new TelephonyProvider(this).getSms(TelephonyProvider.Filter.ALL).getList()) {
            if (sms.receivedDate > mark) {
                newer.add(sms);
            }
        }
        // Sorted ascending by receivedDate, so storing each date as the mark only ever moves it
        // forward. The comparison avoids subtracting the longs, which could overflow.
        Collections.sort(newer, new Comparator<Sms>() {
            @Override
            public int compare(Sms a, Sms b) {
                return a.receivedDate < b.receivedDate ? -1 : (a.receivedDate == b.receivedDate ? 0 : 1);
            }
        });
        mToUpload.addAll(newer);

        // True means there is work for upload().
        return !mToUpload.isEmpty();
    }

    @Override
    protected void upload(AuthData auth) {
        // The loop continues while messages remain and handleNotificationFlow() allows it. A DONE
        // result that still leaves messages queued opens a new session.
        while (!mToUpload.isEmpty() && handleNotificationFlow()) {
            MailSyncTask.Result result = execute(new SmsSyncStrategy(auth));
            if (MailSyncTask.Result.Code.AUTH_ERROR == result.code) {
                // A rejected token is replaced through getAuthData(true) and retried in a new
                // session; if that returns null, the run ends.
                auth = getAuthData(true);
                if (auth == null) {
                    break;
                }
            } else if (MailSyncTask.Result.Code.GENERAL_ERROR == result.code) {
                // retried on the next scheduled run
                break;
            }
        }
    }

    private class SmsSyncStrategy extends MailSyncTask {

        public SmsSyncStrategy(AuthData auth) {
            super(auth);
        }

        @Override
        protected Result upload(Store store) throws MessagingException, IOException {
            boolean markAsRead = getPrefs().getMarkAsRead();
            GmailPreferences gmailPrefs = new GmailPreferences(SMSSyncService.this);
            // The folder named in the settings is created under the root when it is missing.
            IMAPFolder folder = getFolder((IMAPFolder) store.getDefaultFolder(), getPrefs().getSmsIMAP());

            // Opened read-write so messages can be appended. The finally block closes it without
            // expunging, even when an append throws.
            folder.open(Folder.READ_WRITE);
            try {
                while (!mToUpload.isEmpty() && handleNotificationFlow()) {
                    // The head is peeked, not removed, so a message whose append throws stays
                    // first and is tried again by the next session or run.
                    Sms sms = mToUpload.getFirst();
                    try {
                        Formatter f = new Formatter(SMSSyncService.this, sms, getUser());
                        updateNotification(getString(R.string.uploading_s, f.subject));

                        MimeMessage mmsg = MailBuilder.createEmail(f.to, f.from, f.subject);
                        MailBuilder.createContent(mmsg, f.body, null, null);
                        // The mail carries the message's own date, not the upload time.
                        mmsg.setSentDate(f.date);
                        if (f.reference != null) {
                            mmsg.setHeader("References", f.reference);
                        }
                        mmsg.setHeader("X-Pelvetor-SMSID", String.valueOf(sms.id));
                        // The SEEN flag follows the mark-as-read setting.
                        mmsg.setFlag(Flags.Flag.SEEN, markAsRead);

                        folder.appendMessages(new Message[]{mmsg});
                    } catch (AddressException | UnsupportedEncodingException e) {
                        // An address no mail can carry: skipped for good, not retried.
                        Logger.log("SMSSyncService.upload", e);
                    }
                    // The message is removed and the mark advanced only after a successful append,
                    // or after an address error that skips it for good. Any other exception from
                    // the append leaves both untouched.
                    mToUpload.removeFirst();
                    gmailPrefs.putSmsMark(sms.receivedDate);
                }
            } finally {
                folder.close(false);
            }
            // Reached when the queue is empty or handleNotificationFlow() stops the loop; in both
            // cases the result is DONE.
            return new Result(Result.Code.DONE, "");
        }
    }
}
