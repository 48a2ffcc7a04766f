/*
 * Checks how Transformer.decode turns "start,end,items" lines into Transcription entries. Within
 * an entry, W items are word variants sorted by weight, N items give a pause and S items give a
 * sentence end. It also checks how optional "time,speaker" diarization points become speaker lines
 * and a matched speaker index.
 */
package com.pelvetor.recorder.transcribe;

import com.pelvetor.recorder.model.Transcription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TransformerTest {

    @Test
    public void decodesTranscriptLines() {
        // With no diarization list, lines and matchedSpeakerIdx both stay null even though 2 is
        // passed.
        Transcription t = Transformer.decode(Arrays.asList(
                "0,400,W:0.1:hallo|W:0.9:Hello", "400,900,N:0.5", "900,950,S:1"), null, 2);

        assertEquals(3, t.entries.length);
        assertEquals(400, t.entries[1].start);
        assertEquals(950, t.entries[2].end);
        // highest weight first, lower-cased; a pause is "", a sentence end null
        assertArrayEquals(new String[]{"hello", "hallo"}, t.entries[0].variants);
        assertArrayEquals(new String[]{""}, t.entries[1].variants);
        assertArrayEquals(new String[]{null}, t.entries[2].variants);
        assertNull(t.lines);
        assertNull(t.matchedSpeakerIdx);
    }

    @Test
    public void diarizationPointsCloseSegmentsAndLastRunsToTheEnd() {
        // Speaker 1 starts at 0 and the speaker-0 point closes that line at 500. Speaker 2 starts
        // at 800 and runs to the last word's end, 2000, so the result has two lines and no line
        // for speaker 0.
        Transcription t = Transformer.decode(Arrays.asList("0,400,W:1:a", "400,2000,W:1:b"),
                Arrays.asList("0,1", "500,0", "800,2"), 1);

        assertEquals(2, t.lines.length);
        assertEquals(1, t.lines[0].speaker);
        assertEquals(0, t.lines[0].start);
        assertEquals(500, t.lines[0].end);
        assertEquals(2, t.lines[1].speaker);
        assertEquals(800, t.lines[1].start);
        assertEquals(2000, t.lines[1].end);
        // The matched index equals the 1 passed as the third argument.
        assertEquals(Integer.valueOf(1), t.matchedSpeakerIdx);
    }
}
