package com.pelvetor.recorder.events;

/**
 * Signals that a recording session was completed.
 */
public class RecordingComplete {
    /**
     * Carries no data; the event type alone is the signal.
     */
    @SuppressWarnings("UnusedParameters")
    public RecordingComplete() {

    }
}
