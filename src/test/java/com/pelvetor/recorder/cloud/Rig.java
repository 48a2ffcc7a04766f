package com.pelvetor.recorder.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.Audio;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.SettingsActivity;
import com.pelvetor.recorder.activities.SettingsSection;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.model.io.RecordsFileIO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the cloud tests: a Google account on the device, records on disk, the data sync
 * settings, and a sync run as the GCM stand-in starts it when its task is due.
 */
class Rig {
    static final String USER = "ada@example.org";

    static SharedPreferences global() {
        return App.get().getSharedPreferences("global", Context.MODE_PRIVATE);
    }

    /** Adds the Google account to the device, with a token for the app's current scope unless null. */
    static void addGoogleAccount(String token) {
        Account a = new Account(USER, "com.google");
        AccountManager am = AccountManager.get(App.get());
        shadowOf(am).addAccount(a);
        if (token != null)
            am.setAuthToken(a, App.get().getCredentials().getScope(), token);
    }

    /** The token AccountManager holds for the account and the app's current scope. */
    static String token() {
        return AccountManager.get(App.get()).peekAuthToken(new Account(USER, "com.google"), App.get().getCredentials().getScope());
    }

    /**
     * Answers the activity's pending request with what the started activity returns, once the
     * button with the given id (0: none) is clicked on it.
     */
    static void answer(Activity requester, Class<? extends Activity> cls, int button) {
        ShadowActivity.IntentForResult req = shadowOf(requester).getNextStartedActivityForResult();
        assertEquals(cls.getName(), req.intent.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(cls, req.intent).setup().get();
        if (button != 0)
            started.findViewById(button).performClick();
        shadowOf(requester).receiveResult(req.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** A one-second MP3 record of the source, saved with its metadata. */
    static Record record(Record.Source source, String title, String phone, String transcript) throws Exception {
        File dir = App.get().getRecords().getPath(source);
        dir.mkdirs();
        Record r = new Record(Audio.tone(new File(dir, title + ".mp3"), 1));
        r.setSource(source);
        r.setDate(new Date(1500000000000L));
        r.setTitle(title);
        r.setLength(1000);
        if (phone != null) {
            Record.Person p = new Record.Person();
            p.Phone = phone;
            r.setInterlocutor(p);
        }
        if (transcript != null) {
            Transcription t = new Transcription();
            t.entries = new Transcription.Entry[]{new Transcription.Entry(0, 1000, new String[]{transcript})};
            r.setTranscription(t);
        }
        RecordsFileIO.toFile(r);
        App.get().getRecords().invalidate();
        return r;
    }

    static Record reload(Record r) {
        return RecordsFileIO.fromFile(r.getFile(), false);
    }

    /** Sets the service's interval, lets the GCM stand-in schedule it and waits for the run. */
    static void sync(Class<? extends Service> svc, String frequencyKey) throws Exception {
        global().edit().putString(frequencyKey, "3600").commit();
        svc.getMethod("reschedule", Context.class).invoke(null, App.get());
        runDue(svc, 3600);
    }

    /** Lets the due task start its service, then waits for the task thread. */
    static void runDue(Class<? extends Service> svc, int seconds) throws InterruptedException {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Intent i = shadowOf(App.get()).getNextStartedService();
        assertEquals(svc.getName(), i.getComponent().getClassName());
        Robolectric.buildService(svc, i).create().startCommand(0, 1);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals(svc.getSimpleName()))
                t.join();
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work posts back to it). */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    static String notificationText(int id) {
        Notification n = notification(id);
        return n == null ? null : shadowOf(n).getContentText().toString();
    }

    /** The settings screen opened on its data sync section. */
    static ActivityController<SettingsActivity> openDataSync() {
        return SettingsSection.open(R.string.settings_data_sync);
    }

    static PreferenceFragment dataSync(ActivityController<SettingsActivity> c) {
        return (PreferenceFragment) c.get().getFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
