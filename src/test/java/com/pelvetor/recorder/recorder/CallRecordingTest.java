/*
 * Drives call recording end to end under Robolectric. Each test broadcasts phone state changes
 * through the shadowed TelephonyManager, then delivers the service intent that the broadcast
 * queued and checks recording state, notifications and the stored record. phone must come before
 * startedCallService: the broadcast only queues the start intent, and the test itself creates and
 * starts the service through Rec.start. The last test checks GPS collection when call recording is
 * switched off.
 */
package com.pelvetor.recorder.recorder;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.google.common.io.Files;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.gpscollector.GPSCollectorService;
import com.pelvetor.recorder.gpscollector.GPSCollectorStorage;
import com.pelvetor.recorder.model.IgnoreStorage;
import com.pelvetor.recorder.model.Record;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    private final App app = App.get();
    private TelephonyManager tm;

    @Before
    public void setUp() {
        // Every AudioRecord read after the first gives a 440 Hz sine of amplitude 8000, so saved
        // calls contain audible samples.
        Rec.mic(8000);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CONTACTS);
        // Call recording is on for every test here, and the GPS test turns it off again.
        Rec.pref("call_recording_enabled", true);
        tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The phone enters the state and broadcasts it. */
    private void phone(int state, String extraState, String number) {
        // Sets the shadow call state first, then broadcasts it. It idles the main looper at zero
        // time so that posted work runs before the caller asserts.
        shadowOf(tm).setCallState(state, number);
        Intent i = new Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, extraState);
        if (number != null)
            i.putExtra(EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(i);
        Rec.idle(0);
    }

    /**
     * Takes the next queued start intent and checks that it targets CallRecordService with the
     * expected direction extra. Rec.start then creates, binds and starts the service.
     */
    private ServiceController<CallRecordService> startedCallService(String direction) {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CallRecordService.class.getName(), start.getComponent().getClassName());
        assertEquals(direction, start.getStringExtra(CallRecordService.sCALL_DIRECTION));
        return Rec.start(CallRecordService.class, start);
    }

    /**
     * Checks that CallRecordService was stopped through stopService from outside, unlike the
     * isStoppedBySelf checks.
     */
    private void assertStopped() {
        assertEquals(CallRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void incomingCallIsRecordedAndNamedByThePhone() throws Exception {
        Rec.pref("notes_show_notification", true);
        // Notification id 2 holds the shortcut mini panel while no call runs. The test expects it
        // gone during the call and back after the service is destroyed.
        VoiceRecordService.checkShortcutNotification(app);
        assertEquals(R.layout.minipanel, Rec.notification(2).contentView.getLayoutId());
        phone(CALL_STATE_RINGING, EXTRA_STATE_RINGING, "5551234");
        ServiceController<CallRecordService> sc = startedCallService("CallIncoming");
        CallRecordService svc = sc.get();
        assertFalse(svc.isRecording());

        phone(CALL_STATE_OFFHOOK, EXTRA_STATE_OFFHOOK, null);
        assertNull("started once per call", shadowOf(app).getNextStartedService());
        assertTrue(svc.isRecording());
        assertEquals(1, shadowOf(svc).getLastForegroundNotificationId());
        assertNull("no shortcut panel during a call", Rec.notification(2));
        // Three mic reads plus three seconds of looper time give the recording audio and a
        // non-zero length.
        Rec.awaitReads(3);
        Rec.idle(3000);
        // Called with no classes, Rec.running installs an empty running-service list, so nothing
        // reports as running while the call ends.
        Rec.running();
        // The length is taken before the idle broadcast and must equal the stored record's length.
        long length = svc.getTimeMS();
        phone(CALL_STATE_IDLE, EXTRA_STATE_IDLE, null);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertStopped();
        sc.destroy();
        assertEquals(R.layout.minipanel, Rec.notification(2).contentView.getLayoutId());

        Record rec = app.getRecords().getItems().get(0);
        assertEquals(Record.Source.CallIncoming, rec.getSource());
        assertEquals("5551234", rec.getInterlocutor().Phone);
        assertEquals("5551234", rec.getTitle());
        assertEquals(length, rec.getLength());
        File file = rec.getFile();
        assertEquals(app.getRecords().getPath(Record.Source.CallIncoming), file.getParentFile());
        // The name is the number in brackets, then a bracketed timestamp of one four-digit field
        // and five underscore-separated two-digit fields, then .m4a.
        assertTrue(file.getName(), file.getName().matches("\\[5551234]\\[\\d{4}(_\\d\\d){5}]\\.m4a"));
        // A size above 4096 bytes shows that samples reached the file.
        assertTrue(file.length() > 4096);
    }

    @Test
    public void shortIgnoredAndMissedCallsLeaveNoRecordAndNoService() throws Exception {
        // an outgoing call shorter than the minimum length
        Rec.pref("call_min_length", "5");
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559876"));
        Rec.idle(0);
        ServiceController<CallRecordService> sc = startedCallService("CallOutgoing");
        phone(CALL_STATE_OFFHOOK, EXTRA_STATE_OFFHOOK, null);
        assertEquals(Record.Source.CallOutgoing, sc.get().getSource());
        // Exactly one file exists in the outgoing folder once recording has started.
        File[] files = app.getRecords().getPath(Record.Source.CallOutgoing).listFiles();
        assertEquals(1, files.length);
        Rec.awaitReads(3);
        Rec.idle(2000);
        phone(CALL_STATE_IDLE, EXTRA_STATE_IDLE, null);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
        assertFalse(files[0].exists());

        // a number on the do-not-record list
        app.getIgnore().put("5550000", IgnoreStorage.Action.DontRecord, false);
        phone(CALL_STATE_RINGING, EXTRA_STATE_RINGING, "5550000");
        sc = startedCallService("CallIncoming");
        phone(CALL_STATE_OFFHOOK, EXTRA_STATE_OFFHOOK, null);
        assertFalse(sc.get().isRecording());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        phone(CALL_STATE_IDLE, EXTRA_STATE_IDLE, null);
        sc.destroy();

        // a missed call: the receiver stops the service
        phone(CALL_STATE_RINGING, EXTRA_STATE_RINGING, "5551111");
        sc = startedCallService("CallIncoming");
        phone(CALL_STATE_IDLE, EXTRA_STATE_IDLE, null);
        assertStopped();
        sc.destroy();
        assertTrue(app.getRecords().getItems().isEmpty());

        // a sticky restart has no call to record
        CallRecordService restarted = Robolectric.buildService(CallRecordService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void gpsIsCollectedDuringCallsRecordedByOtherApps() throws Exception {
        // Call recording is off and GPS tracks are on, so ringing starts no service. The import
        // directory points at the files directory, where gps.json is read later.
        Rec.pref("call_recording_enabled", false);
        Rec.pref("record_gps_tracks", true);
        Rec.pref("import_directory", app.getFilesDir().getPath());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Date start = new Date();

        phone(CALL_STATE_RINGING, EXTRA_STATE_RINGING, "5552222");
        assertNull(shadowOf(app).getNextStartedService());
        phone(CALL_STATE_OFFHOOK, EXTRA_STATE_OFFHOOK, null);
        // Off-hook starts only GPSCollectorService, and its intent has the sCAN_START extra set to
        // true.
        Intent gps = shadowOf(app).getNextStartedService();
        assertEquals(GPSCollectorService.class.getName(), gps.getComponent().getClassName());
        assertTrue(gps.getBooleanExtra(CallRecordService.sCAN_START, false));
        // The GPS service is built straight from the captured intent, not through Rec.start, and
        // then gets one simulated fix.
        ServiceController<GPSCollectorService> sc = Robolectric.buildService(GPSCollectorService.class, gps).create().startCommand(0, 1);
        shadowOf(lm).simulateLocation(Rec.location(52.5163, 13.3777));
        Rec.idle(0);
        phone(CALL_STATE_IDLE, EXTRA_STATE_IDLE, null);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();

        File stored = new File(app.getFilesDir(), "gps.json");
        // The first entry of the JSON array in gps.json carries the number and the call direction
        // as the enum name.
        JSONObject entry = new JSONArray(Files.toString(stored, StandardCharsets.UTF_8)).getJSONObject(0);
        assertEquals("5552222", entry.getString("number"));
        assertEquals(Record.Source.CallIncoming.name(), entry.getString("direction"));
        // A record spanning from before the call to now is filled from the stored track. fill
        // returns true, and the first fix matches the simulated latitude to within 1e-9.
        Record rec = new Record();
        rec.setDate(start);
        rec.setEndDate(new Date());
        assertTrue(new GPSCollectorStorage(stored).fill(rec));
        assertEquals(52.5163, rec.getLocation().get(0).Latitude, 1e-9);
    }
}
