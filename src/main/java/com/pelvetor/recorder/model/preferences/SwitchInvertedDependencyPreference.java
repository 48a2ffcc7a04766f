/*
 * A switch preference that reacts to its dependency the other way round: it is enabled when the
 * dependency asks dependents to be disabled, and disabled in the reverse case.
 */
package com.pelvetor.recorder.model.preferences;

import android.content.Context;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class SwitchInvertedDependencyPreference extends SwitchPreference {

    public SwitchInvertedDependencyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, !disableDependent);
    }
}
