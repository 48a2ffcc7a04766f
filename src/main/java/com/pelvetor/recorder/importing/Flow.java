/*
 * Imports an external audio file as a record. The file's metadata is extracted, filtered by an
 * optional predicate, and rejected if it has no source. A name is then built for it, and the file
 * is staged in an "import" folder under the storage root. AMR is converted to MP4, and the other
 * supported extensions are copied unchanged. The metadata is written into the staged file and
 * re-read as a check. The staged file is then renamed to a unique name in the source's folder. The
 * Activity overload runs this on a background executor behind a progress dialog and opens the
 * result in MainActivity.
 */
package com.pelvetor.recorder.importing;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.common.io.Files;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.importing.amr.Amr2MP4;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.RecordsStorage;
import com.pelvetor.recorder.model.io.OldRecordsPredicate;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.recorder.CallRecordService;
import com.pelvetor.recorder.recorder.VoiceRecordService;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Flow {
    /**
     * Returns null on any failed step. It also returns null for an unsupported extension, because
     * r is then never assigned. The staging and destination folders are still created first.
     */
    public static Record importFile(Context context, File file, OldRecordsPredicate predicate) {
        Record rec = MetaExtractor.extract(context, file);
        if (rec == null)
            return null;

        // A null predicate means no filtering, as in the single-file import below.
        if (predicate != null && !predicate.shouldImport(rec))
            return null;

        if (rec.getSource() == null) // we can't deal with unknown type
            return null;

        Preferences pfs = new Preferences(context);
        RecordsStorage rstorage = App.get().getRecords();
        File root = rstorage.getRootPath();
        File tmp = new File(root, "import");
        if (!OS.ensureDir(tmp))
            return null;

        File dstPath = rstorage.getPath(rec.getSource());
        if (!OS.ensureDir(dstPath))
            return null;

        // The record points at the source file here. writeMeta later points it at the staged file
        // and then at the final file.
        rec.setFile(file);

        String name;
        // Notes are named by the voice recorder's rule. Call records use the user's configured
        // file prefixes.
        if (Record.Source.Note == rec.getSource()) {
            name = VoiceRecordService.genFileName(rec);
        } else {
            Set<String> prefix = pfs.getFilePrefix();
            name = CallRecordService.genFileName(prefix, rec);
        }

        // The staging and destination files share one name. The destination is only made unique at
        // rename time.
        tmp = new File(tmp, name);
        File dst = new File(dstPath, name);

        // Lowercasing makes extensions such as ".MP3" match the checks below.
        String filename = file.getName().toLowerCase(Locale.getDefault());
        Record r = null;

        if (filename.endsWith(".amr")) {
            r = importAMR(file, rec, tmp, dst);
        } else if (filename.endsWith(".mp3")) {
            r = importBasic(file, rec, tmp, dst);
        } else if (filename.endsWith(".mp4") || filename.endsWith(".m4a")) {
            r = importBasic(file, rec, tmp, dst);
        } else if (filename.endsWith(".3gp")) {
            r = importBasic(file, rec, tmp, dst);
        }

        return r;
    }

    /**
     * FolderImportTask filters files with this list, so it must stay in step with the extension
     * branches in importFile.
     */
    static public String[] getSupportedFormats() {
        return new String[]{".amr", ".mp3", ".mp4", ".m4a", ".3gp"};
    }

    /**
     * Both paths switch to an mp4 extension because the converter writes MP4. The finally block
     * deletes the staged file. After a successful rename, nothing remains at that path.
     */
    static private Record importAMR(File src, Record rec, File tmp, File dst) {
        try {
            tmp = OS.setExtension(tmp, "mp4"); // converted output is mp4
            dst = OS.setExtension(dst, "mp4");

            Amr2MP4.convert(src.getAbsolutePath(), tmp.getAbsolutePath());

            return writeMeta(rec, tmp, dst);
        } catch (IOException e) {
            Logger.log("importAMR", e);
        } finally {
            tmp.delete();
        }

        return null;
    }

    /**
     * Copies the file byte for byte into staging. The finally block deletes the staging copy on
     * failure; after a successful rename, that path no longer exists.
     */
    static private Record importBasic(File src, Record rec, File tmp, File dst) {
        try {
            Files.copy(src, tmp);

            return writeMeta(rec, tmp, dst);
        } catch (IOException e) {
            Logger.log("importBasic", e);
        } finally {
            tmp.delete();
        }

        return null;
    }

    static private Record writeMeta(Record rec, File tmp, File dst) {
        // The record must point at the staged file so that toFile writes the metadata into it
        // rather than into the source.
        rec.setFile(tmp);
        if (!RecordsFileIO.toFile(rec)) {
            return null;
        }

        // Re-reading confirms that the written metadata can be parsed before the file is moved
        // into storage.
        Record r = RecordsFileIO.fromFile(tmp, true);
        if (r == null) // double check
            return null;

        // make unique and set final!
        dst = OS.makeUnique(dst);
        // A failed rename leaves the record pointing at the staged file, which the caller's
        // finally block then deletes.
        if (!tmp.renameTo(dst))
            return null;

        rec.setFile(dst);

        return rec;
    }

    /**
     * Single-file import driven from the UI. The dialog blocks interaction, the import runs off
     * the main thread, and the result is shown or reported back on the main thread.
     */
    static public void importFile(final Activity activity, final File file) {
        AsyncTask<File, Void, Record> task = new AsyncTask<File, Void, Record>() {
            Dialog mDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mDialog = new ProgressDialog(activity);
                mDialog.setTitle(R.string.importing);
                // Not cancelable, so the user cannot dismiss it while the file is still being
                // written.
                mDialog.setCancelable(false);
                mDialog.show();
            }

            @Override
            protected Record doInBackground(File... params) {
                // No predicate is passed, so a manually chosen file is never skipped as an old
                // record.
                Record rec = importFile(activity, file, null);
                if (rec == null)
                    return null;

                RecordsStorage rstorage = App.get().getRecords();
                // Registers the new record with storage while still on the background thread.
                rstorage.onImported(rec);

                return rec;
            }

            @Override
            protected void onPostExecute(Record rec) {
                super.onPostExecute(rec);
                mDialog.dismiss();
                // A null result covers every failure path of importFile, including unsupported
                // formats.
                if (rec == null) {
                    Toast.makeText(activity, R.string.notimported, Toast.LENGTH_LONG).show();
                } else if (activity instanceof MainActivity) {
                    MainActivity main = (MainActivity) activity;
                    // set Record to playback
                    main.onRecordingPicked(rec, null);
                }
            }
        };

        // Each call runs on its own new single-thread executor, whose thread ends after the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        task.executeOnExecutor(executor, file);
        executor.shutdown();
    }
}
