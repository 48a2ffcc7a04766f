package com.pelvetor.recorder.events;

/**
 * Voiceprint database was updated
 */
public class VoiceprintUpdated {
    /**
     * Carries no data; the event type alone is the signal.
     */
    @SuppressWarnings("UnusedParameters")
    public VoiceprintUpdated() { }
}
