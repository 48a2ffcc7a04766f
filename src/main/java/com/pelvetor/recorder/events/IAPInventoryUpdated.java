package com.pelvetor.recorder.events;

/**
 * In-app purchase inventory is updated.
 */
public class IAPInventoryUpdated {
    /**
     * No payload; the event type is the whole message.
     */
    public IAPInventoryUpdated() {

    }
}
