/*
 * Runs the voiceprint feature end to end under Robolectric. A shadowed microphone plays a
 * synthetic tone, and a click on the settings row opens VoiceprintActivity, whose button records
 * the voiceprint. The test then waits for the voiceprint job to finish and checks the stored
 * print, its file, the row summary and a notification. A later note recording is sent through the
 * stub transcription server, which must mark the enrolled speaker. Last, deleting the print from
 * the same row clears it at once.
 */
package com.pelvetor.recorder.transcribe;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.Audio;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.SettingsActivity;
import com.pelvetor.recorder.activities.SettingsSection;
import com.pelvetor.recorder.activities.VoiceprintActivity;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.model.io.RecordsFileIO;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.TranscribeServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceprintTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * The audio source provider is static in ShadowAudioRecord, so it is cleared after each test
     * to keep the tone generator out of later tests.
     */
    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * Clicks the preference in its screen, as a tap in the list does.
     */
    private static void click(PreferenceFragment fragment, Preference pref) {
        // PreferenceScreen.onItemClick works by list position, so the root adapter is searched for
        // the preference. If the preference is absent, nothing is clicked and the later assertions
        // fail instead.
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if (screen.getRootAdapter().getItem(i) == pref)
                screen.onItemClick(null, null, i, i);
    }

    @Test
    public void voiceprintIsRecordedStoredSentWithLaterJobsAndDeletedAtOnce() throws Exception {
        App app = App.get();
        TranscribeServer server = Harness.server();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the microphone hears a 440 Hz tone; the latch opens after one second of it
        final CountDownLatch heard = new CountDownLatch(1);
        // This is a one-element array so the lambda can keep the running sample count between
        // reads, which lets the sine wave carry on across buffers.
        final long[] samples = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each step writes one 16-bit little-endian sample, low byte first. A trailing odd
                // byte is left alone: with size 7, bytes 0 to 5 hold three samples.
                for (int i = 0; i + 1 < size; i += 2, samples[0]++) {
                    // The amplitude is 8000 of the 32767 that a short allows. At a 16000 Hz rate,
                    // one 440 Hz cycle spans about 36.4 samples.
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples[0] / record.getSampleRate()));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                // The latch opens once more samples than the sample rate have been produced, that
                // is, just past one second of tone.
                if (samples[0] > record.getSampleRate())
                    heard.countDown();
                Audio.realTime(size, record.getSampleRate());
                // Only the even byte count that was filled is reported: a size of 7 returns 6.
                return size & ~1;
            }
        });

        ActivityController<SettingsActivity> screen = SettingsSection.open(R.string.settings_transcribe);
        SettingsActivity settings = screen.get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        Preference pref = fragment.findPreference("voiceprint");
        // Before recording, the row shows the not-installed summary.
        assertEquals(app.getString(R.string.summary_vp_notinstalled), pref.getSummary());
        click(fragment, pref);
        // The click only starts an intent, so the activity is built from that intent by hand on
        // the next line.
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(VoiceprintActivity.class.getName(), open.getComponent().getClassName());

        VoiceprintActivity activity = Robolectric.buildActivity(VoiceprintActivity.class, open).setup().get();
        activity.findViewById(R.id.fab).performClick();
        // The wait is up to 30 s of wall time for the generated tone to pass one second.
        assertTrue(heard.await(30, TimeUnit.SECONDS));
        for (int s = 0; s < 11; s++)
            Harness.settle();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        // The job flag is polled every 100 ms, and the main looper is idled each time so the job's
        // posted callbacks run. After 600 tries, about 60 s, the test fails.
        for (int i = 0; VoicePrintJobTask.isRunning; i++) {
            assertTrue("the voiceprint job did not end", i < 600);
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        String voiceprint = app.getTranscribe().getVoicePrint();
        // The stored print must be exactly 40 lowercase hex characters.
        assertTrue(voiceprint, voiceprint.matches("[0-9a-f]{40}"));
        assertTrue(new File(app.getFilesDir(), "voiceprint.vp").exists());
        assertEquals(app.getString(R.string.summary_vp_installed), pref.getSummary());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17));

        // a later job sends it, and the server marks the speaker as the owner
        Record rec = Harness.record(Record.Source.Note, Harness.speech(mTmp.newFile("note.mp3"), 12, 0), 12000);
        app.getRecords().onNewRecording(rec);
        // The task runs once to send the job and again after the server has answered, and only
        // then is the transcription read back from the record's file.
        Harness.runTask();
        Harness.awaitServer(app.getTranscribe().getJob(rec.getUUID()));
        Harness.runTask();
        Transcription t = RecordsFileIO.fromFile(rec.getFile(), false).getTranscription();
        // Both the matched speaker index and the first line's speaker must be 1, the enrolled
        // owner.
        assertEquals(Integer.valueOf(1), t.matchedSpeakerIdx);
        assertEquals(1, t.lines[0].speaker);
        // The server is stopped here, so the deletion checks below show that deleting needs no
        // server.
        server.stop();

        // With a print installed, the click leads to a dialog whose positive button deletes the
        // print.
        click(fragment, pref);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the main-thread work that the deletion posts before the print, the file and
        // the summary are checked.
        shadowOf(getMainLooper()).idle();
        assertNull(app.getTranscribe().getVoicePrint());
        assertFalse(new File(app.getFilesDir(), "voiceprint.vp").exists());
        assertEquals(app.getString(R.string.summary_vp_notinstalled), pref.getSummary());
        screen.pause().stop().destroy(); // closed, the row leaves the event bus
        assertFalse(EventBus.getDefault().isRegistered(pref));
    }
}
