/*
 * Trims generated MP3 and M4A tones with Trimmer.trim and measures the results with mp3agic,
 * ffprobe or mp4parser. The MP3 cases cover a repeat cut into the same output, a cut longer than
 * the file, and a VBR input whose original length header must not survive. The ffprobe helper runs
 * an external process and fails the test on a nonzero exit.
 */
package com.pelvetor.recorder.utility.trim;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.mpatric.mp3agic.Mp3File;
import com.pelvetor.recorder.Audio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrimmerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cutsMp3To60s() throws Exception {
        File in = Audio.tone(new File(tmp.getRoot(), "call.mp3"), 90);
        File out = new File(tmp.getRoot(), "cut.mp3");

        // The arguments are the cut length and the given total length, both in ms: keep 60000 of a
        // 90000 ms file. Each check allows 1000 ms.
        assertTrue(Trimmer.trim(in, out, 60000, 90000));
        assertEquals(60000, new Mp3File(out).getLengthInMilliseconds(), 1000);
        // cut again, shorter, into the same file
        assertTrue(Trimmer.trim(in, out, 30000, 90000));
        // Overwriting the earlier 60 s output must leave only the new 30 s.
        assertEquals(30000, new Mp3File(out).getLengthInMilliseconds(), 1000);
        // a cut past its end, up to its given length, copies it whole
        assertTrue(Trimmer.trim(in, out, 95000, 95000));
        // A 95000 ms cut of a file given as 95000 ms, whose real length is 90 s, yields the whole
        // 90 s.
        assertEquals(90000, new Mp3File(out).getLengthInMilliseconds(), 1000);
    }

    @Test
    public void cutsVbrMp3To60sWithoutTheOldLengthHeader() throws Exception {
        File in = Audio.tone(new File(tmp.getRoot(), "import.mp3"), 90, "-q:a", "5"); // VBR, with a Xing frame
        File out = new File(tmp.getRoot(), "cut.mp3");

        assertTrue(Trimmer.trim(in, out, 60000, 90000));
        // The formula assumes 576 samples per frame at 16000 Hz, so 60 s is about 1667 packets.
        // The check allows 1 s either way.
        assertEquals(60, Integer.parseInt(probe(out, "-count_packets", "stream=nb_read_packets")) * 576 / 16000.0, 1);
        assertTrue(Double.parseDouble(probe(out, "format=duration")) < 61); // players no longer read 90 s
    }

    private static String probe(File file, String... entries) throws Exception {
        // Every entry but the last is passed as a plain option, and the last becomes
        // -show_entries. For example, ("-count_packets", "stream=nb_read_packets") gives: ffprobe
        // -v error -count_packets -show_entries stream=nb_read_packets -of csv=p=0 file.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        cmd.addAll(Arrays.asList(entries).subList(0, entries.length - 1));
        cmd.addAll(Arrays.asList("-show_entries", entries[entries.length - 1], "-of", "csv=p=0", file.getPath()));
        Process p = new ProcessBuilder(cmd).start();
        // Output is read to its end before waitFor, so a full pipe cannot stall the process. The
        // csv=p=0 format leaves only the bare value.
        String out = new String(com.google.common.io.ByteStreams.toByteArray(p.getInputStream()), "UTF-8").trim();
        assertEquals(0, p.waitFor());
        return out;
    }

    @Test
    public void cutsM4aTo60s() throws Exception {
        File in = Audio.tone(new File(tmp.getRoot(), "call.m4a"), 90);
        File out = new File(tmp.getRoot(), "cut.m4a");

        assertTrue(Trimmer.trim(in, out, 60000, 90000));
        try (IsoFile iso = new IsoFile(out.getPath())) {
            MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            // The movie header's duration divided by its timescale, times 1000, gives ms, which
            // must be within 100 ms of 60000.
            assertEquals(60000, mvhd.getDuration() * 1000 / mvhd.getTimescale(), 100);
        }
        // The hash is not compared: decoding only has to succeed without throwing.
        Audio.decodedMd5(out);
    }
}
