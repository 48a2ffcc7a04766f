/*
 * Checks which records end up in the transcription queue. It covers new recordings filtered by the
 * notes preference and by ignore-list rules for callers, a multi-selection sent from the records
 * list, and the player's offer for a record that already has a partial transcript. It also checks
 * that the diagnostics screen clears every job. Records are tone MP3s placed by Harness.record,
 * optionally with a one-word transcript. Timing relies on Harness.dueTask, which moves the clock
 * one second per step.
 */
package com.pelvetor.recorder.transcribe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.Audio;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.DiagnosticsActivity;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.activities.SubscribeActivity;
import com.pelvetor.recorder.fragments.RecordsListFragment;
import com.pelvetor.recorder.model.IgnoreStorage;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.model.io.RecordsFileIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TranscribeQueueTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private App mApp;
    /**
     * Numbers the temporary files r1.mp3, r2.mp3 and so on, so that the records within one test
     * never share a name.
     */
    private int mCount;

    @Before
    public void setUp() {
        mApp = App.get();
    }

    /**
     * With partial null the record has no transcript; otherwise it gets a one-word transcript
     * whose isPartial flag is set to the given value.
     */
    private Record record(Record.Source source, int seconds, Boolean partial) throws Exception {
        Record rec = Harness.record(source, Audio.tone(mTmp.newFile("r" + ++mCount + ".mp3"), seconds), seconds * 1000L);
        if (partial != null) {
            Transcription t = Transformer.decode(Collections.singletonList("0,500,W:1:hello"), null, null);
            t.isPartial = partial;
            rec.setTranscription(t);
            // Writes the transcript back into the record file, so a later rescan or player sees
            // it.
            RecordsFileIO.toFile(rec);
        }
        return rec;
    }

    /**
     * Builds a 12-second incoming call from the given number and announces it as a new recording,
     * which is where the queue rules apply.
     */
    private Record call(String phone) throws Exception {
        Record rec = record(Record.Source.CallIncoming, 12, null);
        Record.Person p = new Record.Person();
        p.Phone = phone;
        rec.setInterlocutor(p);
        mApp.getRecords().onNewRecording(rec);
        return rec;
    }

    /**
     * Presses the positive button of the newest dialog, then idles the main looper so that the
     * handlers posted by the click run before the asserts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void newRecordingsPassingTheRulesAreQueuedAndScheduled() throws Exception {
        Record note = record(Record.Source.Note, 12, null);
        mApp.getRecords().onNewRecording(note);
        assertTrue(mApp.getTranscribe().isEnqueued(note));
        // No task is due within 29 seconds of queueing, but one is due within the next 2, so the
        // schedule fires between 29 and 31 seconds.
        assertNull(Harness.dueTask(29));
        assertNotNull(Harness.dueTask(2));

        // With the notes preference off, a new note is no longer queued.
        mApp.getSharedPreferences("global", 0).edit().putBoolean("transcribe_notes", false).commit();
        Record off = record(Record.Source.Note, 12, null);
        mApp.getRecords().onNewRecording(off);
        assertFalse(mApp.getTranscribe().isEnqueued(off));

        // unknown callers and contacts are not transcribed until the ignore list allows it
        assertFalse(mApp.getTranscribe().isEnqueued(call("+15550100")));
        // Marking unknown callers as Default lets them be transcribed. The DontTranscribe rule
        // then blocks "+1 555 0199", so the number matches the rule despite the spaces.
        mApp.getIgnore().put(IgnoreStorage.sUNKNOWN_MARKER, IgnoreStorage.Action.Default, true);
        mApp.getIgnore().put("+15550199", IgnoreStorage.Action.DontTranscribe, true);
        assertTrue(mApp.getTranscribe().isEnqueued(call("+15550100")));
        assertFalse(mApp.getTranscribe().isEnqueued(call("+1 555 0199")));
    }

    @Test
    public void listSelectionQueuesWhatCanBeTranscribedAndDiagnosticsCancelsAll() throws Exception {
        Record fresh = record(Record.Source.Note, 12, null);
        // Three rows: the fresh note, a note with a complete transcript and a 5-second note; the
        // toast below counts only one sent request.
        record(Record.Source.Note, 12, false);
        record(Record.Source.Note, 5, null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        mApp.getRecords().rescan(false);
        shadowOf(getMainLooper()).idle();
        RecordsListFragment list = (RecordsListFragment) main.get().getFragmentManager().findFragmentById(R.id.fragment_container);
        AbsListView rows = (AbsListView) list.getView().findViewById(android.R.id.list);
        assertEquals(3, rows.getAdapter().getCount());
        for (int i = 0; i < 3; i++)
            list.onItemLongClick(rows, null, i, i);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_records_transcribe));
        confirm();
        // The toast reports one request, and the fresh note is the record that is in the queue.
        assertEquals(mApp.getString(R.string.popup_requests_sent, 1), ShadowToast.getTextOfLatestToast());
        assertTrue(mApp.getTranscribe().isEnqueued(fresh));

        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        TextView count = (TextView) diagnostics.findViewById(R.id.transcribe_jobs);
        // The diagnostics screen counts the single queued job, and clear_jobs empties both the
        // label count and the job list.
        assertEquals("Running jobs:1", count.getText().toString());
        diagnostics.findViewById(R.id.clear_jobs).performClick();
        assertEquals("Running jobs:0", count.getText().toString());
        assertTrue(mApp.getTranscribe().getJobs().isEmpty());
        main.pause().stop().destroy();
    }

    @Test
    public void notAllowedRequestLeadsToTheSubscribeScreen() throws Exception {
        // A 70-second note whose transcript is partial. The player hides the request button and
        // shows the half-transcribed hint instead.
        Record rec = record(Record.Source.Note, 70, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View v = Harness.openPlayer(main.get(), rec).getView();
        assertEquals(View.GONE, v.findViewById(R.id.fab).getVisibility());
        assertEquals(mApp.getString(R.string.free_transcribe_half_help),
                ((TextView) v.findViewById(R.id.no_transcribe_hint)).getText().toString());

        // After confirming, the subscribe link opens SubscribeActivity and leaves the record out
        // of the queue.
        v.findViewById(R.id.subscribe).performClick();
        confirm();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(mApp.getTranscribe().isEnqueued(rec));
        Harness.close(main);
    }
}
