package com.pelvetor.recorder.events;

/**
 * Broadcast that the account status has changed.
 */
public class DropboxAccountChanged {

    /**
     * Fixed at construction and readable only inside this class.
     */
    private final boolean success;

    public DropboxAccountChanged(final boolean success) {
        this.success = success;
    }
}
