package com.pelvetor.recorder.model;

import android.os.AsyncTask;
import android.os.Environment;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.events.RecordsListUpdated;
import com.pelvetor.recorder.model.io.OldRecordsPredicate;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * An object storing and providing access to the list of records in the
 * storage.
 * Available operations are: rescanning the storage root folder and its
 * subfolders in bg. or fg. and storing a list of items, accessing an item
 * by path or by record uuid, getting a list of items and some utility
 * functions.
 * Records are kept in one directory per Record.Source under the storage
 * root path; the directory name is the name of the Record.Source value.
 */
public class RecordsStorage {

    // can only be updated when rescanning for records
    private List<Record> mRecords = new ArrayList<>();
    /**
     * Volatile so rescan() can check it without taking the lock.
     */
    private volatile boolean mNeedUpdate = true;
    private volatile AsyncTask<Void, Void, List<Record>> mScanTask = null;
    /**
     * A single thread, so scans never overlap each other.
     */
    private final Executor mTaskEx = Executors.newSingleThreadExecutor();
    private final App mApp; 
    /**
     * Static, so setPath() changes the root for every instance.
     */
    private static File sRootDir = getDefaultRootDir();

    private static final FilenameFilter sFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return isSupportedFile(filename);
        }
    };

    public RecordsStorage(App app) {
        mApp = app;
    }

    public synchronized File getPath(Record.Source type) {
        // An enum's toString() is its constant name, e.g. Source.Note maps to "<root>/Note".
        return new File(sRootDir, type.toString());
    }

    /** Expert method to get the root directory path */
    public synchronized File getRootPath() {
        return sRootDir;
    }

    public synchronized void setPath(String path) {
        sRootDir = new File(path);
        if (!sRootDir.exists()) {
            sRootDir.mkdirs();
        }
        // This forces the next rescan() to read from the new root.
        mNeedUpdate = true;
    }

    @SuppressWarnings("deprecation")
    public static File getDefaultRootDir() {
        return new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "PelvetorRecorder");
    }

    public static boolean isSupportedFile(String filename) {
        String fileExtension = OS.getFileExtension(filename);
        // Lowercased so that "MP3" or "M4A" also match.
        fileExtension = fileExtension.toLowerCase(Locale.US);
        return fileExtension.equals("3gp")
            || fileExtension.equals("mp4")
            || fileExtension.equals("m4a")
            || fileExtension.equals("mp3");
    }

    private AsyncTask<Void, Void, List<Record>> scan() {

        // An already running scan is reused instead of creating a second one.
        if (mScanTask != null) return mScanTask;

        return new AsyncTask<Void, Void, List<Record>>() {

            // This is built when the task object is created, on the calling thread.
            OldRecordsPredicate mDeletePred = new OldRecordsPredicate(App.get());

            @Override
            protected List<Record> doInBackground(Void... params) {
                List<Record> records = new ArrayList<>();
                for (Record.Source type : Record.Source.values()) {
                    File path = getPath(type);
                    if (!path.exists()) continue;

                    String[] files = path.list(sFilter);
                    // list() returns null when the directory cannot be read.
                    if (files == null) continue;

                    for (String file : files) {
                        Record rec = RecordsFileIO.fromFile(new File(path, file), true);
                        if (rec != null) {
                            // Records that match the predicate are deleted from disk instead of
                            // listed. Files that fromFile() cannot parse are skipped and left on
                            // disk.
                            if (!mDeletePred.shouldDelete(rec)) {
                                records.add(rec);
                            } else {
                                rec.getFile().delete();
                            }
                        }
                    }
                }

                RecordsStorage.sort(records);

                // This runs on the background thread, before the result is published.
                mApp.getTranscribeIndex().update(records);

                return records;
            }

            @Override
            protected void onPostExecute(List<Record> records) {
                // The new list and flags are swapped in under the lock, so getItems() sees either
                // the old list or the new one, never a mix.
                synchronized (RecordsStorage.this) {
                    mRecords = records;
                    mScanTask = null;
                    mNeedUpdate = false;
                }

                mApp.getGeoTags().update(records);
                mApp.getTranscribe().update(records);

                // notify client that file list has been updated
                EventBus.getDefault().post(new RecordsListUpdated());
            }
        };
    }

    public synchronized boolean isScanning() {
        return mScanTask != null;
    }

    /**
     * When the list is up to date, returns it right away. Otherwise starts a
     * rescan if none is running; when async == true, returns null and the new
     * list is reported later with a RecordsListUpdated message.
     * When async == false, blocks until the rescan is finished.
     */
    public List<Record> rescan(boolean async) {
        // Fast path without a scan, relying on mNeedUpdate being volatile. A copy, like the
        // blocking path's, so callers can iterate while records are added or removed.
        if (!mNeedUpdate) {
            return getItems();
        } else {
            AsyncTask<Void, Void, List<Record>> task;
            synchronized (RecordsStorage.this) {
                task = mScanTask;
            }
            if (task != null) {
                return async ? null : wait(task);
            } else {
                synchronized (RecordsStorage.this) {
                    // Checked again under the lock so two callers cannot both start a scan.
                    task = mScanTask;
                    if (task == null) {
                        mScanTask = scan();
                        task = mScanTask;
                        task.executeOnExecutor(mTaskEx);
                    }
                }
                return async || task == null
                               ? null
                               : wait(task);
            }
        }
    }

    /**
     * Blocks until the scan finishes and returns a copy. It returns null if the wait is
     * interrupted or the scan threw.
     */
    private static List<Record> wait(AsyncTask<Void, Void, List<Record>> task) {
        ArrayList<Record> list = null;
        try {
            list = new ArrayList<>(task.get());
        } catch (InterruptedException | ExecutionException e) {
            Logger.log("RecordsStorage.wait", e);
        }
        return list;
    }

    /**
     * Sorts records newest first. A record without a date is ordered by its
     * file's modification time.
     */
    public static void sort(List<Record> records) {
        // Newest first. A record with no date uses its file's lastModified(), and a missing file
        // gives 0, so that record sorts last.
        Collections.sort(records, new Comparator<Record>() {
            @Override
            public int compare(Record lhs, Record rhs) {
                Date l = lhs.getDate();
                Date r = rhs.getDate();
                if (l == null)
                    l = new java.util.Date(lhs.getFile().lastModified());
                if (r == null)
                    r = new java.util.Date(rhs.getFile().lastModified());
                return r.compareTo(l);
            }
        });
    }

    public synchronized List<Record> getItems() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<Record>(mRecords);
    }

    /** Get a set of sources presented in this storage object. */
    public synchronized Set<Record.Source> getSources() {
        Set<Record.Source> res = new HashSet<>(3);
        int max = Record.Source.values().length;
        for (Record rec : mRecords) {
            Record.Source source = rec.getSource();
            if (res.contains(source)) continue;
            res.add(source);
            // This stops early once every Source value has been seen.
            if (res.size() == max) break;
        }
        return res;
    }

    /**
     * Obtains the record by file. Never returns null; if the file is not in
     * the list of known records, a record is read from the file, or a new
     * empty one is created for it, and added to the list.
     */
    public synchronized Record getByFile(File file) {
        for (Record rec : mRecords) {
            if (rec.getFile().equals(file)) return rec;
        }
        // The record is appended at the end without re-sorting.
        Record rec = RecordsFileIO.fromFile(file, true);
        if (rec == null) {
            rec = new Record(file);
        }
        mRecords.add(rec);
        return rec;
    }

    /**
     * Lookup record in the cache. Returns null, if record with the given uuid
     * was not cached.
     */
    public synchronized Record get(UUID uuid) {
        for (Record record : mRecords) {
            if (record.getUUID().equals(uuid)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Lookup record in the cache. If *no such record was found*, rescan and
     * retry the search.
     */
    public Record getWithScan(UUID uuid) {
        Record record = get(uuid);
        if (record == null) {
            // This blocks the caller until a scan completes.
            List<Record> rescan = rescan(false);
            if (rescan == null) return null; // the scan failed or was interrupted
            for (Record rec : rescan) {
                if (rec.getUUID().equals(uuid)) {
                    return rec;
                }
            }
            return null;
        }
        return record;
    }

    public void onNewRecording(Record rec) {
        synchronized (this) {
            // Inserted at the front to match the newest-first order.
            mRecords.add(0, rec);
        }
        mApp.getGeoTags().update(getItems());
        mApp.getTranscribe().onNewRecording(rec);
    }

    public synchronized void invalidate() {
        mNeedUpdate = true;
    }

    /**
     * Delete record from the storage as well as from the disk.
     */
    public boolean delete(Record record) {
        // The list and indexes are only updated when the file was actually deleted.
        boolean deleted = record.getFile().delete();
        if (deleted) {
            synchronized (this) {
                mRecords.remove(record);
            }
            mApp.getGeoTags().remove(record);
            mApp.getTranscribe().remove(record);
            mApp.getTranscribeIndex().remove(record);
        }
        return deleted;
    }

    public void delete(Collection<Record> records) {
        ArrayList<Record> deleted = new ArrayList<>(records.size());
        for (Record r : records) {
            // Records whose file could not be deleted stay in the list and indexes.
            if (r.getFile().delete())
               deleted.add(r);
        }
        synchronized (this) {
            mRecords.removeAll(deleted);
        }
        mApp.getGeoTags().remove(deleted);
        mApp.getTranscribe().remove(deleted);
        mApp.getTranscribeIndex().remove(deleted);
    }

    public void onRecordImported(Record record) {
        mApp.getTranscribe().onRecordImported(record);
    }

    public void onImportComplete(List<Record> records) {
        if (!records.isEmpty()) {
            // This forces a rescan even if the list was current. The call returns at once, and the
            // result arrives as RecordsListUpdated.
            mNeedUpdate = true;
            rescan(true);
            mApp.getTranscribe().schedule();
        }
    }

    public synchronized boolean isEmpty() {
        return mRecords.isEmpty();
    }

    /** Insert an imported record into the records list, keeping it sorted. */
    public void onImported(Record rec) {
        synchronized (this) {
            mRecords.add(rec);
            // A full re-sort, since an imported record can have any date.
            sort(mRecords);
        }
        mApp.getGeoTags().update(getItems());
        mApp.getTranscribe().onNewRecording(rec);
    }

}
