/*
 * Shows a diagnostics screen with installed recorders, the stored subscription, transcribe-search
 * and GPS-collector stats, the running transcribe job count and the source state, plus buttons to
 * export, clear or reset each of them. onCreate reads the records root into mRootPath, which
 * export uses as the destination for copied files, and wires every button. onResume and
 * clearTranscribeJobs both call refreshUI. The trim test lets the user pick a directory, then a
 * background task scans its per-source subfolders, trims each recording of 60000 ms or longer into
 * a sibling "trimmed" folder, checks each result against a 5000 ms tolerance and appends the
 * outcome to a log there.
 */
package com.pelvetor.recorder.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.common.io.Files;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.gpscollector.GPSCollectorStorage;
import com.pelvetor.recorder.importing.Flow;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.RecordsStorage;
import com.pelvetor.recorder.model.search.TextSearch;
import com.pelvetor.recorder.transcribe.TranscribeState;
import com.pelvetor.recorder.transcribe.subscription.Subscription;
import com.pelvetor.recorder.utility.FileDialog;
import com.pelvetor.recorder.utility.RecorderDetector;
import com.pelvetor.recorder.utility.UI;
import com.pelvetor.recorder.utility.trim.Trimmer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class DiagnosticsActivity extends Activity {
    /**
     * Records root directory, set once in onCreate before any listener is attached; export copies
     * files directly into it.
     */
    private File mRootPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App app = App.get();
        mRootPath = app.getRecords().getRootPath();

        setContentView(R.layout.activity_diagnostic);
        findViewById(R.id.export_jobs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportTranscribeJobs();
            }
        });
        findViewById(R.id.clear_jobs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTranscribeJobs();
            }
        });

        // recorders
        {
            // Each detected recorder's name goes on its own line, so an empty array leaves the
            // label blank.
            RecorderDetector.RecorderInfo[] installed = RecorderDetector.getInstalled(getApplicationContext());
            StringBuilder names = new StringBuilder();
            for (RecorderDetector.RecorderInfo info : installed) {
                names.append(info.name).append("\n");
            }
            UI.setText(this, R.id.installed_recorders, names.toString());
        }

        // subscription
        {
            final Subscription stored = Subscription.getStored(this);
            // With no stored subscription the label reads "none" and the share button is hidden,
            // so its listener is attached only when there is a subscription to pass to
            // shareSubscription.
            UI.setText(this, R.id.subscription_version, stored == null ? "none" : stored.sku);
            View subBtn = findViewById(R.id.share_subscription);
            subBtn.setVisibility(stored == null ? View.GONE : View.VISIBLE);
            if (stored != null) {
                subBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareSubscription(stored);
                    }
                });
            }
        }

        // transcribe search
        {
            final TextSearch transcribeIndex = app.getTranscribeIndex();
            UI.setText(this, R.id.search_details, transcribeIndex.getStats());
            View searchResetBtn = findViewById(R.id.search_reset);
            searchResetBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stats are read again after the reset so the label matches the emptied
                    // index.
                    transcribeIndex.reset();
                    UI.setText(DiagnosticsActivity.this, R.id.search_details, transcribeIndex.getStats());
                }
            });
        }

        // GPS collector
        final GPSCollectorStorage gpsCollector = app.getGPSCollector();
        UI.setText(this, R.id.gps_details, gpsCollector.getStats());
        findViewById(R.id.gps_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportGPS(gpsCollector);
            }
        });
        findViewById(R.id.gps_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stats are re-read right after clearing because refreshUI does not redraw this
                // label; only onCreate and this button set it.
                gpsCollector.clear();
                UI.setText(DiagnosticsActivity.this, R.id.gps_details, gpsCollector.getStats());

            }
        });

        // test trim/split
        findViewById(R.id.test_trim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             testTrim();
            }
        });

    }

    private void exportGPS(GPSCollectorStorage gpsCollector) {
        File file = gpsCollector.getFile();
        export(file, "gps.json");
    }

    /**
     * Copies file into the records root under the name toFile, replacing any earlier export with
     * that name. A missing source only produces a toast. An IOException is printed and no toast is
     * shown.
     */
    private void export(File file, String toFile) {
        if (!file.exists()) {
            notifyToast("Nothing to export");
        } else {
            try {
                File outFile = new File(mRootPath, toFile);
                Files.copy(file, outFile);
                notifyToast("Exported " + outFile.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void shareSubscription(Subscription stored) {
        // The body holds the sku and token as plain text, and the system chooser lets the user
        // pick the app that sends it.
        StringBuilder body = new StringBuilder();
        body.append("Keep this information private! Leaking can lead to subscription invalidation and money loss.\n")
                .append("sku:").append(stored.sku).append('\n')
                .append("token: ").append(stored.token);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subscription private token");
        sendIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
        startActivity(Intent.createChooser(sendIntent, "Send via"));

    }

    private void exportTranscribeJobs() {
        // The jobs file is read from the app's private files directory and exported under the same
        // name into the records root.
        File jobs = new File(getFilesDir(), "transcribe.json");
        export(jobs, "transcribe.json");
    }

    private void clearTranscribeJobs() {
        App app = App.get();
        // Every job is cancelled first so that refreshUI, which re-reads the job list, shows the
        // new count.
        app.getTranscribe().cancelAll();
        refreshUI();
    }

    private void notifyToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshUI();
    }

    /**
     * Only the job count and source state are redrawn here. The other labels are set in onCreate
     * or by their own buttons.
     */
    private void refreshUI() {
        App app = App.get();
        TranscribeState transcribe = app.getTranscribe();
        List<TranscribeState.Job> jobs = transcribe.getJobs();
        UI.setText(this, R.id.transcribe_jobs, "Running jobs:" + jobs.size());
        UI.setText(this, R.id.source_details, app.getSourceState().getStateString());
    }

    private void testTrim() {
        // The picker starts at the records root, accepts directories only and filters shown files
        // by the formats Flow supports. The chosen directory goes to testTrim(File).
        FileDialog openDialog = new FileDialog(this, App.get().getRecords().getRootPath())
                .setDirOnly(true).setTitle("Pick recordings directory")
                .setFileEndsWith(Flow.getSupportedFormats())
                .setFileListener(new FileDialog.FileSelectedListener() {
                    @Override
                    public void fileSelected(File file) {
                        testTrim(file);
                    }
                });
        openDialog.showDialog();
    }

    private void testTrim(File dir) {
        // Progress values are single strings that become the dialog title, and the task produces
        // no result.
        AsyncTask<File,String,Void> asyncTask = new AsyncTask<File,String,Void>() {
            Dialog mDialog;
            private File mLogFile;
            // Filters on the file name alone, through RecordsStorage.isSupportedFile.
            private final FilenameFilter sFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return RecordsStorage.isSupportedFile(filename);
                }
            };

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mDialog = new ProgressDialog(DiagnosticsActivity.this);
                mDialog.setTitle("Starting...");
                mDialog.setCancelable(true);
                // Cancelling the dialog cancels the task with interruption. The file loop only
                // checks isCancelled between files.
                mDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                cancel(true);
                            }
                        }
                );
                mDialog.show();

            }

            @Override
            protected Void doInBackground(File... params) {
                // Output goes to a "trimmed" folder beside the chosen directory, which is read
                // from the enclosing method's dir, not from params.
                File outDir = new File(dir.getParent(), "trimmed");

                try {

                    publishProgress("Preparing directory...");
                    // An existing folder is emptied so the log and outputs reflect only this run.
                    // If the folder can't be created, the task ends without a log and
                    // onPostExecute still dismisses the dialog.
                    if (outDir.exists()) {
                        FileUtils.cleanDirectory(outDir);
                    } else if (!outDir.mkdirs()) {
                        return null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                // Set only once the folder exists, because writeToFile opens this path in append
                // mode.
                mLogFile = new File(outDir, "log.txt");


                publishProgress("Scanning...");
                ArrayList<File> files = new ArrayList<File>();
                // Looks in one subfolder per Record.Source value, named by its toString. Missing
                // subfolders are skipped, and a null listing adds nothing.
                for (Record.Source type : Record.Source.values()) {
                    File path = new File(dir, type.toString());
                    if (path.exists()) {
                        File[] ff = path.listFiles(sFilter);
                        if (ff != null) {
                            files.addAll(Arrays.asList(ff));
                        }
                    }
                }

                writeToFile("" + files.size() + "files found\n");

                if (!isCancelled()) {
                    for (File f: files) {
                        // A file that is already being processed finishes before cancellation
                        // stops the loop.
                        if (isCancelled()) {
                            break;
                        }
                        publishProgress("Processing " + f.getName());
                        StringBuilder log = new StringBuilder(f.toString()).append("\n");
                        try {
                            int duration = getDuration(f);
                            log.append("Original duration: ").append(duration).append("\n");

                            // Anything under one minute is logged and left alone. For example,
                            // 45000 ms logs "No need to trim". A -1 result from
                            // MediaPlayer.getDuration, meaning no duration, also lands here.
                            if (duration<60000L) {
                                log.append("No need to trim\n");
                            }
                            else {
                                File out = new File(outDir, f.getName());
                                // A false return and a missing output file are logged as separate
                                // cases, so the log tells whether the trimmer reported failure or
                                // claimed success without writing.
                                boolean ok = Trimmer.trim(f, out, 60000L, duration);

                                if (!ok) {
                                    log.append("Trim failed\n");
                                } else if (!out.exists()) {
                                    log.append("Missing output\n");
                                } else {
                                    int dur = getDuration(out);
                                    log.append("Trimmed duration: ").append(dur);

                                    // Example: a 63200 ms result gives diff 3200, which is within
                                    // the 5000 ms tolerance, while 66000 ms gives 6000 and is
                                    // flagged as out of range.
                                    long diff = Math.abs(dur - 60000L);
                                    if (diff > 5000L) {
                                        log.append(" is out of range:").append(diff);
                                    }
                                    log.append("\n");
                                }
                            }
                        } catch (Exception e) {
                            // An exception for one file is written into that file's log entry, and
                            // the loop moves on to the next file.
                            e.printStackTrace();
                            log.append("Exception: ").append(e.toString());
                        }
                        log.append("\n");
                        writeToFile(log.toString());
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                // Only the first value is used; every publishProgress call here passes exactly one
                // string.
                mDialog.setTitle(values[0]);
            }

            // Prepares a MediaPlayer only to read the duration in milliseconds. It is released in
            // finally even when setDataSource or prepare throws, and the exception then reaches
            // the caller's catch.
            private int getDuration(File f) throws IOException {
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(f.toString());
                    mp.prepare();
                    return mp.getDuration();
                } finally {
                    mp.release();
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                mDialog.dismiss();
            }

            // Reopens the log in append mode on every call, so entries build up in processing
            // order across the run. The text is encoded with the platform default charset.
            private synchronized void writeToFile(String msg) {
                try {
                    FileOutputStream stream = new FileOutputStream(mLogFile, true);
                    stream.write(msg.getBytes());
                    stream.close();
                } catch (IOException e) {

                }
            }
        };

        // Each run gets its own single-thread executor, so it does not queue behind other
        // AsyncTasks on the shared serial executor. Shut down, it ends its thread after the run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        asyncTask.executeOnExecutor(executor, dir);
        executor.shutdown();
    }
}
