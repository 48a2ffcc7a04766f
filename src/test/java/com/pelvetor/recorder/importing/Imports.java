/*
 * Test helpers that make real audio files, register their durations or failures with Robolectric's
 * MediaPlayer shadow, and control LongTaskService's task thread. start queues a latch-blocked task
 * ahead of the service's own work, drain waits for everything queued on that executor to finish,
 * and await polls a condition while idling the main looper. Both waits give up after 60 seconds.
 */
package com.pelvetor.recorder.importing;

import android.content.Intent;
import android.os.Environment;

import com.pelvetor.recorder.Audio;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio files for the import tests, registered with the host's MediaPlayer, and waits.
 */
class Imports {
    /** An audio file of the extension's format (AMR-NB frames written directly: no encoder here). */
    static File audio(File dir, String name) throws Exception {
        // The folder is created when missing, so callers may pass nested paths that do not exist
        // yet.
        File file = new File(dir, name);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        if (name.endsWith(".amr")) {
            // A fixed seed makes the AMR payload identical on every run, so checksums of its
            // decoded audio are repeatable.
            Random random = new Random(7);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write("#!AMR\n".getBytes("US-ASCII"));
                byte[] frame = new byte[32];
                // 150 frames of 20 ms each give 3 seconds of audio after the "#!AMR" header.
                for (int i = 0; i < 150; ++i) { // 12.2 kbit/s frames of 20 ms
                    random.nextBytes(frame);
                    frame[0] = 0x3C;
                    out.write(frame);
                }
            }
        } else {
            // Audio.tone produces the other formats, passing AAC codec arguments for .3gp and
            // .m4a.
            Audio.tone(file, 2, name.endsWith(".3gp") || name.endsWith(".m4a") ? new String[]{"-c:a", "aac"} : new String[0]);
        }
        // ffprobe prints the duration in seconds, for example "3.000000", which becomes 3000 ms;
        // the media info is registered with no preparation delay, so the shadow reports the real
        // length.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.getPath()).start();
        String seconds = new String(com.google.common.io.ByteStreams.toByteArray(p.getInputStream()), "UTF-8").trim();
        assertEquals(0, p.waitFor());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) (Double.parseDouble(seconds) * 1000), 0));
        return file;
    }

    /** A file the host's MediaPlayer cannot read. */
    static File broken(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not audio".getBytes("US-ASCII"));
        }
        // The shadow throws this IOException when a player prepares this path, simulating an
        // unreadable file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getPath()), new IOException("Prepare failed.: status=0x1"));
        return file;
    }

    /** Starts LongTaskService with the intent, its task thread held until the gate opens. */
    static ServiceController<LongTaskService> start(Intent intent, final CountDownLatch gate) {
        // create() runs without starting the command, so the blocking runnable below is queued
        // before any task that startCommand submits.
        ServiceController<LongTaskService> c = Robolectric.buildService(LongTaskService.class, intent).create();
        c.get().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Holds the executor until the test opens the gate; with a latch already at
                    // zero it returns at once.
                    gate.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Start id 1; later commands in the tests use 2 and 3.
        return c.startCommand(0, 1);
    }

    /** Waits until the service's task thread has run everything queued so far, then idles the main looper. */
    static void drain(LongTaskService service) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The marker runs only after everything queued before it, so when the latch falls the
        // import task has finished.
        service.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Idling then runs whatever the task posted to the main thread, such as notification
        // updates and stopSelf.
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition, idles the looper and sleeps 10 ms until it holds, failing once 60
        // seconds have passed.
        for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }
}
