/*
 * Robolectric tests of the data sync settings: linking a Google account through
 * PermissionsActivity and its consent step, keeping an authorization error dialog up until it is
 * dismissed, and rescheduling sync services when their frequency or battery settings change. The
 * tests drive SettingsActivity and PermissionsActivity through their lifecycles by hand. They
 * check preference summaries and enabled state, stored tokens, toasts, and which services start
 * once the main looper has idled. The App instance and its preferences carry state from one step
 * to the next within a test, so the order of edits and lifecycle calls matters.
 */
package com.pelvetor.recorder.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.google.android.gms.common.AccountPickerActivity;
import com.google.android.gms.common.ConsentActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google sign-in from the data sync settings, and rescheduling on changes. */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTest {
    private final App mApp = App.get();

    @Test
    public void linksTheGoogleAccountFromTheSettingsAfterConsent() throws Exception {
        // The account is added with a null token, so picking it has to pass through the consent
        // screen before any token exists.
        Rig.addGoogleAccount(null);
        ActivityController<SettingsActivity> settings = Rig.openDataSync();
        PreferenceFragment f = Rig.dataSync(settings);
        Preference account = f.findPreference("account_id");
        Preference calls = f.findPreference("calls_sync_frequency");
        assertEquals(mApp.getString(R.string.select_account), account.getSummary());
        // With no account linked yet, the calls frequency row is disabled.
        assertFalse(calls.isEnabled());

        account.performClick(f.getPreferenceScreen());
        // Clicking the account row starts an activity for a result. Its intent carries
        // CMD_PICK_ACCOUNT, and PermissionsActivity is then built from that same intent.
        Intent pick = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        assertEquals("CMD_PICK_ACCOUNT", pick.getAction());
        final PermissionsActivity perms = Robolectric.buildActivity(PermissionsActivity.class, pick).setup().get();
        Rig.answer(perms, AccountPickerActivity.class, 0);
        // No token for the account yet: the consent screen asks for one.
        Rig.until(() -> shadowOf(perms).peekNextStartedActivityForResult() != null);
        // android.R.id.button1 is the positive dialog button, so consent is granted here.
        Rig.answer(perms, ConsentActivity.class, android.R.id.button1);
        Rig.until(perms::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(perms).getResultCode());
        // The token the account now holds must be the one saved in the Gmail preferences' auth.
        assertNotNull(Rig.token());
        assertEquals(Rig.token(), new GmailPreferences(mApp).getAuth().getToken());
        assertEquals(Rig.USER, account.getSummary());
        // AccountChanged reached the settings: the account's dependents are enabled.
        assertTrue(calls.isEnabled());
        Preference dropbox = f.findPreference("dropbox_account"), evernote = f.findPreference("evernote_account");
        settings.pause().stop().destroy(); // closed, the screen's account rows leave the event bus
        assertFalse(EventBus.getDefault().isRegistered(account) || EventBus.getDefault().isRegistered(dropbox)
                || EventBus.getDefault().isRegistered(evernote));
    }

    @Test
    public void aFailedAuthorizationKeepsItsMessageUntilDismissed() throws Exception {
        Rig.addGoogleAccount(null);
        // The account is selected in the credentials before the account manager forgets it. The
        // consent result therefore arrives for a name with no account behind it.
        mApp.getCredentials().setSelectedAccountName(Rig.USER);
        shadowOf(AccountManager.get(mApp)).removeAllAccounts(); // gone since: no token can be had
        Intent consent = new Intent(mApp, ConsentActivity.class);
        PermissionsActivity perms = Robolectric.buildActivity(PermissionsActivity.class,
                new Intent("CMD_REQUEST_INTENT").putExtra("INTENT", consent)).setup().get();
        // Delivering RESULT_OK from consent makes PermissionsActivity ask for a token, and that
        // request cannot succeed.
        shadowOf(perms).receiveResult(consent, Activity.RESULT_OK, null);
        Rig.until(() -> ShadowDialog.getLatestDialog() != null);
        // While the error dialog shows, the activity stays open. Only dismissing it and running
        // the looper lets it finish.
        assertFalse(perms.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(getMainLooper()).idle();
        assertTrue(perms.isFinishing());
    }

    /**
     * Advances the main looper by 3600 seconds so that any run scheduled within that span starts.
     * It then drains every service started on the application and returns their class names, so
     * start order and repeats don't affect comparisons.
     */
    private Set<String> dueServices() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3600));
        Set<String> started = new HashSet<>();
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; )
            started.add(i.getComponent().getClassName());
        return started;
    }

    /**
     * Matches only the exact sync_time_checkback text built from the service's display name and
     * the number 60.
     */
    private boolean toasted(int nameId) {
        return ShadowToast.showedToast(mApp.getString(R.string.sync_time_checkback, mApp.getString(nameId), 60));
    }

    @Test
    public void changedSyncSettingsRescheduleExactlyTheirServices() {
        // Setting all five frequencies before the screen opens makes them the starting values, so
        // only edits made while it is open count as changes.
        for (String s : new String[]{"calls", "sms", "evernote", "dropbox", "gdrive"})
            Rig.global().edit().putString(s + "_sync_frequency", "900").commit();
        ActivityController<SettingsActivity> settings = Rig.openDataSync();

        Rig.global().edit().putString("calls_sync_frequency", "3600").putString("gdrive_sync_frequency", "3600").commit();
        // Stopping the screen is what reschedules. Two toasts follow, one each for the calls and
        // gdrive changes.
        settings.pause().stop();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(toasted(R.string.gmail_calls) && toasted(R.string.gdrive));
        Set<String> expected = new HashSet<>();
        expected.add(CallSyncService.class.getName());
        expected.add(DriveSyncService.class.getName());
        // Only the two changed services start within the hour.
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
        // With EXTRA_PLUGGED at 0 (not plugged), none of the due runs starts even after an hour.
        assertTrue(dueServices().isEmpty());
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        expected.add(SMSSyncService.class.getName());
        expected.add(EvernoteSyncService.class.getName());
        expected.add(DropboxSyncService.class.getName());
        // Once AC power is reported, all five held runs start: the earlier two plus SMS, Evernote
        // and Dropbox.
        assertEquals(expected, dueServices());
    }
}
