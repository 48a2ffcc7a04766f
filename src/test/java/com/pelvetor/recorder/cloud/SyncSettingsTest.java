package com.pelvetor.recorder.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.google.android.gms.common.AccountPickerActivity;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.PermissionsActivity;
import com.pelvetor.recorder.activities.SettingsActivity;
import com.pelvetor.recorder.cloud.dropbox.DropboxSyncService;
import com.pelvetor.recorder.cloud.evernote.EvernoteSyncService;
import com.pelvetor.recorder.cloud.gdrive.DriveSyncService;
import com.pelvetor.recorder.cloud.mail.CallSyncService;
import com.pelvetor.recorder.cloud.mail.SMSSyncService;
import com.pelvetor.recorder.cloud.mail.gmail.GmailPreferences;
import com.pelvetor.recorder.model.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google sign-in from the data sync settings, re-authorisation, and rescheduling on changes. */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTest {
    private final App mApp = App.get();

    /** Answers the activity's pending request with what the started activity returns. */
    private static ActivityController<? extends Activity> answer(Activity requester, Class<? extends Activity> cls) {
        ShadowActivity.IntentForResult req = shadowOf(requester).getNextStartedActivityForResult();
        assertEquals(cls.getName(), req.intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, req.intent).setup();
        shadowOf(requester).receiveResult(req.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        return c;
    }

    @Test
    public void linksTheGoogleAccountFromTheSettings() throws Exception {
        Rig.addGoogleAccount("tok-1");
        ActivityController<SettingsActivity> settings = Rig.openDataSync();
        PreferenceFragment f = Rig.dataSync(settings);
        Preference account = f.findPreference("account_id");
        Preference calls = f.findPreference("calls_sync_frequency");
        assertEquals(mApp.getString(R.string.select_account), account.getSummary());
        assertFalse(calls.isEnabled());

        account.performClick(f.getPreferenceScreen());
        Intent pick = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals("CMD_PICK_ACCOUNT", pick.getAction());
        final PermissionsActivity perms = Robolectric.buildActivity(PermissionsActivity.class, pick).setup().get();
        answer(perms, AccountPickerActivity.class);
        Rig.until(perms::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(perms).getResultCode());
        assertEquals("tok-1", new GmailPreferences(mApp).getAuth().getToken());
        assertEquals(Rig.USER, account.getSummary());
        // AccountChanged reached the settings: the account's dependents are enabled.
        assertTrue(calls.isEnabled());
    }

    @Test
    public void reauthorisationFromTheNotificationAsksAgainOrFetchesTheToken() throws Exception {
        Rig.addGoogleAccount("tok-2");
        new Preferences(mApp).setAccountID(Rig.USER);
        mApp.initializeCredentials();
        Intent consent = new Intent(mApp, AccountPickerActivity.class);
        Intent fromNotification = new Intent(mApp, PermissionsActivity.class).setAction("CMD_REQUEST_INTENT")
                .putExtra("INTENT", consent).putExtra("CODE", 1001);

        // Declined consent opens the account chooser.
        PermissionsActivity declined = Robolectric.buildActivity(PermissionsActivity.class, fromNotification).setup().get();
        ShadowActivity.IntentForResult req = shadowOf(declined).getNextStartedActivityForResult();
        assertEquals(1001, req.requestCode);
        shadowOf(declined).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        assertEquals(AccountPickerActivity.class.getName(),
                shadowOf(declined).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Given consent, the token is fetched and stored.
        final PermissionsActivity granted = Robolectric.buildActivity(PermissionsActivity.class, fromNotification).setup().get();
        req = shadowOf(granted).getNextStartedActivityForResult();
        shadowOf(granted).receiveResult(req.intent, Activity.RESULT_OK, null);
        Rig.until(granted::isFinishing);
        assertEquals("tok-2", new GmailPreferences(mApp).getAuth().getToken());
    }

    private Set<String> dueServices() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3600));
        Set<String> started = new HashSet<>();
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; )
            started.add(i.getComponent().getClassName());
        return started;
    }

    private boolean toasted(int nameId) {
        return ShadowToast.showedToast(mApp.getString(R.string.sync_time_checkback, mApp.getString(nameId), 60));
    }

    @Test
    public void changedSyncSettingsRescheduleExactlyTheirServices() {
        for (String s : new String[]{"calls", "sms", "evernote", "dropbox", "gdrive"})
            Rig.global().edit().putString(s + "_sync_frequency", "900").commit();
        ActivityController<SettingsActivity> settings = Rig.openDataSync();

        Rig.global().edit().putString("calls_sync_frequency", "3600").putString("gdrive_sync_frequency", "3600").commit();
        settings.pause().stop();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(toasted(R.string.gmail_calls) && toasted(R.string.gdrive));
        Set<String> expected = new HashSet<>();
        expected.add(CallSyncService.class.getName());
        expected.add(DriveSyncService.class.getName());
        assertEquals(expected, dueServices());

        // Nothing changed since: leaving the screen again schedules nothing.
        ShadowToast.reset();
        settings.restart().resume().pause().stop();
        assertEquals(0, ShadowToast.shownToastCount());

        // The battery setting concerns every service, and "only while charging" holds the due runs
        // until the device is plugged in.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        settings.restart().resume();
        Rig.global().edit().putString("sync_battery_saving", "charging").commit();
        settings.pause().stop();
        assertEquals(5, ShadowToast.shownToastCount());
        assertTrue(dueServices().isEmpty());
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        expected.add(SMSSyncService.class.getName());
        expected.add(EvernoteSyncService.class.getName());
        expected.add(DropboxSyncService.class.getName());
        assertEquals(expected, dueServices());
    }
}
