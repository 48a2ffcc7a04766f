/*
 * Drives the diagnostics screen through each subsystem it reports on. First it puts the app into a
 * known state: an installed ACR package, a stored subscription, a 70-second note and a 5-second
 * call, one search, one GPS entry, one transcription job, and a failed audio source. It then
 * checks each summary text, presses each action button and checks the files and texts these leave.
 * Last, it runs the trim test over the records folder, feeding Robolectric's MediaPlayer the real
 * MP4 durations, and checks the picker again once that folder is deleted.
 */
package com.pelvetor.recorder.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaRecorder;
import android.widget.ListView;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.gpscollector.GPSCollectorStorage;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.transcribe.subscription.Subscription;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {
    @Test
    public void showsEachSubsystemAndActsOnIt() throws Exception {
        App app = App.get();
        PackageInfo acr = new PackageInfo();
        acr.packageName = "com.nll.acr";
        // Registers the package with the shadow package manager, so the installed-recorders list
        // shows its label.
        shadowOf(app.getPackageManager()).installPackage(acr);
        new Subscription("tok", "sub_monthly", true).store(app);
        Record longNote = Fixtures.record(Record.Source.Note, null, 70, ".m4a");
        final File shortCall = Fixtures.record(Record.Source.CallIncoming, null, 5, ".m4a").getFile();
        // A search over the note builds the search metadata, which gives the "Meta count 1"
        // checked below.
        app.getTranscribeIndex().find(Collections.singletonList(longNote), "hello");
        // a call entry as GPSCollectorService stores it (its class is package-private)
        Constructor<?> entry = Class.forName("com.pelvetor.recorder.gpscollector.CallGPSEntry").getDeclaredConstructor();
        // The entry class is package-private, so the constructor has to be made accessible before
        // newInstance().
        entry.setAccessible(true);
        // add() is found by its parameter type, taken from the constructor's declaring class, and
        // is invoked on the app's GPS collector.
        GPSCollectorStorage.class.getMethod("add", entry.getDeclaringClass()).invoke(app.getGPSCollector(), entry.newInstance());
        // Importing the note queues one transcription job, the "Running jobs:1" checked below.
        app.getTranscribe().onRecordImported(longNote);
        app.getSourceState().onRecordSourceFailed(MediaRecorder.AudioSource.VOICE_CALL);

        DiagnosticsActivity a = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        assertEquals("Call Recorder - ACR\n", text(a, R.id.installed_recorders));
        assertEquals("sub_monthly", text(a, R.id.subscription_version));
        assertTrue(text(a, R.id.search_details).startsWith("Meta count 1\n"));
        assertEquals("Entries collected: 1", text(a, R.id.gps_details));
        assertEquals("Running jobs:1", text(a, R.id.transcribe_jobs));
        assertEquals("VOICE_CALL: Failed\n", text(a, R.id.source_details));

        a.findViewById(R.id.share_subscription).performClick();
        // The share button starts a chooser, so the real share intent is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("sku:sub_monthly\ntoken: tok"));
        a.findViewById(R.id.search_reset).performClick();
        assertTrue(text(a, R.id.search_details).contains("Meta count 0\nIndex size 0\nMeta cache: missing"));

        File root = app.getRecords().getRootPath();
        // Both exports run before both clears, so gps.json and transcribe.json are written while
        // the entries still exist.
        a.findViewById(R.id.gps_export).performClick();
        a.findViewById(R.id.export_jobs).performClick();
        a.findViewById(R.id.gps_clear).performClick();
        a.findViewById(R.id.clear_jobs).performClick();
        assertTrue(FileUtils.readFileToString(new File(root, "gps.json"), "UTF-8").startsWith("[{"));
        assertTrue(FileUtils.readFileToString(new File(root, "transcribe.json"), "UTF-8").contains(longNote.getUUID().toString()));
        assertEquals("Entries collected: 0", text(a, R.id.gps_details));
        assertEquals("Running jobs:0", text(a, R.id.transcribe_jobs));

        // the trim test over the picked folder, with the durations MediaPlayer would read
        final File trimmed = new File(root.getParentFile(), "trimmed");
        final File[] media = {longNote.getFile(), shortCall, new File(trimmed, longNote.getFile().getName())};
        // The shadow MediaPlayer reads no files. This provider gives each known path its duration
        // from the MP4 header and returns null for any other path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File f : media)
                if (source.equals(DataSource.toDataSource(f.getPath())))
                    return new ShadowMediaPlayer.MediaInfo(duration(f), 0);
            return null;
        });
        a.findViewById(R.id.test_trim).performClick();
        // The first dialog is the folder picker; its select button picks the shown folder and
        // starts the trim.
        ShadowDialog.getLatestDialog().findViewById(R.id.select).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Idles the main looper every 20 ms until the progress dialog closes, or until 60 seconds
        // have passed, so the test cannot hang.
        for (long end = System.currentTimeMillis() + 60000; progress.isShowing() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(getMainLooper()).idle();
        String log = FileUtils.readFileToString(new File(trimmed, "log.txt"), "UTF-8");
        // The note and the call are the two files found. The 5-second call needs no trim, while
        // the 70-second note is cut.
        assertTrue(log.startsWith("2files found\n"));
        assertTrue(log.contains("No need to trim"));
        // (?s) lets ".*" span lines. The trimmed length may land anywhere from 59000 to 60999 ms,
        // because the cut follows sample boundaries.
        assertTrue(log.matches("(?s).*Original duration: 70000\nTrimmed duration: (59|60)\\d{3}\n.*"));

        // the records folder removed meanwhile: the picker still opens, with a way up
        FileUtils.deleteDirectory(root);
        a.findViewById(R.id.test_trim).performClick();
        // The first row is "..", so the parent folder can still be reached.
        assertEquals("..", ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getAdapter().getItem(0));
    }

    private static String text(DiagnosticsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Duration in milliseconds from the movie header: a header duration of 70000 at timescale 1000
     * gives 70000. Checked exceptions are wrapped because the lambda above cannot throw them.
     */
    private static int duration(File f) {
        try (IsoFile iso = new IsoFile(f.getPath())) {
            MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            return (int) (mvhd.getDuration() * 1000 / mvhd.getTimescale());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
