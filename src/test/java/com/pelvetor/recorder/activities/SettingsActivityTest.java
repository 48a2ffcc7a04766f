/*
 * Robolectric tests that drive SettingsActivity the way a user does: SettingsSection.open clicks a
 * section's row, and screen() returns whatever fragment then fills the container. Each test
 * changes a preference or taps a view, then checks the effect through Preferences or through
 * shadows of notifications, alert dialogs, permission requests and started activities. Helpers
 * that act on a dialog idle the main looper, so posted follow-ups such as the next dialog or a
 * started activity exist before the next assertion.
 */
package com.pelvetor.recorder.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.TextView;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.fragments.Records;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.model.preferences.DirectoryPreference;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.views.DebugLogLabel;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * mPrefs reads the same stores the screens write, so a value set through a screen shows up
     * here without reopening anything.
     */
    private final App mApp = App.get();
    private final Preferences mPrefs = new Preferences(mApp);

    @Test
    public void everyScreenReadsAndWritesWhatPreferencesReads() {
        // Each key is also the assertion message, so a failure names the default that was not
        // loaded into "global".
        SharedPreferences global = mApp.getSharedPreferences("global", Context.MODE_PRIVATE);
        // one key from each of the five defaults files
        for (String key : Arrays.asList("call_recording_source", "import_notification_visibility", "gmail_folder_sms", "gdrive_upload_type", "location_display"))
            assertTrue(key, global.contains(key));

        // sections[i] is paired with cases[i], so both arrays must stay in the same order; each
        // case row holds the key, its expected default and a new value.
        int[] sections = {R.string.settings_recording, R.string.settings_playback, R.string.settings_import,
                R.string.settings_data_sync, R.string.settings_transcribe};
        String[][] cases = {
                {"call_min_length", "0", "30"},
                {"location_display", "map", "pano"},
                {"import_notification_visibility", "Public", "Secret"},
                {"sync_network", "any", "wifi"},
                {"transcript_mode_notes", "flow", "dia"}};
        for (int i = 0; i < cases.length; ++i) {
            String[] c = cases[i];
            // For i = 0 this opens the recording section, expects call_min_length to read "0", and
            // writes "30", which getMinCallLength later returns as 30.
            SettingsActivity a = SettingsSection.open(sections[i]).get();
            ListPreference p = (ListPreference) ((PreferenceFragment) screen(a)).findPreference(c[0]);
            assertEquals(c[0], c[1], p.getValue());
            p.setValue(c[2]);
            // The first back press pops the preference screen back to the section list;
            // executePendingTransactions applies that pop, so screen(a) already shows the
            // ListFragment.
            a.onBackPressed();
            a.getFragmentManager().executePendingTransactions();
            assertTrue(screen(a) instanceof ListFragment);
            // A second back press from the section list finishes the activity.
            a.onBackPressed();
            assertTrue(a.isFinishing());
        }
        // These read back the values written in the loop, so each screen must store to the same
        // key and format that Preferences parses; for example "wifi" under sync_network makes
        // getWiFiOnly true.
        assertEquals(30, mPrefs.getMinCallLength());
        assertEquals(Preferences.LocationDisplay.pano, mPrefs.getLocationDisplay());
        assertEquals(Preferences.NotificationVisibility.Secret, mPrefs.getImportNotificationVisibility());
        assertTrue(mPrefs.getWiFiOnly());
        assertEquals(Transcription.TranscriptDisplayMode.dia, mPrefs.getTranscriptDefaultDisplayMode(Record.Source.Note));
    }

    @Test
    public void recordingScreenActsOnItsChanges() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ActivityController<SettingsActivity> c = SettingsSection.open(R.string.settings_recording);
        SettingsActivity a = c.get();
        PreferenceFragment f = (PreferenceFragment) screen(a);

        // the records directory: the list now comes from the new root
        Fixtures.record(Record.Source.Note, null, 1, ".mp3");
        // The fixture note is found under the current root; after the root moves to the empty
        // files/records directory, a rescan finds nothing.
        assertEquals(1, mApp.getRecords().rescan(false).size());
        // Runs the work the rescan posted to the main looper before the directory changes.
        shadowOf(getMainLooper()).idle();
        File root = new File(mApp.getFilesDir(), "records");
        ((DirectoryPreference) f.findPreference("rec_directory")).fileSelected(root);
        assertEquals(root, mApp.getRecords().getRootPath());
        assertEquals(0, mApp.getRecords().rescan(false).size());

        // the quick-record panel follows its switch
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        ((TwoStatePreference) f.findPreference("notes_show_notification")).setChecked(true);
        // Notification id 2 is the quick-record panel: checking the switch posts it and unchecking
        // it cancels it.
        assertNotNull(shadowOf(nm).getNotification(2));
        ((TwoStatePreference) f.findPreference("notes_show_notification")).setChecked(false);
        assertNull(shadowOf(nm).getNotification(2));

        // a profile this device cannot record is warned about
        ((ListPreference) f.findPreference("call_recording_profile")).setValue("aac_96000_128000");
        // Choosing this profile makes the screen show an alert whose message is the
        // unsupported-sample-rate text.
        assertEquals(a.getString(R.string.sms_aborted_unsupported_sample_rate), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // a guarded setting asks for its permission and stays on once it is granted
        ((TwoStatePreference) f.findPreference("record_calendar_integration")).setChecked(true);
        // Turning the switch on asks only for READ_CALENDAR; the test then grants it and delivers
        // the result by hand.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_CALENDAR), Arrays.asList(asked));
        shadowOf(mApp).grantPermissions(asked);
        a.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the switch stays on, as read back through Preferences.
        assertTrue(mPrefs.getCalendarTitles());

        // the panel goes with its switch when a permission is denied behind the system's dialog
        ((TwoStatePreference) f.findPreference("notes_show_notification")).setChecked(true);
        // Pausing and then resuming mimics the system permission dialog covering the activity; a
        // RECORD_AUDIO denial delivered while paused must still remove the panel notification.
        c.pause();
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        c.resume();
        assertNull(shadowOf(nm).getNotification(2));
    }

    @Test
    public void aboutShowsVersionLicencesAndOpensDiagnosticsOnTheSixthTap() {
        SettingsActivity a = SettingsSection.open(R.string.settings_about).get();
        // Every later lookup runs on this view of the About fragment.
        View v = screen(a).getView();
        assertEquals("Version 1.3.1 (2017-06-14)", ((TextView) v.findViewById(R.id.txtVersion)).getText().toString());

        v.findViewById(R.id.txtLegal).performClick();
        AlertDialog licences = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.licenses), shadowOf(licences).getTitle().toString());
        // Records.find locates the WebView inside the licence dialog, and the data from its last
        // loadDataWithBaseURL call is the licence HTML.
        String html = shadowOf((android.webkit.WebView) Records.find(licences.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>gson</h1>"));

        // Five taps start no activity; only the sixth opens DiagnosticsActivity.
        for (int i = 0; i < 5; ++i)
            v.findViewById(R.id.txtDiagnostics).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        v.findViewById(R.id.txtDiagnostics).performClick();
        assertEquals(DiagnosticsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void debugLogLevelIsStoredAndAppliedAndTheLogIsSentOrCleared() throws Exception {
        SettingsActivity a = SettingsSection.open(R.string.settings_about).get();
        // The debug log label is looked up by type in the About view.
        DebugLogLabel label = (DebugLogLabel) Records.find(screen(a).getView(), DebugLogLabel.class);
        File log = new File(mApp.getFilesDir(), "log.trace");

        label.performClick();
        // The item at index 4 in the level dialog stores log level 3, after which Logger.d writes
        // to files/log.trace.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals(3, mPrefs.getLogLevel());
        Logger.d("probe");
        assertTrue(FileUtils.readFileToString(log, "UTF-8").contains("probe"));

        label.performClick();
        // The first positive click confirms on the label's dialog and the second confirms on the
        // dialog that follows; the started intent then carries the send intent under EXTRA_INTENT.
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("probe"));
        // Sending the log leaves the file in place.
        assertTrue(log.exists());

        label.performClick();
        // The neutral button deletes the log file, and the label's text changes to say no log is
        // found.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(log.exists());
        assertEquals("Debug log: Debug. No log found", label.getText().toString());
    }

    /**
     * Clicks a button of the latest alert dialog, then idles the main looper so whatever the click
     * posts runs first.
     */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * This is either the section list (a ListFragment) or the preference screen of the open
     * section.
     */
    private static Fragment screen(SettingsActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
