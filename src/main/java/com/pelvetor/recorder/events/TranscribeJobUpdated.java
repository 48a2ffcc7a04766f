/*
 * Event wrapping a TranscribeState.Job in a final public field for subscribers to read.
 */
package com.pelvetor.recorder.events;

import com.pelvetor.recorder.transcribe.TranscribeState;

public class TranscribeJobUpdated {

    public final TranscribeState.Job job;

    public TranscribeJobUpdated(final TranscribeState.Job job) {
        this.job = job;
    }
}
