/*
 * Immutable holder of a user name and a token, both fixed in the constructor.
 */
package com.pelvetor.recorder.model;

public class AuthData {
    private final String mUser;
    private final String mToken;

    public AuthData(String user, String token) {
        this.mUser = user;
        mToken = token;
    }

    public String getUser() {
        return mUser;
    }

    public String getToken() {
        return mToken;
    }
}
