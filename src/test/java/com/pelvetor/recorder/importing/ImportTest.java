/*
 * Drives the folder and single-file import paths end to end under Robolectric. It starts them from
 * pull-to-refresh, the settings screen, a permission result, an alarm and the list menu. Each test
 * seeds audio files into a preference-chosen folder with Imports, starts LongTaskService with its
 * task thread held by a latch, and steers it through its notification commands. It then checks the
 * resulting records under the records root by source folder. setUp grants storage and contacts
 * access and points import_directory at the seeded folder before each test.
 */
package com.pelvetor.recorder.importing;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.Audio;
import com.pelvetor.recorder.BootReceiver;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.activities.SettingsActivity;
import com.pelvetor.recorder.activities.SettingsSection;
import com.pelvetor.recorder.fragments.PlayerFragment;
import com.pelvetor.recorder.fragments.RecordsListFragment;
import com.pelvetor.recorder.gpscollector.GPSCollectorStorage;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.player.PlayerService;
import com.pelvetor.recorder.utility.serializers.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * The shared preferences file "global" is where the import settings live, so the tests write
     * them directly instead of going through the settings UI.
     */
    private final App app = App.get();
    private final SharedPreferences prefs = app.getSharedPreferences("global", Context.MODE_PRIVATE);
    /**
     * Default import folder, written into import_directory by setUp; the directory test removes it
     * to start from an unset choice.
     */
    private final File importDir = new File(Environment.getExternalStorageDirectory(), "CallRecordings");
    private File root;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.edit().putString("import_directory", importDir.getPath()).commit();
        // Root under which imports land in one subfolder per source (CallIncoming, CallOutgoing,
        // Note), plus the "import" staging folder checked to be empty afterwards.
        root = app.getRecords().getRootPath();
    }

    @Test
    public void pullToRefreshImportsTheFolderWithPauseInTheNotification() throws Exception {
        // The name carries date, time and number, and the file sits in a subfolder, so the import
        // must walk subdirectories.
        File mp3 = Imports.audio(new File(importDir, "incoming"), "2021-03-04 10.15.30 12025550123.mp3");
        // Formatting the current time into the file name makes this call match the GPS entry that
        // collectCallGps stores for "now".
        String now = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(new Date());
        File m4a = Imports.audio(importDir, "Out 12025550124 " + now + ".m4a");
        File amr = Imports.audio(importDir, "rec 12025550125_O.amr");
        File memo = Imports.audio(new File(importDir, "memos"), "memo.3gp");
        // Neither the .amr nor the .3gp name holds a date, so their records take the file's
        // modification time, pinned here to a fixed epoch value.
        assertTrue(amr.setLastModified(1600000000000L) && memo.setLastModified(1600000000000L)); // dated by file time
        // Stores one outgoing-call GPS entry for the .m4a's number; the import attaches it to that
        // record and empties the collector, as checked further down.
        collectCallGps(52.52, 13.405);

        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        RecordsListFragment list = (RecordsListFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container);
        // mImportTrigger is private, so reflection fetches it and calls onRefresh as a swipe
        // would; the service it starts is then read back from the shadow application.
        Field trigger = RecordsListFragment.class.getDeclaredField("mImportTrigger");
        trigger.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) trigger.get(list)).onRefresh();
        Intent intent = shadowOf(app).getNextStartedService();

        // The closed latch keeps the import task queued while the pause command is sent, so the
        // pause reaches the service before any file is moved.
        CountDownLatch gate = new CountDownLatch(1);
        final LongTaskService service = Imports.start(intent, gate).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Start id 2 follows the 1 used by Imports.start; per the inline note a START while
        // running toggles to paused.
        service.onStartCommand(command("START"), 0, 2); // pause
        gate.countDown();
        // Waits for the notification title to read the importing text once the gate is open; the
        // following check then proves that the paused task moved nothing.
        Imports.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.importing).equals(notified(R.id.title));
            }
        });
        assertFalse(new File(root, "CallIncoming").exists());
        // A second START resumes, and drain blocks until the queued task has finished and its
        // main-thread posts have run.
        service.onStartCommand(command("START"), 0, 3); // resume
        Imports.drain(service);
        assertTrue(shadowOf(service).isStoppedBySelf());

        Record in = only("CallIncoming", ".mp3");
        assertEquals(mp3.getAbsolutePath(), in.getImportSource());
        assertEquals("+12025550123", in.getPhone());
        // GregorianCalendar months start at 0, so 2 is March; both sides are cut to whole seconds
        // because the file name has no milliseconds.
        assertEquals(new GregorianCalendar(2021, 2, 4, 10, 15, 30).getTimeInMillis() / 1000, in.getDate().getTime() / 1000);
        // Length must equal the duration that Imports.audio registered for this path with
        // ShadowMediaPlayer, which is what ffprobe measured.
        assertEquals(ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(mp3.getPath())).duration, in.getLength());
        Record out = only("CallOutgoing", ".m4a");
        assertEquals(m4a.getAbsolutePath(), out.getImportSource());
        assertEquals(52.52, out.getLocation().get(0).Latitude, 1e-9);
        // The .amr lands under CallOutgoing as an .mp4, and equal decoded checksums show that the
        // conversion kept the audio unchanged.
        Record converted = only("CallOutgoing", ".mp4");
        assertEquals(amr.getAbsolutePath(), converted.getImportSource());
        assertEquals(Audio.decodedMd5(amr), Audio.decodedMd5(converted.getFile()));
        Record note = only("Note", ".3gp");
        // A file with no call data becomes a Note titled with its base name, so memo.3gp gives
        // "memo".
        assertEquals("memo", note.getTitle());
        assertEquals(memo.getAbsolutePath(), note.getImportSource());
        assertEquals(0, new File(root, "import").list().length);
        // Zero entries left shows that the stored GPS entry was used up by the .m4a import.
        assertEquals("Entries collected: 0", app.getGPSCollector().getStats());

        // the list shows them
        assertEquals(4, app.getRecords().rescan(false).size());
        // Idling the main looper lets the list fragment apply the rescan before its adapter is
        // counted.
        shadowOf(getMainLooper()).idle();
        assertEquals(4, ((AbsListView) main.findViewById(android.R.id.list)).getAdapter().getCount());

        // a second run finds nothing new
        LongTaskService again = Imports.start(intent, new CountDownLatch(0)).get();
        Imports.drain(again);
        assertEquals(2, new File(root, "CallOutgoing").list().length);
        assertEquals(4, app.getRecords().rescan(false).size());
        // The activity is torn down so that it does not carry over into later tests.
        mc.pause().stop().destroy();
    }

    @Test
    public void stopFromTheNotificationImportsNothing() throws Exception {
        Imports.audio(importDir, "memo.mp3");
        CountDownLatch gate = new CountDownLatch(1);
        ServiceController<LongTaskService> c = Imports.start(new Intent(app, LongTaskService.class).putExtra("sTaskType", "ImportFolder"), gate);
        LongTaskService service = c.get();
        // CANCEL pauses the task first; the discard then has to be confirmed by a separate
        // command.
        service.onStartCommand(command("CANCEL"), 0, 2);
        assertTrue(service.isPaused());
        service.onStartCommand(command("CONFIRM_DISCARD"), 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The service is destroyed before the gate opens, so the queued task runs only afterwards
        // and must import nothing.
        c.destroy();
        gate.countDown();
        Imports.drain(service);
        assertFalse(new File(root, "Note").exists());
        // A null title means that the import notification was removed.
        assertNull(notified(R.id.title));
    }

    @Test
    public void importNowPermissionResultAndScheduleStartTheFolderImport() throws Exception {
        ActivityController<SettingsActivity> settings = SettingsSection.open(R.string.settings_import);
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.fragment_container);
        // Tapping "import_now" must start LongTaskService with the ImportFolder task.
        click((ListView) fragment.getView().findViewById(android.R.id.list), fragment.findPreference("import_now"));
        assertFolderImport(shadowOf(app).getNextStartedService());

        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        // A result whose single grant entry is 0, PackageManager.PERMISSION_GRANTED, also starts
        // the folder import.
        mc.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        assertFolderImport(shadowOf(app).getNextStartedService());
        mc.pause().stop().destroy();

        // a changed frequency is scheduled when the screen is left, and again at boot
        prefs.edit().putString("import_frequency", "3600").commit();
        // Stopping the settings screen is what schedules the alarm for the changed frequency: 3600
        // seconds × 1000 gives an interval of 3600000 ms.
        settings.pause().stop();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(3600000L, alarm.interval);
        assertFolderImport(shadowOf(alarm.operation).getSavedIntent());
        // After getNextScheduledAlarm takes it, nothing is left, so exactly one alarm was set.
        assertNull(alarms.peekNextScheduledAlarm());
        // A boot broadcast schedules the same folder-import alarm again.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFolderImport(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
    }

    @Test
    public void importDirectoryIsPickedAndRefusedUnderTheRecordsRoot() throws Exception {
        prefs.edit().remove("import_directory").commit();
        File inside = new File(root, "calls");
        // The sibling's path begins with the root's path text but lies outside it, so it must be
        // accepted while root/calls is refused.
        File sibling = new File(root.getPath() + "2");
        assertTrue(inside.mkdirs() && sibling.mkdirs());
        Imports.audio(sibling, "memo.mp3");
        PreferenceFragment fragment = (PreferenceFragment) SettingsSection.open(R.string.settings_import)
                .get().getFragmentManager().findFragmentById(R.id.fragment_container);
        ListView screen = (ListView) fragment.getView().findViewById(android.R.id.list);

        click(screen, fragment.findPreference("import_directory"));
        File music = root.getParentFile(); // the dialog starts at the storage root beside it
        // Per the inline note, the picker opens at the storage root beside the records root; "..",
        // then the names down the tree, lead to root/calls.
        pick("..", music.getParentFile().getName(), music.getName(), root.getName(), "calls");
        assertEquals(inside.getPath(), prefs.getString("import_directory", null));
        // With a folder inside the records root, the service stops itself without ever posting a
        // foreground notification.
        ServiceController<LongTaskService> refused = Robolectric.buildService(LongTaskService.class,
                new Intent(app, LongTaskService.class).putExtra("sTaskType", "ImportFolder")).create().startCommand(0, 1);
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        assertNull(shadowOf(refused.get()).getLastForegroundNotification());

        click(screen, fragment.findPreference("import_directory"));
        // Going up twice from the last folder shown, root/calls, leads to the folder that holds
        // the sibling directory.
        pick("..", "..", sibling.getName());
        assertEquals(sibling.getPath(), prefs.getString("import_directory", null));
        LongTaskService accepted = Imports.start(new Intent(app, LongTaskService.class).putExtra("sTaskType", "ImportFolder"), new CountDownLatch(0)).get();
        Imports.drain(accepted);
        // The accepted folder imports its single memo.mp3 as one Note.
        assertEquals(1, new File(root, "Note").list().length);
    }

    @Test
    public void importOneFileFromTheListMenuOpensItInThePlayer() throws Exception {
        // The "In" name with a dash-separated timestamp yields an incoming call record dated
        // 2021-05-06 07:08:09.
        final File file = Imports.audio(Environment.getExternalStorageDirectory(), "In 12025550126 2021-05-06-07-08-09.mp3");
        // Registered to throw on prepare, so importing it has to fail with the not-imported toast.
        Imports.broken("broken.mp3");
        prefs.edit().putBoolean("playback_autostart", false).commit(); // no playback left running for later tests
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = c.get();
        // the player binds when a playback runs (the host's default binder is null)
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                Robolectric.buildService(PlayerService.class).create().get().onBind(null));

        final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Records every MediaPlayer created, so the test can check that the failed import's
        // players all reached END, that is, were released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(main).clickMenuItem(R.id.action_import);
        pick("broken.mp3");
        Imports.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.notimported).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(players.isEmpty());
        for (MediaPlayer p : players) // the failed file's player is released
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        shadowOf(main).clickMenuItem(R.id.action_import);
        pick(file.getName());
        Imports.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Success is shown when the player fragment replaces the list in the container.
                return main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof PlayerFragment;
            }
        });
        Record rec = only("CallIncoming", ".mp3");
        assertEquals(file.getAbsolutePath(), rec.getImportSource());
        assertEquals("+12025550126", rec.getPhone());
        assertEquals(new GregorianCalendar(2021, 4, 6, 7, 8, 9).getTimeInMillis() / 1000, rec.getDate().getTime() / 1000);
        // The player is opened on the imported copy under the records root, not on the source
        // file.
        assertEquals(rec.getFile().getAbsolutePath(), main.getFragmentManager().findFragmentById(R.id.fragment_container).getArguments().getString("FILE_NAME"));
        // The new record is the first item of the records list.
        assertEquals(rec.getUUID(), app.getRecords().getItems().get(0).getUUID());
        c.pause().stop().destroy(); // its player would otherwise take later tests' headset presses
    }

    /**
     * Checks that an intent targets LongTaskService with the ImportFolder task type.
     */
    private static void assertFolderImport(Intent intent) {
        assertEquals(LongTaskService.class.getName(), intent.getComponent().getClassName());
        assertEquals("ImportFolder", intent.getStringExtra("sTaskType"));
    }

    /** Clicks the entries of the latest FileDialog by name, then its select button if shown. */
    private static void pick(String... names) {
        // Every name is looked up in the same latest dialog; because the dialog's list is fetched
        // again on each pass, clicks that go into a directory are seen by the next name.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (String name : names) {
            ListView files = (ListView) dialog.findViewById(R.id.list);
            int i = 0;
            while (!name.equals(files.getAdapter().getItem(i)))
                ++i;
            files.performItemClick(null, i, i);
        }
        // Picking a file can close the dialog, so the select button is clicked only when it is
        // still shown after the names.
        if (dialog.isShowing())
            dialog.findViewById(R.id.select).performClick();
    }

    private static void click(ListView screen, Object preference) {
        int i = 0;
        // Entries are matched by object identity against the Preference instance, so the exact
        // object from findPreference must be passed.
        while (screen.getAdapter().getItem(i) != preference)
            ++i;
        screen.performItemClick(null, i, i);
    }

    /**
     * An intent that sends a notification command to the running service through its "command"
     * extra.
     */
    private Intent command(String command) {
        return new Intent(app, LongTaskService.class).putExtra("command", command);
    }

    /** A text of the import notification, null when none is shown. */
    private String notified(int id) {
        // Applies the notification's RemoteViews into a throwaway FrameLayout to read the text the
        // user would see.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2130968663);
        if (null == n)
            return null;
        View v = n.contentView.apply(app, new FrameLayout(app));
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The single record of the source folder with that extension. */
    private Record only(String source, String extension) {
        Record found = null;
        // Fails if a second file in the folder has the extension, so the match must be unique, or
        // if none does.
        for (File f : new File(root, source).listFiles()) {
            if (f.getName().endsWith(extension)) {
                assertNull(found);
                found = RecordsFileIO.fromFile(f, false);
            }
        }
        assertNotNull(found);
        return found;
    }

    /**
     * The entry the call GPS collector stores for a call now (GPSCollectorService itself needs the
     * GpsStatus API, which the host refuses above API 30).
     */
    private void collectCallGps(double lat, double lon) throws Exception {
        long now = System.currentTimeMillis();
        // The entry class is loaded by name and filled from JSON with Gson, then passed to
        // GPSCollectorStorage.add by reflection; the number and the CallOutgoing direction match
        // the .m4a seeded in the first test.
        Class<?> type = Class.forName("com.pelvetor.recorder.gpscollector.CallGPSEntry");
        Object entry = JSON.getDefaultGson().fromJson("{start:" + now + ",end:" + now + ",number:'+12025550124',direction:'CallOutgoing',"
                + "locations:[{Time:" + now + ",Latitude:" + lat + ",Longitude:" + lon + "}]}", type);
        GPSCollectorStorage.class.getMethod("add", type).invoke(app.getGPSCollector(), entry);
    }
}
