/*
 * Stand-in for Google Play services' GoogleAuthException (com.google.android.gms.auth): a token
 * request that failed for good.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
