/*
 * Stand-in for the Dropbox SDK's AppKeyPair (com.dropbox.client2.session): the app key and
 * secret; the stand-in sign-in in stubs/ does not check them.
 */
package com.dropbox.client2.session;

public class AppKeyPair {
    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
