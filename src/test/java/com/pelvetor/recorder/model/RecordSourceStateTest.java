/*
 * Checks that per-source recording results survive reloading from their file and appear by source
 * name in the state text. A source with no report reads as null, and a later success replaces an
 * earlier failure.
 */
package com.pelvetor.recorder.model;

import android.media.MediaRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordSourceStateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportedSourcesPersistAndShowByName() {
        File file = new File(tmp.getRoot(), "rec_sources.bin");
        RecordSourceState state = new RecordSourceState(file);
        // Null, not false, marks a source that has never been reported.
        assertNull(state.isSourceSupported(MediaRecorder.AudioSource.VOICE_CALL));

        state.onRecordSourceFailed(MediaRecorder.AudioSource.VOICE_CALL);
        state.onRecordSourceFine(MediaRecorder.AudioSource.MIC);
        // The later success overrides the failure just recorded, and the reloaded state must show
        // TRUE.
        state.onRecordSourceFine(MediaRecorder.AudioSource.VOICE_CALL);

        RecordSourceState reloaded = new RecordSourceState(file);
        assertEquals(Boolean.TRUE, reloaded.isSourceSupported(MediaRecorder.AudioSource.VOICE_CALL));
        String text = reloaded.getStateString();
        // Sources are listed by their MediaRecorder constant names, one per line.
        assertTrue(text, text.contains("MIC: OK\n"));
        assertTrue(text, text.contains("VOICE_CALL: OK\n"));
    }
}
