package com.pelvetor.recorder.model.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference persisting its value as an int. The entry values stay a string-array of
 * integers, since ListPreference reads only strings.
 */
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every change passes here, the dialog's pick and the initial value too, so subclasses see
     * them all by overriding this.
     */
    public void setValue(int value) {
        super.setValue(Integer.toString(value));
    }

    @Override
    public void setValue(String value) {
        setValue(Integer.parseInt(value));
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return getSharedPreferences().contains(getKey()) ? String.valueOf(getPersistedInt(0)) : defaultReturnValue;
    }
}
