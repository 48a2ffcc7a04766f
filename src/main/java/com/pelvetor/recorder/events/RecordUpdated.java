/*
 * Event identifying one record by its UUID in a final public field.
 */
package com.pelvetor.recorder.events;

import java.util.UUID;

public class RecordUpdated {

    public final UUID record;

    public RecordUpdated(final UUID record) {
        this.record = record;
    }
}
