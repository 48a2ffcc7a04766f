/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the status
 * codes that the availability checks in stubs/ answer.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
