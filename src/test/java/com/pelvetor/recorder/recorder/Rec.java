package com.pelvetor.recorder.recorder;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.Audio;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import android.media.AudioRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording test helpers: a microphone fed to AudioRecord, the running-service list that
 * OS.IsRunning reads, and main-looper steps.
 */
final class Rec {
    static final AtomicInteger sReads = new AtomicInteger();

    /**
     * Feeds each AudioRecord one silent read, then a sine (440 Hz at 16 kHz) of the given amplitude
     * (0 = silence), in real time, and counts the reads. Robolectric's muxer writes the raw samples: the leading
     * zeros make such an .m4a one atom running to its end, which the MP4 taggers pass over.
     */
    static void mic(final int amplitude) {
        final Map<AudioRecord, long[]> clocks = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
                long[] t = clocks.computeIfAbsent(r, k -> new long[]{-1});
                for (int i = off; i + 1 < off + size; i += 2) {
                    short s = (short) (t[0] < 0 ? 0 : amplitude * Math.sin(2 * Math.PI * 440 * t[0]++ / 16000));
                    buf[i] = (byte) s;
                    buf[i + 1] = (byte) (s >> 8);
                }
                t[0] = Math.max(t[0], 0);
                sReads.incrementAndGet();
                Audio.realTime(size, r.getSampleRate());
                return size;
            }
        });
    }

    /** Waits until the recorder thread has read n more chunks. */
    static void awaitReads(int n) throws InterruptedException {
        int target = sReads.get() + n;
        for (int i = 0; i < 2000 && sReads.get() < target; i++)
            Thread.sleep(5);
        assertTrue("recorder reads", sReads.get() >= target);
    }

    /** Marks the services as started for OS.IsRunning. */
    static void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> c : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(App.get(), c);
            info.started = true;
            list.add(info);
        }
        shadowOf((ActivityManager) App.get().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /** Creates the service, makes it bindable and running, and delivers the intent. */
    static <T extends Service> ServiceController<T> start(Class<T> c, Intent intent) {
        ServiceController<T> sc = Robolectric.buildService(c, intent).create();
        shadowOf(App.get()).setComponentNameAndServiceForBindService(new ComponentName(App.get(), c), sc.get().onBind(intent));
        running(c);
        sc.startCommand(0, 1);
        idle(0);
        return sc;
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Notification notification(int id) {
        return shadowOf((NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Sets a "global" preference (Boolean or String). */
    static void pref(String key, Object value) {
        SharedPreferences.Editor e = App.get().getSharedPreferences("global", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean)
            e.putBoolean(key, (Boolean) value);
        else
            e.putString(key, (String) value);
        e.commit();
    }

    static Location location(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    static Intent command(Class<?> c, String cmd) {
        return new Intent(App.get(), c).putExtra("command", cmd);
    }
}
