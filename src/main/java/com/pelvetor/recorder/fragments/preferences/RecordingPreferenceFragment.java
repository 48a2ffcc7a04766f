/*
 * Recording settings screen built from preferences_recording. While resumed, it reacts to changed
 * keys: it refreshes the shortcut notification, updates the app's root directory, or checks a
 * recording profile. checkProfile warns with a dialog when the profile's sample rate fails
 * RecordProfile.isValidSampleRate. It does not change the saved value.
 */
package com.pelvetor.recorder.fragments.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.preferences.RecordProfile;

public class RecordingPreferenceFragment extends PreferenceFragmentBase
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_recording);
    }

    @Override
    public void onResume() {
        // Registration here is paired with removal in onPause, so reactions happen only for edits
        // made while this screen is visible.
        super.onResume();
            // Listen for preference key changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
            // Stop listening for preference key changes
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Keys not listed here are ignored. Turning call recording on checks the call profile, but
        // turning it off does nothing, because getBoolean returns false then.
        if ("notes_show_notification".equals(key))
            App.checkShortcutNotification(getActivity());
        else if ("rec_directory".equals(key))
            App.get().updateRootDir(sharedPreferences);
        else if ("call_recording_profile".equals(key) ||
                "voice_recording_profile".equals(key))
            checkProfile(key);
        else if ("call_recording_enabled".equals(key) &&
                sharedPreferences.getBoolean("call_recording_enabled", false))
            checkProfile("call_recording_profile");
    }

    /**
     * Reads the profile stored under the given key and validates only its sample rate.
     */
    private void checkProfile(String key) {
        Activity context = getActivity();

        Preferences preferences = new Preferences(context);
        RecordProfile recProfile = preferences.getRecProfile(key);
        // An invalid rate only raises a warning. The chosen setting stays saved as it is.
        if (!RecordProfile.isValidSampleRate(recProfile.getSampleRate())) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setTitle(android.R.string.dialog_alert_title);
            alertDialog.setMessage(R.string.sms_aborted_unsupported_sample_rate);
            // The OK button has a null listener, so it just closes the warning.
            alertDialog.setPositiveButton(android.R.string.ok, null);
            alertDialog.show();
        }
    }

}
