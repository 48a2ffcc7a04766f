package com.pelvetor.recorder.events;

/**
 * Broadcast that the account status has changed.
 */
public class EvernoteAccountChanged {

    /**
     * Fixed at construction and readable only inside this class.
     */
    private final boolean success;

    public EvernoteAccountChanged(final boolean success) {
        this.success = success;
    }
}
