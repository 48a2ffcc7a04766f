/*
 * Event identifying one record by UUID in a final public field.
 */
package com.pelvetor.recorder.events;

import java.util.UUID;

public class TranscribeStatusUpdated {

    public final UUID record;

    public TranscribeStatusUpdated(final UUID record) {
        this.record = record;
    }
}
