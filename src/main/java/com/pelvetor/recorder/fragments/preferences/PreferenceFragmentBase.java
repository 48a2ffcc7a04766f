package com.pelvetor.recorder.fragments.preferences;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Points every settings screen at the "global" file the rest of the app reads. Subclasses call
 * super.onCreate before addPreferencesFromResource, so the name is set first.
 */
public abstract class PreferenceFragmentBase extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("global");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
    }
}
