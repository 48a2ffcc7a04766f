/*
 * Encodes three seconds of a 440 Hz mono sine wave through the native Lame calls in the order they
 * require: init, then encode for each chunk, then flush, then close. It then reads the file back
 * with mp3agic to check its length, sample rate and bitrate. A second test checks that a
 * LameEncoder whose output folder does not exist refuses to start.
 */
package com.pelvetor.recorder.recorder.encoding;

import com.mpatric.mp3agic.Mp3File;
import com.pelvetor.recorder.model.preferences.RecordProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LameTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encodesPcmIntoMp3() throws Exception {
        int rate = 44100;
        // Three seconds of 16-bit mono audio: 44100 × 3 = 132300 samples at two bytes each, so
        // 264600 bytes.
        byte[] pcm = new byte[rate * 3 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / rate));
            // Little-endian sample order: the low byte goes first and the high byte second.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }

        File file = tmp.newFile("note.mp3");
        // Each chunk holds 2048 samples, so this is LAME's usual worst case of 1.25 bytes per
        // sample plus 7200, which gives 9760 bytes.
        byte[] mp3buf = new byte[7200 + 2048 * 5 / 4];
        // The asserts at the end expect 44100 Hz and 128 kbps, which match the values passed here.
        Lame.init(rate, 1, rate, 128, 2);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int pos = 0; pos < pcm.length; pos += 4096) {
                byte[] chunk = Arrays.copyOfRange(pcm, pos, Math.min(pos + 4096, pcm.length));
                // The sample count is the byte count halved. The last chunk is only 264600 − 64 ×
                // 4096 = 2456 bytes, so 1228 samples.
                int n = Lame.encode(chunk, chunk.length / 2, mp3buf);
                assertTrue(n >= 0);
                out.write(mp3buf, 0, n);
            }
            // Flush writes the frames still held by the encoder into the same buffer; without it
            // the file would end short of three seconds.
            out.write(mp3buf, 0, Lame.flush(mp3buf));
        }
        Lame.close();

        Mp3File mp3 = new Mp3File(file);
        // The 100 ms tolerance absorbs the frame padding that the encoder adds.
        assertEquals(3000, mp3.getLengthInMilliseconds(), 100);
        assertEquals(rate, mp3.getSampleRate());
        assertEquals(128, mp3.getBitrate());
    }

    @Test
    public void encoderWithoutItsFolderFailsToStart() {
        // The "gone" folder is never created, so start has nowhere to write.
        LameEncoder enc = new LameEncoder(new File(tmp.getRoot(), "gone/note.mp3"), RecordProfile.fromString("mp3_16000_32000"));
        assertThrows(IllegalStateException.class, enc::start);
    }
}
