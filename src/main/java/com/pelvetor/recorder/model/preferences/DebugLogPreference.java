/*
 * List setting for the debug log level that also manages the log.trace file in the app's files
 * directory. The summary shows the selected level and the file size in kilobytes. The dialog gains
 * Send and Clear buttons only while the file exists. Choosing a level passes it to Logger.enable
 * and refreshes the summary.
 */
package com.pelvetor.recorder.model.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;

import java.io.File;

public class DebugLogPreference extends IntListPreference {

    public DebugLogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    public String getSummary() {
        CharSequence lvl = getEntry();
        File f = getLogFile();

        // Integer division, so a 1500-byte log shows as 1kb.
        return f.exists() ? (lvl + ". " + (f.length() / 1024) + "kb") : lvl + ". No log found";
    }

    public File getLogFile() {
        return new File(getContext().getFilesDir(), "log.trace");
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        super.onPrepareDialogBuilder(builder);

        if (getLogFile().exists()) {
            builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OS.checkCrashReport(getContext(), "log.trace", true);
                }
            });
            builder.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // notifyChanged makes the summary switch to No log found.
                    getLogFile().delete();
                    notifyChanged();
                }
            });
        }
    }

    @Override
    public void setValue(int value) {
        // The value is stored first, then Logger is reconfigured with it.
        super.setValue(value);
        Logger.enable(App.get(), value);
        notifyChanged();
    }
}
