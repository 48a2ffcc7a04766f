/*
 * Keeps a map from input-source number to whether recording with it last succeeded, loaded from a
 * file at construction and written back whenever a status changes. Callers report outcomes through
 * onRecordSourceFailed and onRecordSourceFine; isSourceSupported returns the stored answer, with
 * null meaning no outcome has been recorded yet.
 */
package com.pelvetor.recorder.model;

import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.utility.IO;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Remembers which input sources worked or failed when recording audio,
 * persisted in a file.
 */
public class RecordSourceState {
    private final File mFile;
    private final HashMap<Integer, Boolean> mInputStatus;

    public RecordSourceState(File file) {
        mFile = file;
        mInputStatus = load();
    }

    private HashMap<Integer, Boolean> load() {
        HashMap<Integer, Boolean> defMap = new HashMap<Integer, Boolean>();
        // defMap.getClass() supplies the HashMap type to deserialize; when nothing comes back, the
        // empty map is used instead.
        HashMap<Integer, Boolean> stored = IO.deserialize(defMap.getClass(), mFile);
        return stored != null ? stored : defMap;
    }

    public void onRecordSourceFailed(int source) {
        putRecordSourceStatus(source, false);
    }

    public void onRecordSourceFine(int source) {
        putRecordSourceStatus(source, true);
    }

    private synchronized void putRecordSourceStatus(int source, boolean result) {
        Boolean sourceSupported = isSourceSupported(source);
        // Writes the file only for a new source or a flipped status; reporting fine, fine, then
        // failed for source 1 writes twice.
        if (sourceSupported == null || result != sourceSupported) {
            mInputStatus.put(source, result);
            IO.serialize(mInputStatus, mFile);
        }
    }

    public synchronized Boolean isSourceSupported(int source) {
        return mInputStatus.get(source);
    }

    public synchronized String getStateString() {
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<Integer, Boolean>> entries = mInputStatus.entrySet();
        for (Map.Entry<Integer, Boolean> e : entries) {
            String sourceName = Preferences.getSourceName(e.getKey());
            sb.append(sourceName)
                .append(": ")
                .append(e.getValue() ? "OK" : "Failed")
                .append("\n");
        }
        return sb.toString();
    }
}
