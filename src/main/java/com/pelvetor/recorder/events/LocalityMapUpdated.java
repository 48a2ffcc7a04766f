package com.pelvetor.recorder.events;

/**
 * Broadcast that the locality map was updated.
 */
public class LocalityMapUpdated {

    /**
     * No payload; subscribers react to the event type alone.
     */
    public LocalityMapUpdated() {
    }
}
