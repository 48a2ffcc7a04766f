/*
 * Persists captured call entries as a JSON list in one file and matches them to records. The list
 * is loaded once in the constructor, and each add or clear rewrites the whole file. fill widens a
 * record's time span and finds the first overlapping entry. It copies that entry's locations into
 * the record and removes the entry, so each entry is used at most once.
 */
package com.pelvetor.recorder.gpscollector;

import com.google.gson.reflect.TypeToken;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.utility.OS;
import com.pelvetor.recorder.utility.serializers.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Thread-Safe serializer for list of CallGPSEntry objects
 */
public class GPSCollectorStorage {
    private final File mFile;
    private final List<CallGPSEntry> mEntries;

    /**
     * Margin added on each side of a record's span, so small clock differences between call and
     * record still match.
     */
    private final long sTimeMarginMS = 1 * 60 * 1000L; // 1 minute.

    public GPSCollectorStorage(File file) {
        mFile = file;
        List<CallGPSEntry> list = JSON.load(mFile, new TypeToken<ArrayList<CallGPSEntry>>() {}.getType(), null, "GPSCollectorStorage");
        // A null load result starts an empty list, so mEntries is never null.
        mEntries = (list == null) ? new ArrayList<CallGPSEntry>() : list;
    }

    /**
     * Rewrites the full list every time. Callers hold the lock, because it runs only from
     * synchronized methods or blocks.
     */
    synchronized private void commit() {
        JSON.store(mEntries, mFile, "GPSCollectorStorage");
    }

    synchronized public void add(CallGPSEntry entry) {
        mEntries.add(entry);
        commit();
    }

    synchronized public String getStats() {
        return "Entries collected: " + mEntries.size();
    }

    synchronized public void clear() {
        mEntries.clear();
        commit();
    }

    public File getFile() {
        return mFile;
    }

    /**
     * Example: a record spanning 10:00:00–10:05:00 is searched as 09:59:00–10:06:00. An entry
     * spanning 10:05:30–10:07:00 overlaps and matches. An entry ending at 09:58:00 is skipped.
     */
    public boolean fill(Record rec) {
        Date start = rec.getDate();
        Date end = rec.getEndDate();
        // A record missing either date never matches and leaves storage untouched.
        if (OS.isAnyNull(start, end))
            return false;

        start = new Date(start.getTime() - sTimeMarginMS);
        end = new Date(end.getTime() + sTimeMarginMS);
        boolean res = false;

        synchronized (this) {
            for (CallGPSEntry e : mEntries) {
                if (e.end.before(start))
                    continue;
                if (e.start.after(end))
                    continue;
                rec.setLocation(e.locations);
                // The removal is followed immediately by break, so the iterator is never advanced
                // after the list changes.
                mEntries.remove(e);
                commit();
                res = true;
                break;
            }
        }
        return res;
    }
}
