/*
 * Robolectric tests that sign in to Evernote, Dropbox and Google Drive, run each sync service, and
 * compare the record's reloaded sync data with what reached storage. The Evernote and Dropbox
 * tests sign in from the data sync settings through PermissionsActivity. The Drive test instead
 * sets the account and its tokens directly. Records come from Rig.record, and runs come from
 * Rig.sync or from the schedule through Rig.runDue. Uploaded content is read back from files under
 * the app's files directory for Evernote and Dropbox, and from a DriveServer for Drive. setUp
 * starts a new server per test and points every probe and root URL at it, and tearDown stops it,
 * so each test begins with an empty Drive.
 */
package com.pelvetor.recorder.cloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;

import com.dropbox.client2.android.AuthActivity;
import com.evernote.client.android.EvernoteLoginActivity;
import com.evernote.client.android.EvernoteSession;
import com.google.common.io.Files;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.Audio;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.PermissionsActivity;
import com.pelvetor.recorder.activities.SettingsActivity;
import com.pelvetor.recorder.cloud.dropbox.DropboxSyncService;
import com.pelvetor.recorder.cloud.evernote.EvernoteSyncService;
import com.pelvetor.recorder.cloud.gdrive.DriveSyncService;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.upload.SyncDataDropbox;
import com.pelvetor.recorder.model.upload.SyncDataGDrive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import stubserver.DriveServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Uploads to Evernote, Dropbox and Google Drive, each signed in the way the app does it. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final App mApp = App.get();
    /**
     * Started per test on port 0, which lets the system choose a free port.
     */
    private DriveServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = DriveServer.start(0);
        String url = mServer.baseUrl() + "/";
        // The connectivity, Evernote and Dropbox probes and the Drive root all point at this one
        // server, so every check and Drive call in the test goes to it.
        Rig.global().edit().putString("connectivity_probe_url", url).putString("evernote_probe_url", url)
                .putString("dropbox_probe_url", url).putString("gdrive_root_url", url).commit();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Clicks the settings entry, which opens PermissionsActivity. */
    private ActivityController<PermissionsActivity> signIn(ActivityController<SettingsActivity> settings, Preference account) {
        account.performClick(Rig.dataSync(settings).getPreferenceScreen());
        // Unlike the Google account row, this row starts PermissionsActivity without asking for a
        // result, so getNextStartedActivity is the right lookup.
        Intent i = shadowOf(settings.get()).getNextStartedActivity();
        return Robolectric.buildActivity(PermissionsActivity.class, i).setup();
    }

    /**
     * On a linked row, a click asks to log out. Confirming with the positive button and idling
     * must reset the summary to select_account.
     */
    private void logOut(ActivityController<SettingsActivity> settings, Preference account) {
        account.performClick(Rig.dataSync(settings).getPreferenceScreen());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.select_account), account.getSummary());
    }

    /**
     * Resolves a path under evernote-stub in the files directory, where the tests read notes,
     * notebooks and account data and where they edit account.json.
     */
    private File evernote(String name) {
        return new File(mApp.getFilesDir(), "evernote-stub/" + name);
    }

    /**
     * Parses the whole file as a single JSON object. An array at the top level fails here, which
     * is why notebooks.json is parsed separately.
     */
    private JsonObject json(File f) throws Exception {
        return new JsonParser().parse(Files.toString(f, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Runs EvernoteLoginActivity on the intent PermissionsActivity started, then hands RESULT_OK
     * back so the row shows select_account_connected.
     */
    private void evernoteLogin(ActivityController<SettingsActivity> settings, Preference account) {
        PermissionsActivity perms = signIn(settings, account).get();
        ShadowActivity.IntentForResult login = shadowOf(perms).getNextStartedActivityForResult();
        Robolectric.buildActivity(EvernoteLoginActivity.class, login.intent).setup();
        shadowOf(perms).receiveResult(login.intent, android.app.Activity.RESULT_OK, null);
        assertEquals(mApp.getString(R.string.select_account_connected), account.getSummary());
    }

    @Test
    public void evernoteNotesWithTranscriptAudioAndTags() throws Exception {
        // The Evernote session singleton is built with fixed key and secret before the screen
        // opens, and the login and sync in this test run with it.
        new EvernoteSession.Builder(mApp).build("key", "secret").asSingleton();
        // The sync must file notes into a notebook with this name. The name is checked against
        // notebooks.json below.
        Rig.global().edit().putString("evernote_notebook", "Calls").commit();
        ActivityController<SettingsActivity> settings = Rig.openDataSync();
        Preference account = Rig.dataSync(settings).findPreference("evernote_account");
        evernoteLogin(settings, account);

        Record memo = Rig.record(Record.Source.Note, "memo", null, "hello world");
        Rig.sync(EvernoteSyncService.class, "evernote_sync_frequency");

        // The note GUID saved in the record's sync data names the note's json, its enml and the
        // folder holding its attachment.
        String guid = Rig.reload(memo).getSyncData().getEvernote().NoteGuid;
        JsonObject note = json(evernote("notes/" + guid + ".json"));
        JsonObject notebook = new JsonParser().parse(Files.toString(evernote("notebooks.json"), StandardCharsets.UTF_8))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Calls", notebook.get("name").getAsString());
        assertEquals(notebook.get("guid"), note.get("notebookGuid"));
        assertEquals(mApp.getString(R.string.note), note.getAsJsonArray("tagNames").get(0).getAsString());
        String enml = Files.toString(evernote("notes/" + guid + ".enml"), StandardCharsets.UTF_8);
        // Matching "ello world" accepts either case for the transcript's first letter. The
        // en-media tag shows the audio is attached as audio/mpeg.
        assertTrue(enml.contains("ello world") && enml.contains("<en-media type=\"audio/mpeg\""));
        File[] audio = evernote("notes/" + guid).listFiles();
        assertEquals(Audio.decodedMd5(memo.getFile()), Audio.decodedMd5(audio[0]));

        logOut(settings, account);
    }

    @Test
    public void evernoteQuotaAndRevokedLoginNotify() throws Exception {
        new EvernoteSession.Builder(mApp).build("key", "secret").asSingleton();
        ActivityController<SettingsActivity> settings = Rig.openDataSync();
        evernoteLogin(settings, Rig.dataSync(settings).findPreference("evernote_account"));
        Record memo = Rig.record(Record.Source.Note, "memo", null, null);

        // The account's monthly allowance is smaller than the recording.
        JsonObject account = json(evernote("account.json"));
        account.addProperty("uploadLimit", 1000);
        // The next sync reads the account from the file, so the edited limit of 1000 has to be
        // written back before it runs.
        Files.write(account.toString(), evernote("account.json"), StandardCharsets.UTF_8);
        Rig.sync(EvernoteSyncService.class, "evernote_sync_frequency");
        assertEquals(mApp.getString(R.string.evernote_quota), Rig.notificationText(11));

        // The service no longer accepts the token: log in again.
        account.add("tokens", new JsonArray());
        // An empty token list makes the stored login invalid. Raising the limit to 1 << 30, which
        // is 1073741824, keeps the quota from being the cause this time.
        account.addProperty("uploadLimit", 1 << 30);
        Files.write(account.toString(), evernote("account.json"), StandardCharsets.UTF_8);
        // This second run comes from the schedule through Rig.runDue, not from a direct Rig.sync.
        Rig.runDue(EvernoteSyncService.class, 3600);
        assertEquals(mApp.getString(R.string.evernote_relogin), Rig.notificationText(11));
        Intent relogin = shadowOf(Rig.notification(11).contentIntent).getSavedIntent();
        assertEquals("CMD_EVERNOTE_AUTH", relogin.getAction());
        // The notification's tap intent leads back to CMD_EVERNOTE_AUTH. The memo still has no
        // Evernote sync data, because neither run uploaded it.
        assertNull(Rig.reload(memo).getSyncData().getEvernote());
    }

    @Test
    public void dropboxLoginUploadWithRevisionsAndLogout() throws Exception {
        ActivityController<SettingsActivity> settings = Rig.openDataSync();
        Preference account = Rig.dataSync(settings).findPreference("dropbox_account");
        ActivityController<PermissionsActivity> perms = signIn(settings, account);
        // The Dropbox AuthActivity runs on the intent PermissionsActivity started. The result is
        // picked up on PermissionsActivity's next resume, not through onActivityResult.
        Robolectric.buildActivity(AuthActivity.class, shadowOf(perms.get()).getNextStartedActivity()).setup();
        // Back from the sign-in, the second resume completes it.
        perms.pause().resume();
        assertTrue(perms.get().isFinishing());
        assertEquals(mApp.getString(R.string.select_account_connected), account.getSummary());

        Record memo = Rig.record(Record.Source.Note, "memo", null, "hello world");
        Rig.sync(DropboxSyncService.class, "dropbox_sync_frequency");

        SyncDataDropbox d = Rig.reload(memo).getSyncData().getDropbox();
        assertEquals("/Notes/memo.mp3", d.File);
        assertEquals("/Notes/memo.html", d.TranscriptFile);
        // The audio lands in /Notes as mp3 and the transcript as html, both named after the
        // record, and each gets its own revision.
        assertNotNull(d.Revision);
        assertNotNull(d.TranscriptRevision);
        // Both stored paths are read back relative to filesDir/dropbox.
        File root = new File(mApp.getFilesDir(), "dropbox");
        assertEquals(Audio.decodedMd5(memo.getFile()), Audio.decodedMd5(new File(root, d.File)));
        assertTrue(Files.toString(new File(root, d.TranscriptFile), StandardCharsets.UTF_8).contains("ello world"));

        logOut(settings, account);
    }

    @Test
    public void driveUploadsIntoSourceFoldersOnceTheTokenIsAccepted() throws Exception {
        // The Drive frequency gives Rig.runDue a scheduled run to advance to later.
        Rig.global().edit().putString("gdrive_sync_frequency", "3600").commit();
        mApp.initializeCredentials();
        new Preferences(mApp).setAccountID(Rig.USER);
        // tok-1 is never added to the server's valid tokens, so the first run is refused.
        Rig.addGoogleAccount("tok-1");
        Record memo = Rig.record(Record.Source.Note, "memo", null, "hello world");
        Record call = Rig.record(Record.Source.CallIncoming, "call", "+1 555 0100", null);

        // The server refuses the token: it is invalidated, and with none left the run ends asking
        // for consent, which issues the next one.
        Rig.sync(DriveSyncService.class, "gdrive_sync_frequency");
        assertNotNull(Rig.notificationText(15));
        // An empty server list shows the refused run created no folders or files.
        assertTrue(mServer.list().isEmpty());

        Rig.addGoogleAccount("tok-2");
        // The new token has to exist both on the device and in the server's accepted set for the
        // scheduled run to succeed.
        mServer.validTokens().add("tok-2");
        Rig.runDue(DriveSyncService.class, 3600);

        Map<String, DriveServer.Item> byName = new HashMap<>();
        for (DriveServer.Item i : mServer.list())
            byName.put(i.name, i);
        // There are six items: the PelvetorRecorder folder, Notes and Incoming calls under it,
        // memo.mp3, the memo transcript, and call.mp3. The call was recorded without transcript
        // text, so it has no transcript file.
        assertEquals(6, byName.size());
        String top = byName.get("PelvetorRecorder").id;
        assertEquals(top, byName.get("Notes").parents.get(0));
        assertEquals(top, byName.get("Incoming calls").parents.get(0));
        assertEquals(byName.get("Notes").id, byName.get("memo.mp3").parents.get(0));
        assertEquals(byName.get("Incoming calls").id, byName.get("call.mp3").parents.get(0));
        // The transcript is stored as a Google Docs document named after the record without an
        // extension.
        assertEquals("application/vnd.google-apps.document", byName.get("memo").mimeType);
        assertTrue(Files.toString(mServer.content(byName.get("memo").id), StandardCharsets.UTF_8).contains("ello world"));

        SyncDataGDrive g = Rig.reload(memo).getSyncData().getGDrive();
        // The record's Drive sync data stores server item ids, not names or paths.
        assertEquals(byName.get("memo.mp3").id, g.File);
        assertEquals(byName.get("memo").id, g.TranscriptFile);
        assertEquals(Audio.decodedMd5(memo.getFile()), Audio.decodedMd5(mServer.content(g.File)));
        assertEquals(byName.get("call.mp3").id, Rig.reload(call).getSyncData().getGDrive().File);
    }
}
