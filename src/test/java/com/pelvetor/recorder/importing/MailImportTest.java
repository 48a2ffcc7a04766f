/*
 * Tests restoring recordings from IMAP backups against a local GreenMail server. Backup mails are
 * built the way the Gmail sync writes them and appended to per-source folders. Some records are
 * also placed on the device beforehand. The test drives the restore from the settings date-range
 * picker, runs the ImportMail task and checks which records were downloaded, skipped or renamed.
 */
package com.pelvetor.recorder.importing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.SettingsActivity;
import com.pelvetor.recorder.activities.SettingsSection;
import com.pelvetor.recorder.cloud.mail.gmail.GmailPreferences;
import com.pelvetor.recorder.model.AuthData;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.model.upload.SyncDataGmail;
import com.pelvetor.recorder.utility.MailBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailImportTest {
    /**
     * One account is used both as the mail login and as the app's account id; the token serves as
     * the IMAP password.
     */
    private static final String USER = "owner@example.com", TOKEN = "token-1";
    private static final long DAY = 86400000L;
    private final App app = App.get();
    private final File backups = new File(app.getCacheDir(), "backups");
    private GreenMail mail;
    private GreenMailUser user;
    private File root;

    @Before
    public void setUp() {
        // Port 0 asks for any free port; setUp then writes the port actually bound into the
        // imap_port preference.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        mail.start();
        user = mail.setUser(USER, USER, TOKEN);
        app.getSharedPreferences("global", Context.MODE_PRIVATE).edit().putString("imap_protocol", "imap")
                .putString("imap_host", "127.0.0.1").putString("imap_port", String.valueOf(mail.getImap().getPort()))
                .putString("account_id", USER).commit();
        // Stores the auth data that the restore uses to log in to the server.
        new GmailPreferences(app).putAuth(new AuthData(USER, TOKEN));
        root = app.getRecords().getRootPath();
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    @Test
    public void restoreDownloadsNewRecordsOfTheRangeFromEachSourceFolder() throws Exception {
        // Noon of today, in local time, so dates a whole number of days back stay clear of
        // midnight edges.
        long noon = midnight(0) + DAY / 2;
        Record restored = record("restored.mp3", Record.Source.CallIncoming, noon - DAY);
        append("Pelvetor-Incoming", restored, null);
        // The same record appended twice must produce a single local file.
        append("Pelvetor-Incoming", restored, null); // backed up twice: restored once
        // Ten days back is outside the three-day range chosen below, so it must not be restored.
        append("Pelvetor-Incoming", record("old.mp3", Record.Source.CallIncoming, noon - 10 * DAY), null);
        Record known = record("known.mp3", Record.Source.CallIncoming, noon - DAY);
        append("Pelvetor-Incoming", known, null);
        Record note = record("note.mp3", Record.Source.Note, noon - 2 * DAY);
        append("Pelvetor-Notes", note, null);
        // This backup gets a fixed Message-ID, which a local record is given below so that it is
        // skipped.
        append("Pelvetor-Notes", record("again.mp3", Record.Source.Note, noon - 2 * DAY), "<backup-1@example.com>");
        // on this phone already: one by its UUID, one by the Message-ID of its backup; and another
        // record under the file name of a backup
        local(known, null);
        local(record("kept.mp3", Record.Source.Note, noon - 2 * DAY), "<backup-1@example.com>");
        // A different record already holds the name note.mp3, so the restored note lands as
        // note_1.mp3.
        local(record("note.mp3", Record.Source.Note, noon), null);

        SettingsActivity settings = SettingsSection.open(R.string.settings_data_sync).get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        ListView screen = (ListView) fragment.getView().findViewById(android.R.id.list);
        int i = 0;
        while (screen.getAdapter().getItem(i) != fragment.findPreference("restore_backed"))
            ++i;
        screen.performItemClick(null, i, i);
        shadowOf(getMainLooper()).idle();
        // The range picker is a DialogFragment with a known tag; its DatePickers are found by
        // walking the window's view tree.
        Dialog picker = ((DatePickerDialog) settings.getFragmentManager().findFragmentByTag("Datepickerdialog")).getDialog();
        List<DatePicker> dates = new ArrayList<>();
        find(picker.getWindow().getDecorView(), dates);
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(midnight(-3));
        // The first picker sets the start day to three days back; the end is left at today.
        dates.get(0).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        ((AlertDialog) picker).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("ImportMail", intent.getStringExtra("sTaskType"));
        // The range runs from midnight three days back to the next midnight, so it covers the
        // whole of today.
        assertEquals(midnight(-3), intent.getLongExtra("from", 0));
        assertEquals(midnight(1), intent.getLongExtra("to", 0));
        LongTaskService service = Imports.start(intent, new CountDownLatch(0)).get();
        Imports.drain(service);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // known.mp3 was already present and is not duplicated; old.mp3 is out of range; the double
        // backup appears once.
        assertEquals(Arrays.asList("known.mp3", "restored.mp3"), sorted(new File(root, "CallIncoming")));
        // again.mp3 is absent because its Message-ID matches kept.mp3; the note from the mail is
        // renamed note_1.mp3.
        assertEquals(Arrays.asList("kept.mp3", "note.mp3", "note_1.mp3"), sorted(new File(root, "Note")));
        assertEquals(0, new File(root, "import").list().length);
        Record back = RecordsFileIO.fromFile(new File(root, "CallIncoming/restored.mp3"), false);
        assertEquals(restored.getUUID(), back.getUUID());
        // The restored record keeps the Message-ID of its backup, which is written in angle
        // brackets.
        assertTrue(back.getSyncData().getGmail().MessageID.startsWith("<"));
        assertTrue(mail.getManagers().getImapHostManager().getFolder(user, "Pelvetor-Outgoing") != null);
        // Five records: two incoming calls and three notes.
        assertEquals(5, app.getRecords().rescan(false).size());
    }

    /**
     * Local midnight today, moved by the given number of days; for example, -3 gives 00:00 three
     * days ago.
     */
    private static long midnight(int days) {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    private Record record(String name, Record.Source source, long date) throws Exception {
        // The audio is written to the cache's backups folder, outside the records root, and saved
        // with its metadata through RecordsFileIO.
        Record rec = new Record(Imports.audio(backups, name));
        rec.setSource(source);
        rec.setDate(new Date(date));
        rec.setTitle(name);
        assertTrue(RecordsFileIO.toFile(rec));
        return rec;
    }

    /** A backup as the Gmail sync writes it, stored with the recording date. */
    private void append(String folder, Record rec, String messageId) throws Exception {
        MimeMessage m = MailBuilder.createEmail(new InternetAddress(USER), new InternetAddress(USER), rec.getTitle());
        MailBuilder.createContent(m, "<p>" + rec.getTitle() + "</p>", "text/html; charset=utf-8", rec.getFile());
        // The sent date, and the IMAP internal date below, carry the recording date that the
        // restore filters on.
        m.setSentDate(rec.getDate());
        m.setHeader("X-Pelvetor-RecordUUID", rec.getUUID().toString());
        // saveChanges assigns a fresh Message-ID, so a fixed one has to be set after it to stick.
        m.saveChanges();
        if (null != messageId)
            m.setHeader("Message-ID", messageId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        ImapHostManager host = mail.getManagers().getImapHostManager();
        MailFolder f = host.getFolder(user, folder);
        (null == f ? host.createMailbox(user, folder) : f).appendMessage(new jakarta.mail.internet.MimeMessage(
                jakarta.mail.Session.getInstance(new Properties()), new ByteArrayInputStream(out.toByteArray())), new jakarta.mail.Flags(), rec.getDate());
    }

    private void local(Record rec, String messageId) throws Exception {
        // Places a copy of the record in its source folder as if it had been recorded here,
        // optionally marking it as already backed up under that Message-ID.
        File dir = app.getRecords().getPath(rec.getSource());
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File file = new File(dir, rec.getFile().getName());
        com.google.common.io.Files.copy(rec.getFile(), file);
        rec.setFile(file);
        if (null != messageId)
            rec.getSyncData().set(new SyncDataGmail(messageId));
        assertTrue(RecordsFileIO.toFile(rec));
    }

    private static List<String> sorted(File dir) {
        // File.list gives no guaranteed order, so names are sorted before being compared.
        List<String> names = Arrays.asList(dir.list());
        java.util.Collections.sort(names);
        return names;
    }

    /**
     * A depth-first walk collects DatePickers in view order.
     */
    private static void find(View v, List<DatePicker> found) {
        if (v instanceof DatePicker)
            found.add((DatePicker) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i)
                find(((ViewGroup) v).getChildAt(i), found);
    }
}
