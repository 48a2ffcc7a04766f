package com.pelvetor.recorder.transcribe;

import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.common.io.Files;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.fragments.PlayerFragment;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.player.PlayerService;
import com.pelvetor.recorder.transcribe.model.GetJobRequest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubserver.TranscribeServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test plumbing for the transcription jobs: the local server, speech records and the runs the GCM
 * stand-in starts.
 */
public class Harness {

    /**
     * Starts the local server and points the app's transcription hosts and probe at it.
     */
    public static TranscribeServer server() throws Exception {
        TranscribeServer server = TranscribeServer.start(0);
        App.get().getSharedPreferences("global", 0).edit()
                .putString("transcribe_servers", server.baseUrl())
                .putString("connectivity_probe_url", server.baseUrl()).commit();
        return server;
    }

    /**
     * An MP3 of espeak-ng speech padded with silence to the given length; with again > 0 the
     * speech is said once more at that second.
     */
    public static File speech(File mp3, int seconds, int again) throws Exception {
        File wav = new File(mp3.getPath() + ".wav");
        run("espeak-ng", "-w", wav.getPath(), "The quick brown fox jumps over the lazy dog. My friend reads a good book.");
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y", "-i", wav.getPath()));
        if (again > 0)
            cmd.addAll(Arrays.asList("-i", wav.getPath(), "-filter_complex",
                    "[0]apad=whole_dur=" + again + "[a];[a][1]concat=n=2:v=0:a=1,apad=whole_dur=" + seconds));
        else
            cmd.addAll(Arrays.asList("-af", "apad=whole_dur=" + seconds));
        cmd.addAll(Arrays.asList("-ar", "16000", "-ac", "1", "-b:a", "32k", mp3.getPath()));
        run(cmd.toArray(new String[0]));
        return mp3;
    }

    private static void run(String... cmd) throws Exception {
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /**
     * A record of the audio, moved into the folder of its source with its tag written, as the
     * recording services leave it.
     */
    public static Record record(Record.Source source, File audio, long lengthMs) {
        File dir = App.get().getRecords().getPath(source);
        dir.mkdirs();
        File file = new File(dir, audio.getName());
        try {
            Files.move(audio, file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Record rec = new Record(file);
        rec.setSource(source);
        rec.setDate(new Date());
        rec.setLength(lengthMs);
        rec.setTitle(file.getName());
        assertTrue(RecordsFileIO.toFile(rec));
        return rec;
    }

    /**
     * Opens the record in the player, as a pick in the list does, once the list is scanned.
     */
    public static PlayerFragment openPlayer(MainActivity main, Record rec) {
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(App.get()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(App.get()).setComponentNameAndServiceForBindService(new ComponentName(App.get(), PlayerService.class), service.onBind(null));
        App.get().getRecords().rescan(false);
        shadowOf(getMainLooper()).idle();
        main.onRecordingPicked(App.get().getRecords().getByFile(rec.getFile()), null);
        shadowOf(getMainLooper()).idle();
        return (PlayerFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Closes the activity, and the player it started.
     */
    public static void close(ActivityController<?> activity) {
        activity.pause().stop().destroy();
        Robolectric.buildService(PlayerService.class).create().destroy();
    }

    /**
     * Lets a second pass on the clock, so due callbacks run and view animations end.
     */
    public static void settle() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Advances the clock by up to the given seconds until the GCM stand-in starts a due task of
     * TranscribeService; null if none fell due.
     */
    public static Intent dueTask(int seconds) {
        ShadowApplication app = shadowOf(App.get());
        for (int s = 0; s < seconds; s++) {
            // Moves the clock, then runs what fell due, without replaying every animation frame.
            settle();
            for (Intent i; (i = app.getNextStartedService()) != null; )
                if (GcmTaskService.SERVICE_ACTION_EXECUTE_TASK.equals(i.getAction())) {
                    assertEquals(TranscribeService.class.getName(), i.getComponent().getClassName());
                    return i;
                }
        }
        return null;
    }

    /**
     * Runs the next due task on the service, as the system would start it, and waits for the
     * worker thread to end.
     */
    public static void runTask() throws Exception {
        Intent intent = dueTask(1000);
        assertNotNull("no task became due", intent);
        Robolectric.buildService(TranscribeService.class, intent).create().startCommand(0, 1);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("TranscribeService".equals(t.getName()))
                t.join();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Waits until the server has finished the job.
     */
    public static void awaitServer(BaseJob job) throws Exception {
        assertNotNull(job.getDaemonUrl());
        GetJobRequest req = new GetJobRequest(job.getResponse().getUid());
        for (int i = 0; API.getJob(job.getDaemonUrl(), req).getStatus().isRunning(); i++) {
            assertTrue("the server did not finish the job", i < 600);
            Thread.sleep(100);
        }
    }
}
