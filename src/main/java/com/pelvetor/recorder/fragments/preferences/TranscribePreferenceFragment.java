/*
 * Shows the transcription settings screen by loading its entries from the preferences_transcribe
 * XML resource on creation.
 */
package com.pelvetor.recorder.fragments.preferences;

import android.os.Bundle;

import com.pelvetor.recorder.R;

public class TranscribePreferenceFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource( R.xml.preferences_transcribe );
    }
}
