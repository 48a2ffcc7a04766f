/*
 * Exercises voice notes end to end under Robolectric: starting one from the list button, the
 * permission result or the shortcut panel, controlling it from the recording fragment or by
 * command intents, and checking the saved file and record. Other tests cover calls interrupting a
 * note, the ringer being restored, Bluetooth SCO with fallback to the mic, GPS fixes, the fragment
 * timer and a failed start. Services are started through Rec.start. Rec.running() empties the
 * running-service list before a note is stopped, and tearDown runs the activity's lifecycle down.
 */
package com.pelvetor.recorder.recorder;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mpatric.mp3agic.Mp3File;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.fragments.RecordingFragment;
import com.pelvetor.recorder.fragments.RecordsListFragment;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.views.visualizer.VisualizerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {
    /**
     * These are the permissions a note needs. The first test shows that without them no service
     * starts.
     */
    private static final String[] REC = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final App app = App.get();
    private ActivityController<MainActivity> mActivity;

    @Before
    public void setUp() {
        // Each AudioRecord gets an amplitude 8000 sine unless a test replaces the source, as the
        // mp3 test does with silence.
        Rec.mic(8000);
    }

    @After
    public void tearDown() {
        // This is set only when a test built the activity. A test that destroys it itself clears
        // the field so it is not torn down twice.
        if (mActivity != null)
            mActivity.pause().stop().destroy();
    }

    private MainActivity activity() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup();
        return mActivity.get();
    }

    /**
     * Returns whatever fragment fills fragment_container. Tests compare its type to tell the
     * recording screen from the records list.
     */
    private Object shown() {
        return mActivity.get().getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View fragmentView() {
        assertTrue(shown() instanceof RecordingFragment);
        return ((RecordingFragment) shown()).getView();
    }

    /**
     * listFiles returns null when the notes folder does not exist, so that case becomes an empty
     * array and callers can always read length.
     */
    private File[] notes() {
        File[] files = app.getRecords().getPath(Record.Source.Note).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void noteFromTheListButtonControlledFromTheFragment() throws Exception {
        MainActivity a = activity();
        // Without permissions the click requests them with code 1 and starts nothing. The second
        // click, after granting, queues the start intent.
        a.findViewById(R.id.add).performClick();
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(REC);
        a.findViewById(R.id.add).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.hasExtra("RECORD_BTN_POS"));
        VoiceRecordService svc = Rec.start(VoiceRecordService.class, start).get();
        assertTrue(svc.isRecording());
        // A voice note's foreground notification uses id 2, the same id as the shortcut panel,
        // with R.layout.notification in place of the panel layout.
        assertEquals(2, shadowOf(svc).getLastForegroundNotificationId());
        assertEquals(R.layout.notification, Rec.notification(2).contentView.getLayoutId());

        // Five reads and then 2100 ms of looper time make the fragment's timer show 00:02.
        Rec.awaitReads(5);
        Rec.idle(2100);
        View f = fragmentView();
        assertEquals("00:02", ((TextView) f.findViewById(R.id.txt_time)).getText().toString());
        assertFalse("a waveform frame waits to be drawn", ((VisualizerView) f.findViewById(R.id.visualizer)).canSubmitFFT());
        // txt_tag stays hidden while the input is a non-silent sine. The mp3 test with silent
        // input waits for it to appear.
        assertEquals(View.GONE, f.findViewById(R.id.txt_tag).getVisibility());

        // Pausing swaps the button icon to play and freezes getTimeMS, so a further second of
        // looper time leaves the length unchanged.
        f.findViewById(R.id.btn_pause_resume).performClick();
        assertTrue(svc.isPaused());
        assertEquals(R.drawable.ic_play_white, shadowOf(((FloatingActionButton) f.findViewById(R.id.btn_pause_resume)).getDrawable()).getCreatedFromResId());
        long paused = svc.getTimeMS();
        Rec.idle(1000);
        assertEquals(paused, svc.getTimeMS());
        f.findViewById(R.id.btn_pause_resume).performClick();
        assertFalse(svc.isPaused());

        EditText title = f.findViewById(R.id.txt_filename);
        // Done on the keyboard sets the title used in the file name. The bookmark click shows a
        // toast with a tooltip view, and the saved record later has exactly one bookmark.
        title.setText("Standup");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        f.findViewById(R.id.btn_bookmark).performClick();
        assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.tooltipText));

        Rec.awaitReads(3);
        Rec.running();
        long length = svc.getTimeMS();
        // Stopping returns the screen to the records list after a second of looper time.
        f.findViewById(R.id.btn_stop).performClick();
        Rec.idle(1000);
        assertTrue(shown() instanceof RecordsListFragment);
        Record rec = app.getRecords().getItems().get(0);
        assertEquals("Standup", rec.getTitle());
        assertEquals(Record.Source.Note, rec.getSource());
        assertEquals(length, rec.getLength());
        assertEquals(1, rec.getBookmarks().size());
        // The name is the title in brackets followed by the bracketed timestamp.
        assertTrue(rec.getFile().getName().matches("\\[Standup]\\[\\d{4}(_\\d\\d){5}]\\.m4a"));
        assertTrue(rec.getFile().length() > 4096);
        // After a successful note, source 1 reports as supported. In the failed-start test it
        // stays null.
        assertEquals(Boolean.TRUE, app.getSourceState().isSourceSupported(1));
    }

    @Test
    public void mp3NoteFromThePermissionResultControlledFromTheNotification() throws Exception {
        // The mp3 profile at 16 kHz gets a silent mic. No title is set, so the file name is only
        // the timestamp.
        Rec.pref("voice_recording_profile", "mp3_16000_32000");
        Rec.mic(0);
        MainActivity a = activity();
        shadowOf(app).grantPermissions(REC);
        // Delivering a granted result for request code 1 starts the note without another click.
        a.onRequestPermissionsResult(1, REC, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ServiceController<VoiceRecordService> sc = Rec.start(VoiceRecordService.class, shadowOf(app).getNextStartedService());
        VoiceRecordService svc = sc.get();
        assertTrue(shown() instanceof RecordingFragment);

        View silence = fragmentView().findViewById(R.id.txt_tag);
        // Polls for up to ten seconds, sleeping 10 ms and idling the looper each round, because
        // silence is detected from the recorder thread's reads.
        for (int i = 0; i < 1000 && silence.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            Rec.idle(0);
        }
        assertTrue(svc.isSilent());
        assertEquals(View.VISIBLE, silence.getVisibility());

        // Commands reach the same instance with rising start ids. REC toggles pause, CANCEL pauses
        // and shows the notification's second child (index 1), and UNDO_DISCARD resumes.
        sc.withIntent(Rec.command(VoiceRecordService.class, "REC")).startCommand(0, 2);
        assertTrue(svc.isPaused());
        sc.withIntent(Rec.command(VoiceRecordService.class, "REC")).startCommand(0, 3);
        assertFalse(svc.isPaused());
        sc.withIntent(Rec.command(VoiceRecordService.class, "CANCEL")).startCommand(0, 4);
        assertTrue(svc.isPaused());
        assertEquals(1, ((ViewFlipper) Rec.notification(2).contentView.apply(app, new FrameLayout(app))).getDisplayedChild());
        sc.withIntent(Rec.command(VoiceRecordService.class, "UNDO_DISCARD")).startCommand(0, 5);
        assertFalse(svc.isPaused());
        Rec.idle(1500);
        Rec.running();
        long length = svc.getTimeMS();
        // STOP makes the service stop itself and, after idling, brings back the records list.
        sc.withIntent(Rec.command(VoiceRecordService.class, "STOP")).startCommand(0, 6);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        Rec.idle(1000);
        assertTrue(shown() instanceof RecordsListFragment);

        File file = notes()[0];
        assertTrue(file.getName().matches("\\d{4}(_\\d\\d){5}\\.mp3"));
        // mp3agic reads the sample rate back from the frames. RecordsFileIO.fromFile rebuilds the
        // record from the file alone, so source, length and title must survive in it.
        Mp3File mp3 = new Mp3File(file);
        assertEquals(16000, mp3.getSampleRate());
        assertTrue(mp3.getLengthInMilliseconds() > 0);
        Record rec = RecordsFileIO.fromFile(file, false);
        assertEquals(Record.Source.Note, rec.getSource());
        assertEquals(length, rec.getLength());
        assertEquals(svc.getTitle(), rec.getTitle());
    }

    @Test
    public void cancelDeletesTheNoteAndTheShortcutPanelComesBack() throws Exception {
        shadowOf(app).grantPermissions(REC);
        Rec.pref("notes_show_notification", true);
        MainActivity a = activity();
        assertEquals(R.layout.minipanel, Rec.notification(2).contentView.getLayoutId());

        // the panel's button, then a second plain start that must not touch the running note
        Rec.notification(2).contentView.apply(app, new FrameLayout(app)).findViewById(R.id.btnRecord).performClick();
        Intent panel = shadowOf(app).getNextStartedService();
        ServiceController<VoiceRecordService> sc = Rec.start(VoiceRecordService.class, panel);
        VoiceRecordService svc = sc.get();
        String title = svc.getTitle();
        // Delivering the same intent again leaves the running note as it was: same title, still
        // recording, not stopped.
        sc.withIntent(panel).startCommand(0, 2);
        assertTrue(svc.isRecording());
        assertEquals(title, svc.getTitle());
        assertFalse(shadowOf(svc).isStoppedBySelf());

        Rec.awaitReads(3);
        // Cancel in the fragment pauses first and opens a confirm dialog. Its positive button
        // deletes the note and brings the mini panel back.
        fragmentView().findViewById(R.id.btn_cancel).performClick();
        assertTrue(svc.isPaused());
        Rec.running();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Rec.idle(1000);
        assertTrue(shown() instanceof RecordsListFragment);
        assertEquals(0, notes().length);
        assertEquals(R.layout.minipanel, Rec.notification(2).contentView.getLayoutId());

        // cancelled from the notification
        sc = Rec.start(VoiceRecordService.class, new Intent(app, VoiceRecordService.class));
        Rec.awaitReads(3);
        sc.withIntent(Rec.command(VoiceRecordService.class, "CANCEL")).startCommand(0, 2);
        Rec.running();
        sc.withIntent(Rec.command(VoiceRecordService.class, "CONFIRM_DISCARD")).startCommand(0, 3);
        Rec.idle(1000);
        assertEquals(0, notes().length);
        assertTrue(app.getRecords().getItems().isEmpty());

        // With the preference off, checkShortcutNotification removes the panel.
        Rec.pref("notes_show_notification", false);
        VoiceRecordService.checkShortcutNotification(a);
        assertNull(Rec.notification(2));
    }

    @Test
    public void callInterruptsTheNoteAndTheSilencedRingerIsRestored() throws Exception {
        shadowOf(app).grantPermissions(REC);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ringer starts at normal so that the silent-mode part can check it is restored.
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        VoiceRecordService svc = Rec.start(VoiceRecordService.class, new Intent(app, VoiceRecordService.class)).get();
        // Ringing pauses the note and idle resumes it.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertTrue(svc.isPaused());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(svc.isPaused());
        Rec.awaitReads(3);
        Rec.idle(1000);
        // Answering a call stops the service. It keeps the note recorded so far and shows the
        // interrupt toast.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(svc.isRecording());
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertEquals(app.getString(R.string.call_recording_interrupt), ShadowToast.getTextOfLatestToast());
        assertEquals(1, notes().length);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);

        // With notes_silent_mode on, starting a note silences the ringer, so ringing no longer
        // pauses it. Stopping restores normal mode.
        Rec.pref("notes_silent_mode", true);
        svc = Rec.start(VoiceRecordService.class, new Intent(app, VoiceRecordService.class)).get();
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertFalse(svc.isPaused());
        Rec.awaitReads(3);
        svc.stopRecording(true);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
    }

    @Test
    public void bluetoothHeadsetWithFallbackToTheMic() throws Exception {
        shadowOf(app).grantPermissions(REC);
        // record_bluetooth is on but no adapter is enabled, so recording starts from the mic at
        // once and btn_bt is hidden.
        Rec.pref("record_bluetooth", true);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        activity();

        // no headset: recording starts at once from the mic and the button is hidden
        ServiceController<VoiceRecordService> sc = Rec.start(VoiceRecordService.class, new Intent(app, VoiceRecordService.class));
        assertTrue(sc.get().isRecording());
        assertEquals(View.GONE, fragmentView().findViewById(R.id.btn_bt).getVisibility());
        Rec.running();
        sc.get().stopRecording(false);
        Rec.idle(0);

        // With the adapter enabled and SCO available off-call, the start shows a toast and waits
        // in Connecting instead of recording.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
        sc = Rec.start(VoiceRecordService.class, new Intent(app, VoiceRecordService.class));
        VoiceRecordService svc = sc.get();
        assertEquals(app.getString(R.string.bt_connecting), ShadowToast.getTextOfLatestToast());
        assertEquals(Bluetooth.BluetoothState.Connecting, svc.getBluetoothState());
        assertFalse(svc.isRecording());
        sco(AudioManager.SCO_AUDIO_STATE_ERROR);     // SCO fails: the mic records
        assertTrue(svc.isRecording());
        View bt = fragmentView().findViewById(R.id.btn_bt);
        assertEquals(R.drawable.ic_bluetooth_white, shadowOf(((FloatingActionButton) bt).getDrawable()).getCreatedFromResId());

        // The button retries SCO. A connected state turns SCO on and changes the icon, and a
        // second click turns it off. A third click that gets no answer ends in Disconnected after
        // six seconds while recording goes on.
        bt.performClick();
        assertEquals(Bluetooth.BluetoothState.Connecting, svc.getBluetoothState());
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(Bluetooth.BluetoothState.Connected, svc.getBluetoothState());
        assertTrue(am.isBluetoothScoOn());
        assertEquals(R.drawable.ic_bluetooth_connected_white, shadowOf(((FloatingActionButton) bt).getDrawable()).getCreatedFromResId());
        bt.performClick();
        assertFalse(am.isBluetoothScoOn());
        bt.performClick();
        Rec.idle(6000);                              // no answer: timeout
        assertEquals(Bluetooth.BluetoothState.Disconnected, svc.getBluetoothState());
        assertTrue(svc.isRecording());

        Rec.awaitReads(2);
        Rec.running();
        fragmentView().findViewById(R.id.btn_stop).performClick();
        // Toggling after stop and then a connected broadcast must not restart recording, and the
        // stopped note's file stays.
        svc.toggleBT();                              // the button of a stopped recording
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertFalse(svc.isRecording());
        assertEquals(1, notes().length);

        sc.withIntent(new Intent(app, VoiceRecordService.class)).startCommand(0, 2); // same instance, still bound
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertTrue(svc.isRecording());
        svc.stopRecording(false);
    }

    /**
     * Broadcasts an SCO state change, then runs the posted work at zero time.
     */
    private void sco(int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        Rec.idle(0);
    }

    @Test
    public void gpsFixesAreStoredWithTheNote() throws Exception {
        shadowOf(app).grantPermissions(REC);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Rec.pref("record_gps_tracks", true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Both fixes taken during one note are stored with it, in order.
        ServiceController<VoiceRecordService> sc = Rec.start(VoiceRecordService.class, new Intent(app, VoiceRecordService.class));
        VoiceRecordService svc = sc.get();
        shadowOf(lm).simulateLocation(Rec.location(48.8584, 2.2945));
        Rec.idle(1000);
        shadowOf(lm).simulateLocation(Rec.location(48.8590, 2.2950));
        Rec.idle(0);
        Rec.awaitReads(3);
        svc.stopRecording(true);

        Record rec = app.getRecords().getItems().get(0);
        assertEquals(2, rec.getLocation().size());
        assertEquals(48.8584, rec.getLocation().get(0).Latitude, 1e-9);
        // Robolectric's Geocoder finds no address: the record waits in the geotag queue
        assertNull(app.getGeoTags().get(rec));

        Thread.sleep(1000);                          // a second note of the same instance, under a new name
        // File names carry seconds, so the one-second pause keeps the second name apart from the
        // first.
        sc.withIntent(new Intent(app, VoiceRecordService.class)).startCommand(0, 2);
        shadowOf(lm).simulateLocation(Rec.location(51.5007, -0.1246));
        Rec.idle(0);
        Rec.awaitReads(3);
        svc.stopRecording(true);
        // Index 0 now holds the second note. It has only its own fix, and the first note's two
        // fixes are not carried over.
        rec = app.getRecords().getItems().get(0);
        assertEquals(1, rec.getLocation().size());
        assertEquals(51.5007, rec.getLocation().get(0).Latitude, 1e-9);
    }

    /** Whether a recording screen's 200 ms timer is queued on the main looper. */
    private static boolean ticking() {
        // Walks the main looper's private message list by reflection, looking for a Runnable
        // declared inside RecordingFragment.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == RecordingFragment.class)
                return true;
        return false;
    }

    @Test
    public void leavingTheScreenDuringANoteStopsItsTimer() throws Exception {
        shadowOf(app).grantPermissions(REC);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
        activity();
        VoiceRecordService svc = Rec.start(VoiceRecordService.class, new Intent(app, VoiceRecordService.class)).get();
        fragmentView();
        assertTrue(ticking());
        // Destroying the activity must remove the fragment's timer while the service keeps
        // recording. After a second of looper time none is left.
        mActivity.pause().stop().destroy();
        mActivity = null;
        Rec.idle(1000);
        assertFalse(ticking());
        svc.stopRecording(true);
    }

    @Test
    public void failedStartLeavesNoRecorder() {
        shadowOf(app).grantPermissions(REC);
        // A sample rate of 1000000 is rejected. The service stops itself with the err_samplerate
        // toast and leaves no file, and source 1 stays null instead of false.
        Rec.pref("voice_recording_profile", "aac_1000000_64000");
        VoiceRecordService svc = Rec.start(VoiceRecordService.class, new Intent(app, VoiceRecordService.class)).get();
        assertFalse(svc.isRecording());
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertEquals(app.getString(R.string.err_samplerate), ShadowToast.getTextOfLatestToast());
        assertNull("the rate, not the mic, failed", app.getSourceState().isSourceSupported(1));
        assertEquals(0, notes().length);
    }
}
