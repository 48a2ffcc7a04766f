/*
 * Import settings screen built from preferences_import. The "import_now" entry starts a folder
 * import once READ_CONTACTS is granted, and otherwise only requests that permission. Any
 * preference change made while resumed sets mDirty, and onStop then reschedules LongTaskService
 * once and clears the flag.
 */
package com.pelvetor.recorder.fragments.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.importing.LongTaskService;
import com.pelvetor.recorder.utility.Permissions;

public class ImportPreferenceFragment extends PreferenceFragmentBase
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set by any preference change while resumed, and cleared in onStop after rescheduling.
     */
    private boolean mDirty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_import);

        Preference myPref = findPreference("import_now");
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Activity context = getActivity();
                // Without the contacts permission, the click only asks for it with request code 2
                // and does not start the import.
                if (!Permissions.checkPermission(context, Manifest.permission.READ_CONTACTS))
                    Permissions.requestPermission(context, Manifest.permission.READ_CONTACTS, 2);
                else
                    LongTaskService.startImport(context, LongTaskService.eTaskType.ImportFolder);
                return true;
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();        // Listen for preference key changes
        // Paired with the unregister call in onPause, so only changes made while visible mark the
        // screen dirty.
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
        // The key is not checked, so every change on this screen triggers a reschedule.
        mDirty = true;
    }

    @Override
    public void onStop() {
        if (mDirty) {
            // A single reschedule covers any number of edits made during the visit.
            LongTaskService.reschedule(getActivity());
            mDirty = false;
        }
        super.onStop();
    }
}
