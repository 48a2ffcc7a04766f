/*
 * Background task that imports every supported audio file under a root folder, excluding the skip
 * subtree. First it rescans existing records to collect their import-source paths. Then it walks
 * the tree depth-first without recursion and collects files whose absolute path is not already in
 * that set. Each file goes through Flow.importFile with an old-records predicate, with pause,
 * cancel and throttled progress. A non-empty result, whether complete or cut short by cancel,
 * clears the GPS collector and notifies records storage.
 */
package com.pelvetor.recorder.importing;

import android.content.Context;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.RecordsStorage;
import com.pelvetor.recorder.model.io.OldRecordsPredicate;
import com.pelvetor.recorder.utility.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutionException;

public class FolderImportTask extends ProgressTask<Object, List<Record>> {
    private final File root;
    /**
     * Compared as a canonical path with a trailing separator, so excluding "/a/rec" does not also
     * exclude "/a/records".
     */
    private final File skip;
    /**
     * Files whose import returned null are collected here, including those the predicate rejected.
     */
    private final ArrayList<File> failed = new ArrayList<>();

    public FolderImportTask(Context context, File root, File skip) {
        super(context, true);
        this.root = root;
        this.skip = skip;
    }

    @Override
    protected List<Record> doInBackground(Object... empty) {
        // A missing root yields null, and handleResult then does nothing.
        if (!root.exists()) // no Recordings folder no scan necessary
            return null;

        try {
            HashSet<String> imported = getImported();
            if (isCancelled())
                return null;
            ArrayList<File> files = scan(imported);
            if (files == null || files.isEmpty())
                return null;
            return importAll(files);
        } catch (ExecutionException | InterruptedException | IOException e) {
            Logger.log("FolderImportTask", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(List<Record> res) {
        super.onPostExecute(res);
        handleResult(res);
    }

    @Override
    protected void onCancelled(List<Record> res) {
        super.onCancelled(res);
        handleResult(res);
    }

    private void handleResult(List<Record> res) {
        // With nothing imported, neither the GPS collector nor storage is touched.
        if (res == null || res.isEmpty())
            return;
        App app = App.get();
        if (app != null) {
            app.getGPSCollector().clear();
            RecordsStorage records = app.getRecords();
            // Runs after each record has already been reported through onRecordImported during the
            // loop.
            records.onImportComplete(res); // important notification, that we are done with a batch import
        }
    }

    // create list of importable files(with given extension) which does not have
    // imported record with same 'import source' field value
    private ArrayList<File> scan(final HashSet<String> imported) throws ExecutionException, InterruptedException, IOException {
        publishProgress(new Progress(0, 0, R.string.find_files));

        // The trailing separator keeps the prefix check to whole path components.
        final String skipPath = skip.getCanonicalPath() + File.separator;
        final String[] supportedFormats = Flow.getSupportedFormats();
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String filename = pathname.getName().toLowerCase(Locale.getDefault());
                for (String format : supportedFormats) {
                    if (!filename.endsWith(format))
                        continue;
                    String path = pathname.getAbsolutePath();
                    // Matching uses the absolute path string as is, not the canonical path,
                    // against the import sources gathered in getImported.
                    return !imported.contains(path);
                }
                return false;
            }
        };

        FileFilter dirFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                try {
                    // Directories inside the skip tree are never pushed. If canonicalizing fails,
                    // the directory is left out.
                    return pathname.isDirectory() && !(pathname.getCanonicalPath() + File.separator).startsWith(skipPath);
                } catch (IOException e) {
                    Logger.log("FolderImportTask:scan", e);
                }
                return false;
            }
        };

        ArrayList<File> scan = new ArrayList<>();
        // An explicit stack gives a depth-first walk without recursion, so deep trees do not grow
        // the call stack.
        Stack<File> stack = new Stack<>();

        // non recursive directory scan
        stack.add(root);
        while (!stack.isEmpty()) {
            if (isCancelled())
                return null;
            File folder = stack.pop();

            // This check catches the root itself lying inside the skip tree, which dirFilter never
            // sees.
            if ((folder.getCanonicalPath() + File.separator).startsWith(skipPath))
                continue;

            // listFiles returns null on an I/O error or a non-directory; both cases are treated as
            // empty.
            File[] files = folder.listFiles(fileFilter);
            if (files != null && files.length > 0) {
                scan.addAll(Arrays.asList(files));
            }

            if (isCancelled())
                return null;

            File[] dirs = folder.listFiles(dirFilter);
            if (dirs != null && dirs.length > 0) {
                stack.addAll(Arrays.asList(dirs));
            }
        }

        return scan;
    }

    /**
     * Returns null only for an empty list. Otherwise it returns the imported records, which is the
     * partial list if cancelled.
     */
    public List<Record> importAll(ArrayList<File> scan) throws ExecutionException, InterruptedException {
        if (scan.isEmpty())
            return null;

        publishProgress(new Progress(0, scan.size(), R.string.importing));

        RecordsStorage records = App.get().getRecords();
        OldRecordsPredicate predicate = new OldRecordsPredicate(getContext());

        int cur = 0;
        final int total = scan.size();
        List<Record> res = new ArrayList<>(total);
        long last = 0;

        while (total != cur) {
            // Pausing polls every 100 ms and holds the loop before the cancel check and the next
            // file.
            while (isPaused()) {
                Thread.sleep(100);
            }
            if (isCancelled()) { // just return what we have done so far
                return res;
            }
            File file = scan.get(cur);
            // The predicate may reject a file as an old record, which also lands it in the failed
            // list.
            Record rec = Flow.importFile(getContext(), file, predicate);
            if (rec != null) {
                res.add(rec);
                records.onRecordImported(rec);
            } else {
                Logger.d("Import failed:" + file.toString());
                failed.add(file);
            }

            long cur_time = System.currentTimeMillis();
            // Progress is published at most once a second. Because last starts at 0, the first
            // file publishes at once with cur 0. The count shown is the index before the
            // increment.
            if (cur_time - last > 1000) {
                last = cur_time;
                publishProgress(new Progress(cur, total, R.string.importing));
            }

            cur++;
        }
        return res;
    }

    private HashSet<String> getImported() {
        // Uses a count of 0, the same as the scan phase's progress update.
        publishProgress(new Progress(0, 0, R.string.loading_recordings));
        RecordsStorage records = App.get().getRecords();
        List<Record> items = records.rescan(false);
        HashSet<String> imported = new HashSet<>();
        for (Record r : items) {
            String s = r.getImportSource();
            // Records without an import source, such as those recorded on the device, add nothing
            // to the set.
            if (s != null) {
                imported.add(s);
            }
        }
        return imported;
    }
}
