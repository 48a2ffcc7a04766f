/*
 * Checks that a profile string of the form codec_rate_bitrate is parsed into MIME type, file
 * extension, sample rate and bitrate, and that only offered sample rates pass validation.
 */
package com.pelvetor.recorder.model.preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordProfileTest {

    @Test
    public void parsesCodecRateAndBitrate() {
        RecordProfile mp3 = RecordProfile.fromString("mp3_22050_64000");
        assertEquals("audio/mp3", mp3.getMime());
        assertEquals(".mp3", mp3.getExt());
        assertEquals(22050, mp3.getSampleRate());
        assertEquals(64000, mp3.getBitrate());

        // A codec that is not recognised and has no bitrate part still gives the parsed rate of
        // 44100. It falls back to the AAC MIME type and the .m4a extension.
        RecordProfile bad = RecordProfile.fromString("ogg_44100");
        assertEquals("audio/mp4a-latm", bad.getMime());
        assertEquals(".m4a", bad.getExt());
        assertEquals(44100, bad.getSampleRate());
    }

    @Test
    public void onlyOfferedSampleRatesAreValid() {
        assertTrue(RecordProfile.isValidSampleRate(44100));
        assertFalse(RecordProfile.isValidSampleRate(7));
    }
}
