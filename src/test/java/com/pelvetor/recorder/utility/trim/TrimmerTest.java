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

        assertTrue(Trimmer.trim(in, out, 60000, 90000));
        assertEquals(60000, new Mp3File(out).getLengthInMilliseconds(), 1000);
    }

    @Test
    public void cutsM4aTo60s() throws Exception {
        File in = Audio.tone(new File(tmp.getRoot(), "call.m4a"), 90);
        File out = new File(tmp.getRoot(), "cut.m4a");

        assertTrue(Trimmer.trim(in, out, 60000, 90000));
        try (IsoFile iso = new IsoFile(out.getPath())) {
            MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            assertEquals(60000, mvhd.getDuration() * 1000 / mvhd.getTimescale(), 100);
        }
        Audio.decodedMd5(out);
    }
}
