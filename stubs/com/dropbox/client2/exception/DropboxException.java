/*
 * Stand-in for the Dropbox SDK's DropboxException (com.dropbox.client2.exception): a failed
 * Dropbox call (a checked exception, not an IOException).
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
