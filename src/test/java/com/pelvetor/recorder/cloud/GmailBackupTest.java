/*
 * Backs up records and SMS to Gmail over IMAP against an in-process GreenMail server, then checks
 * the stored folders. setUp starts GreenMail on a free loopback port and a DriveServer as the
 * connectivity probe, points the IMAP and probe settings at them, and adds the account with token
 * "tok-1". That token matches the GreenMail user's password, so login succeeds until a test
 * changes one of the two. Each test creates data through Rig, runs a sync service with Rig.sync or
 * Rig.runDue, and reads the results with folder() and body().
 */
package com.pelvetor.recorder.cloud;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.android.gms.common.AccountPickerActivity;
import com.google.android.gms.common.ConsentActivity;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.activities.PermissionsActivity;
import com.pelvetor.recorder.cloud.mail.CallSyncService;
import com.pelvetor.recorder.cloud.mail.SMSSyncService;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.model.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import stubserver.DriveServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gmail backup of records and SMS against GreenMail on loopback. */
@RunWith(RobolectricTestRunner.class)
public class GmailBackupTest {
    private GreenMail mMail;
    private DriveServer mProbe;
    private GreenMailUser mUser;

    @Before
    public void setUp() throws Exception {
        // Port 0 with dynamicPort lets GreenMail choose a free port, and the chosen port is read
        // back when the settings are written.
        mMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
        mMail.start();
        // The password given here is what the app must send as its token; the tests later change
        // it to make the server refuse a login.
        mUser = mMail.setUser(Rig.USER, Rig.USER, "tok-1");
        mProbe = DriveServer.start(0);
        // commit writes synchronously, so the settings are in place before any service reads them.
        Rig.global().edit()
                .putString("connectivity_probe_url", mProbe.baseUrl() + "/")
                .putString("imap_protocol", "imap").putString("imap_host", "127.0.0.1")
                .putString("imap_port", "" + mMail.getImap().getPort()).commit();
        new Preferences(App.get()).setAccountID(Rig.USER);
        Rig.addGoogleAccount("tok-1");
    }

    @After
    public void tearDown() {
        mMail.stop();
        mProbe.stop();
    }

    /**
     * Returns the messages stored in the named IMAP folder of mUser.
     */
    private List<StoredMessage> folder(String name) {
        return mMail.getManagers().getImapHostManager().getFolder(mUser, name).getMessages();
    }

    /**
     * For a multipart message this returns the first part, which holds the text; otherwise it
     * returns the whole content.
     */
    private static String body(StoredMessage m) throws Exception {
        Object content = m.getMimeMessage().getContent();
        return (String) (content instanceof MimeMultipart ? ((MimeMultipart) content).getBodyPart(0).getContent() : content);
    }

    @Test
    public void backsUpEachRecordOnceIntoItsSourceFolderAndReplacesEditedOnes() throws Exception {
        Record note = Rig.record(Record.Source.Note, "memo", null, "hello world");
        Rig.record(Record.Source.CallIncoming, "call", "+1 555 0100", null);

        // The note goes to Pelvetor-Notes and the incoming call goes to Pelvetor-Incoming.
        Rig.sync(CallSyncService.class, "calls_sync_frequency");

        List<StoredMessage> notes = folder("Pelvetor-Notes");
        assertEquals(1, notes.size());
        MimeMessage m = notes.get(0).getMimeMessage();
        // The record UUID header links a message to its record, and the stored MessageID must
        // equal the message's own ID.
        assertEquals(note.getUUID().toString(), m.getHeader("X-Pelvetor-RecordUUID")[0]);
        assertTrue(notes.get(0).getFlags().contains(Flags.Flag.SEEN));
        MimeMultipart parts = (MimeMultipart) m.getContent();
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        assertTrue(body(notes.get(0)).contains("ello world"));
        assertEquals("memo.mp3", parts.getBodyPart(1).getFileName());
        String firstId = Rig.reload(note).getSyncData().getGmail().MessageID;
        assertEquals(m.getMessageID(), firstId);

        List<StoredMessage> calls = folder("Pelvetor-Incoming");
        assertEquals(1, calls.size());
        // A call message carries a References header.
        assertNotNull(calls.get(0).getMimeMessage().getHeader("References"));

        // An edited record replaces its copy; the unchanged one is skipped.
        Thread.sleep(5);
        Record edited = Rig.reload(note);
        edited.setNote("second thoughts");
        RecordsFileIO.toFile(edited);
        // Invalidating the list makes the next run see the rewritten metadata.
        App.get().getRecords().invalidate();
        Rig.runDue(CallSyncService.class, 3600);

        notes = folder("Pelvetor-Notes");
        assertEquals(1, notes.size());
        assertTrue(body(notes.get(0)).contains("second thoughts"));
        String secondId = Rig.reload(note).getSyncData().getGmail().MessageID;
        // The edited note gets a new message with a new MessageID, while its folder still holds
        // one message and the unchanged call is not uploaded again.
        assertNotEquals(firstId, secondId);
        assertEquals(notes.get(0).getMimeMessage().getMessageID(), secondId);
        assertEquals(1, folder("Pelvetor-Incoming").size());

        // The file goes while the list is current: the new copy fails, the earlier one stays.
        Thread.sleep(5);
        edited = Rig.reload(note);
        edited.setNote("third");
        RecordsFileIO.toFile(edited);
        App.get().getRecords().invalidate();
        // The rescan fixes the list while the file still exists; deleting the audio afterwards
        // makes the upload of the third edit fail.
        App.get().getRecords().rescan(false);
        assertTrue(note.getFile().delete());
        Rig.runDue(CallSyncService.class, 3600);
        // After the failed upload, the folder still holds the message with secondId.
        assertEquals(secondId, folder("Pelvetor-Notes").get(0).getMimeMessage().getMessageID());
    }

