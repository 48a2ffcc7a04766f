/*
 * Tags a faststart M4A file that ends in an extra "uuid" atom, then reads the file back with
 * mp4parser. It checks that the title reached the ilst name box, that the "uuid" atom is still the
 * last top-level box, and that the decoded audio's MD5 is unchanged.
 */
package com.pelvetor.recorder.utility.tagging;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.googlecode.mp4parser.util.Path;
import com.pelvetor.recorder.Audio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Mp4ISOTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tagsMoovBeforeMdatKeepingAudioAndLastAtom() throws Exception {
        // The extra arguments ask for faststart layout, which puts moov ahead of mdat, the case
        // the test is named for.
        File file = Audio.tone(new File(tmp.getRoot(), "note.m4a"), 5, "-movflags", "+faststart");
        String audio = Audio.decodedMd5(file);
        // a record tag atom at the end, as Mp4Binary appends it
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            // The buffer makes a 28-byte box: a 4-byte size of 28, the type "uuid", then 20 zero
            // bytes. It is appended to the end of the file.
            out.write(ByteBuffer.allocate(28).putInt(28).put("uuid".getBytes("ISO-8859-1")).array());
        }

        assertTrue(Mp4ISO.write(file, "Pelvetor Recorder", "Memos", "Lunch"));

        try (IsoFile iso = new IsoFile(file.getPath())) {
            AppleNameBox name = Path.getPath(iso.getMovieBox(), "udta/meta/ilst/©nam");
            assertEquals("Lunch", name.getValue());
            List<Box> boxes = iso.getBoxes();
            // The appended atom must remain last after the tags are rewritten.
            assertEquals("uuid", boxes.get(boxes.size() - 1).getType());
        }
        // Matching MD5s of the decoded audio show that tagging did not touch the samples.
        assertEquals(audio, Audio.decodedMd5(file));
    }
}
