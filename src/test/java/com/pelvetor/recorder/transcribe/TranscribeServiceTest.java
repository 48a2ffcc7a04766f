package com.pelvetor.recorder.transcribe;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.activities.SubscribeActivity;
import com.pelvetor.recorder.fragments.PlayerFragment;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.transcribe.model.JobStatusModel;
import com.pelvetor.recorder.transcribe.subscription.Subscription;
import com.pelvetor.recorder.views.TranscriptView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.TranscribeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TranscribeServiceTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * The last test replaces this with a restarted server, so tearDown stops whichever server is
     * current.
     */
    private TranscribeServer mServer;
    private App mApp;

    @Before
    public void setUp() throws Exception {
        mApp = App.get();
        mServer = Harness.server();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Announcing the record with onNewRecording queues it, unlike the record built directly in the
     * player test.
     */
    private Record newNote(String name, int seconds, int again) throws Exception {
        Record rec = Harness.record(Record.Source.Note, Harness.speech(mTmp.newFile(name), seconds, again), seconds * 1000L);
        mApp.getRecords().onNewRecording(rec);
        return rec;
    }

    /**
     * Runs the worker until the job of the record is done on the server and taken in.
     */
    private Transcription transcribe(Record rec) throws Exception {
        // The first run uploads the job, which must be Queued. The second run, after the server
        // has finished, fetches the result and removes the job from the queue. Reading the
        // transcript from the file checks what was saved, not just what is in memory.
        Harness.runTask();
        TranscribeState.Job job = mApp.getTranscribe().getJob(rec.getUUID());
        assertEquals(JobStatusModel.Queued, job.getStatus());
        Harness.awaitServer(job);
        Harness.runTask();
        assertFalse(mApp.getTranscribe().isEnqueued(rec));
        return RecordsFileIO.fromFile(rec.getFile(), false).getTranscription();
    }

    /**
     * Looks up a posted notification by its id through the shadow of the system
     * NotificationManager.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void newNoteIsTranscribedInTheBackgroundAndShownInThePlayer() throws Exception {
        Record rec = newNote("note.mp3", 12, 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PlayerFragment player = Harness.openPlayer(main.get(), rec);

        Transcription t = transcribe(rec);
        assertFalse(t.isPartial);
        int words = 0;
        for (Transcription.Entry e : t.entries) {
            // Each entry must lie within the 12-second clip, with 100 ms of slack at the end.
            assertTrue(e.start <= e.end && e.end <= 12100);
            // Only entries whose first variant is non-empty count as words, so pauses ("") and
            // sentence ends (null) are skipped.
            if (e.variants[0] != null && !e.variants[0].isEmpty())
                words++;
        }
        assertTrue(words > 3);
        assertTrue(mApp.getTranscribe().getJobs().isEmpty());
        assertEquals(mApp.getString(R.string.notify_transcribe_ready), shadowOf(notification(1)).getContentText());
        // the status event has the open player show the words
        StringBuilder shown = new StringBuilder();
        ViewGroup transcript = (ViewGroup) player.getView().findViewById(R.id.transcript);
        for (int i = 0; i < transcript.getChildCount(); i++)
            if (transcript.getChildAt(i) instanceof TranscriptView)
                shown.append(((TextView) transcript.getChildAt(i)).getText());
        // The text must contain a capitalised word followed by a space, and later any run of three
        // lowercase letters; (?s) lets the dot match across line breaks.
        assertTrue(shown.toString(), shown.toString().matches("(?s)[A-Z][a-z]+ .*[a-z]{3}.*"));
        Harness.close(main);
    }

    @Test
    public void playerRequestShowsTheJobWithItsWaitUntilCancelled() throws Exception {
        // Built without onNewRecording, so nothing is queued and the player offers the request
        // button.
        Record rec = Harness.record(Record.Source.Note, Harness.speech(mTmp.newFile("old.mp3"), 12, 0), 12000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View v = Harness.openPlayer(main.get(), rec).getView();
        View fab = v.findViewById(R.id.fab), panel = v.findViewById(R.id.transcribe_panel);
        TextView hint = (TextView) v.findViewById(R.id.no_transcribe_hint);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(mApp.getString(R.string.free_transcribe_help), hint.getText().toString());

        fab.performClick();
        // This run submits the job that the button queued, which gives the panel a Queued status
        // and a wait time to show.
        Harness.runTask();
        assertEquals(View.GONE, fab.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        String label = ((TextView) v.findViewById(R.id.transcribeState)).getText().toString();
        assertTrue(label, label.startsWith(mApp.getString(R.string.job_Queued) + "\n"));
        // The wait-time string is formatted with an empty argument, so only its fixed text is
        // looked for in the label.
        assertTrue(label, label.contains(mApp.getString(R.string.job_queue_wait_time, "")));

        v.findViewById(R.id.transcribeCancel).performClick();
        // Lets the cancel callbacks and the panel's hide animation finish before the visibilities
        // are checked.
        Harness.settle();
        assertFalse(mApp.getTranscribe().isEnqueued(rec));
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        // Clicking the free-transcribe hint queues the record again, just as the button does.
        hint.performClick();
        assertTrue(mApp.getTranscribe().isEnqueued(rec));
        Harness.close(main);
    }

    @Test
    public void unpaidUploadIsTrimmedToAMinuteAndASubscriberGetsTheRest() throws Exception {
        // speech at the start and again after the first minute
        Record rec = newNote("long.mp3", 70, 62);
        // Without a subscription the upload is trimmed. The last word ends by 60100 ms, so the
        // speech at 62 s is missing and the result is marked partial.
        Transcription t = transcribe(rec);
        assertTrue(t.isPartial);
        long end = 0;
        for (Transcription.Entry e : t.entries)
            end = Math.max(end, e.end);
        assertTrue("" + end, end > 0 && end <= 60100);

        // The server now accepts token-1, and a matching subscription is stored. Rescheduling then
        // queues exactly one record, and the full transcript reaches past 62000 ms.
        mServer.validTokens().add("token-1");
        new Subscription("token-1", "monthly", true).store(mApp);
        assertEquals(1, mApp.getTranscribe().scheduleForTranscribe(mApp.getRecords().getWithScan(rec.getUUID())));
        t = transcribe(rec);
        assertFalse(t.isPartial);
        assertTrue(t.entries[t.entries.length - 1].end > 62000);
    }

    @Test
    public void invalidSubscriptionIsResetAndItsNoticeOpensTheSubscribeScreen() throws Exception {
        // The server does not accept the "expired" token, so the run clears the stored
        // subscription and the job never receives a daemon URL.
        new Subscription("expired", "yearly", true).store(mApp);
        Record rec = newNote("note.mp3", 12, 0);
        Harness.runTask();
        assertNull(Subscription.getStored(mApp));
        assertNull(mApp.getTranscribe().getJob(rec.getUUID()).getDaemonUrl());

        // Notification 8 opens SubscribeActivity, and that screen shows the invalid-subscription
        // prompt.
        Intent intent = shadowOf(notification(8).contentIntent).getSavedIntent();
        assertEquals(SubscribeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SubscribeActivity> screen = Robolectric.buildActivity(SubscribeActivity.class, intent).setup();
        assertEquals(mApp.getString(R.string.invalid_subscription_prompt),
                ((TextView) screen.get().findViewById(R.id.tvMessage)).getText().toString());
        screen.pause().stop().destroy();
    }

    @Test
    public void aJobTheServerForgotIsSubmittedAgain() throws Exception {
        // sent trimmed without a subscription, then again whole with one
        Record rec = newNote("long.mp3", 70, 0);
        // Without a subscription the 70-second note is sent trimmed, so the job is partial and has
        // a server uid.
        Harness.runTask();
        TranscribeState.Job job = mApp.getTranscribe().getJob(rec.getUUID());
        assertTrue(job.isPartial());
        String uid = job.getResponse().getUid();
        mServer.stop();
        // Restarts the server on the same port: the greedy pattern removes everything up to the
        // last colon, so "…:40123" becomes 40123. The new server knows nothing of the old uid.
        mServer = TranscribeServer.start(Integer.parseInt(mServer.baseUrl().replaceAll(".*:", "")));
        mServer.validTokens().add("token-1");
        new Subscription("token-1", "monthly", true).store(mApp);

        // The next run finds the job missing on the server and submits it again. It counts one
        // retry, gets a new uid and, now that a subscription is valid, sends the whole recording.
        Harness.runTask();
        assertEquals(1, job.getRetries());
        assertEquals(JobStatusModel.Queued, job.getStatus());
        assertNotEquals(uid, job.getResponse().getUid());
        assertFalse(job.isPartial());
    }
}