    @Test
    public void connectionAndAuthErrorsEndTheRunWithANotificationThatAsksForConsent() throws Exception {
        Record note = Rig.record(Record.Source.Note, "memo", null, null);
        int closed;
        // Binding to port 0 and closing the socket at once yields a local port with nothing
        // listening, so the IMAP connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Rig.global().edit().putString("imap_port", "" + closed).commit();

        Rig.sync(CallSyncService.class, "calls_sync_frequency");

        // Notification id 5 holds the sync error, and no Gmail sync data is written.
        String connectError = Rig.notificationText(5);
        assertNotNull(connectError);
        assertNull(Rig.reload(note).getSyncData().getGmail());

        // The server refuses the token: it is invalidated, and with none left the run ends asking
        // for consent.
        Rig.global().edit().putString("imap_port", "" + mMail.getImap().getPort()).commit();
        // Changing the server password to "tok-2" makes the held "tok-1" fail to log in.
        mMail.setUser(Rig.USER, Rig.USER, "tok-2");
        Rig.runDue(CallSyncService.class, 3600);

        assertNotEquals(connectError, Rig.notificationText(5));
        assertNull(Rig.reload(note).getSyncData().getGmail());
        // The notification's content intent carries the CMD_REQUEST_INTENT action that starts
        // PermissionsActivity.
        Intent reauthorise = shadowOf(Rig.notification(5).contentIntent).getSavedIntent();
        assertEquals("CMD_REQUEST_INTENT", reauthorise.getAction());

        // Denied, the account chooser shows, and backing out of it ends the flow.
        PermissionsActivity denied = Robolectric.buildActivity(PermissionsActivity.class, reauthorise).setup().get();
        // button2 declines consent, which leads to the account picker; answering it with no click
        // backs out, and the activity finishes.
        Rig.answer(denied, ConsentActivity.class, android.R.id.button2);
        Rig.answer(denied, AccountPickerActivity.class, 0);
        assertTrue(denied.isFinishing());

        // Allowed, the new token is fetched and the next backup uploads with it.
        final PermissionsActivity allowed = Robolectric.buildActivity(PermissionsActivity.class, reauthorise).setup().get();
        // button1 allows consent; the token is fetched in the background, so Rig.until idles the
        // main looper until the activity finishes.
        Rig.answer(allowed, ConsentActivity.class, android.R.id.button1);
        Rig.until(allowed::isFinishing);
        // The server now accepts whatever token AccountManager holds after consent.
        mMail.setUser(Rig.USER, Rig.USER, Rig.token());
        Rig.runDue(CallSyncService.class, 3600);
        assertEquals(folder("Pelvetor-Notes").get(0).getMimeMessage().getMessageID(),
                Rig.reload(note).getSyncData().getGmail().MessageID);
    }

    /** The device's SMS store (Telephony.Sms), answering with the rows it holds. */
    public static class SmsStore extends ContentProvider {
        /**
         * Each entry holds id, address, body, date and type, in the order add stores them.
         */
        final List<Object[]> rows = new ArrayList<>();

        void add(long id, String address, String body, long date, int type) {
            rows.add(new Object[]{id, address, body, date, type});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            // The query ignores the selection and sort order and returns every row, with thread_id
            // fixed at 1 and date_sent at 0; MatrixCursor drops any column that is not in the
            // projection.
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] r : rows)
                c.newRow().add("_id", r[0]).add("thread_id", 1).add("address", r[1]).add("body", r[2])
                        .add("date", r[3]).add("date_sent", 0).add("type", r[4]);
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void backsUpEachSmsOnce() throws Exception {
        shadowOf(App.get()).grantPermissions(Manifest.permission.READ_SMS);
        // The provider is registered under the "sms" authority, where the SMS backup queries.
        SmsStore sms = Robolectric.setupContentProvider(SmsStore.class, "sms");
        sms.add(1, "+1 555 0100", "see you at noon", 1500000000000L, 1);
        sms.add(2, "+1 555 0100", "fine", 1500000060000L, 2);

        Rig.sync(SMSSyncService.class, "sms_sync_frequency");
        // Each SMS is stored as its own message in Pelvetor-SMS.
        assertEquals(2, folder("Pelvetor-SMS").size());

        sms.add(3, "+1 555 0199", "new number", 1500000120000L, 1);
        // After a third SMS is added, the next run uploads only that one, so the folder holds 3
        // messages rather than 5.
        Rig.runDue(SMSSyncService.class, 3600);

        List<StoredMessage> all = folder("Pelvetor-SMS");
        assertEquals(3, all.size());
        // Messages appear in the order they were uploaded, so the first is SMS 1 and the last is
        // SMS 3.
        assertEquals("see you at noon", body(all.get(0)).trim());
        assertEquals("new number", body(all.get(2)).trim());
    }
}
