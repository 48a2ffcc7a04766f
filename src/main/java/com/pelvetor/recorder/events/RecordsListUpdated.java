package com.pelvetor.recorder.events;

/**
 * Broadcast when the record list has been updated.
 */
public class RecordsListUpdated {
    /**
     * No payload; subscribers react to the event type alone.
     */
    public RecordsListUpdated() {
    }
}
