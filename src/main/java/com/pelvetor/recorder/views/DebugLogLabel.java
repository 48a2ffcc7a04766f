/*
 * A clickable label that shows the debug log setting and opens a dialog to change it. Its text is
 * a fixed prefix, followed, when the verbose attribute is set, by the current level name and the
 * log file's size. Choosing a level in the dialog saves it to preferences, applies it to Logger
 * and refreshes the label. When the log file exists, the dialog also offers to send or delete it.
 */
package com.pelvetor.recorder.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.common.primitives.Ints;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;

import java.io.File;

public class DebugLogLabel extends TextView implements android.view.View.OnClickListener
{
    /**
     * Level names and their int values come from two resource arrays matched by index.
     */
    private CharSequence[] mEntries;
    private int[] mEntryValues;
    private boolean mVerbose;
    private Preferences mPreferences;
    private String mPrefix;


    public DebugLogLabel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // In the layout editor nothing is loaded and no click listener is set.
        if (isInEditMode()){
            return;
        }

        Resources res = context.getResources();
        mEntries = res.getTextArray(R.array.debug_log_level_names);
        mEntryValues = res.getIntArray(R.array.debug_log_level_values);
        mPrefix = res.getString(R.string.settings_debug_log);
        // Read with no namespace; the field's false default applies when the attribute is absent.
        mVerbose = attrs.getAttributeBooleanValue(null, "verbose", mVerbose);
        mPreferences = new Preferences(context);

        update();
        setOnClickListener(this);
    }


    @SuppressLint("SetTextI18n")
    private void update()
    {
        setText(mPrefix + getSummary());
    }

    private String getSummary() {
        String summary = "";
        if ( mVerbose )
        {
            CharSequence lvl = getEntry();
            File f = getLogFile();
            if ( f.exists() )
                summary = ": " + lvl + ". " + (f.length()/1024) + "kb";
            else
                summary = ": " + lvl + ". " + "No log found";
        }
        return summary;
    }

    private CharSequence getEntry() {
        int logLevel = mPreferences.getLogLevel();
        int idx = getLogLevelIdx(logLevel);

        // A stored level missing from the values gives index -1 and the text "off".
        return idx >= 0 && idx < mEntries.length ? mEntries[idx] : "off";
    }


    /// Find entry with corresponding log level
    private int getLogLevelIdx(int logLevel) {
        return Ints.indexOf(mEntryValues, logLevel);
    }

    private File getLogFile()
    {
        return new File(getContext().getFilesDir(), "log.trace");
    }

    private void showDialog()
    {
        int logLevel = mPreferences.getLogLevel();
        int idx = getLogLevelIdx(logLevel);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // With idx -1 no item starts checked.
        builder.setSingleChoiceItems(mEntries, idx, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                // One tap saves, applies and relabels, then closes the dialog.
                if ( which >= 0 && which < mEntryValues.length)
                {
                    int value = mEntryValues[which];
                    mPreferences.setLogLevel(value);
                    Logger.enable(App.get(), value);
                    update();
                }
                dialog.dismiss();
            }
        });

        if (getLogFile().exists()){
            builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    OS.checkCrashReport(getContext(), "log.trace", true);
                }
            });

            builder.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    getLogFile().delete();
                    // The label shows "No log found" afterwards only in verbose mode.
                    update();
                }
            });
        } else {
            // Without a log file the only button is Cancel, which just closes the dialog.
            builder.setPositiveButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    @Override
    public void onClick(View v)
    {
        showDialog();
    }
}
