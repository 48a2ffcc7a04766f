/*
 * Setting that stores a directory path chosen with a FileDialog. A click opens the dialog at the
 * saved directory, or at external storage when none is saved or the saved one is no longer a
 * directory. Choosing a directory persists its path, then updates the summary and dependents.
 */
package com.pelvetor.recorder.model.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.utility.FileDialog;

import java.io.File;

public class DirectoryPreference extends Preference implements FileDialog.FileSelectedListener {

    /**
     * Read from the XML attribute writable with no namespace; when true, choosing a directory
     * without write access shows a warning.
     */
    private boolean mWritable = false;

    public DirectoryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mWritable = attrs.getAttributeBooleanValue(null, "writable", mWritable);
    }

    @Override
    public CharSequence getSummary() {
        return getPersistedString("");
    }

    @Override
    protected void onClick() {

        File file = null;

        String path = getPersistedString(null);

        if (null != path) {
            file = new File(path);
        }

        File startDir = null == file || !file.exists() || !file.isDirectory() ? Environment
                .getExternalStorageDirectory() : file;

        new FileDialog(getContext(), startDir)
                .setFileListener(this)
                .setTitle(getTitle())
                .setDirOnly(true)
                .showDialog();
    }

    @Override
    public void fileSelected(File file) {
        String path = file.toString();

        // The path is saved even when it is not writable; the warning only informs.
        persistString(path);

        notifyChanged();
        notifyDependencyChange(shouldDisableDependents());

        if (mWritable && !file.canWrite()) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.err_no_write_access)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    public boolean shouldDisableDependents() {
        // Dependents stay disabled until a path has been saved.
        return null == getPersistedString(null) || super.shouldDisableDependents();
    }
}
