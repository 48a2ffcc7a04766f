package com.pelvetor.recorder.events;

/**
 * Broadcast that the account status has changed.
 */
public class AccountChanged {

    /**
     * Stored exactly as passed; the constructor does no null check.
     */
    public final String accountName;

    public AccountChanged(final String accountName) {
        this.accountName = accountName;
    }
}
