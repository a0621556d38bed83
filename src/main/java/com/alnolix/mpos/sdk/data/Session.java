/*
 * Holds a session token and its expiry time as immutable strings. The expiry is not parsed or
 * checked here.
 */
package com.alnolix.mpos.sdk.data;

/**
 * Session token together with its expiration time.
 */
public class Session {
    private final String sessionToken;
    private final String expiresTime;


    public Session(String sessionToken, String expirationTime) {
        this.sessionToken = sessionToken;
        this.expiresTime = expirationTime;
    }


    public String getSessionToken() {
        return sessionToken;
    }

    public String getExpiresTime() {
        return expiresTime;
    }


    @Override
    public String toString() {
        // The expiry is labelled expirationDate in this output, although the field is expiresTime.
        return "Session{" +
                "sessionToken='" + sessionToken + '\'' +
                ", expirationDate='" + expiresTime + '\'' +
                '}';
    }
}
