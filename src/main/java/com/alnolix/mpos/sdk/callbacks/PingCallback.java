/*
 * Completion callback for a ping, reporting only an Integer error code.
 */
package com.alnolix.mpos.sdk.callbacks;

/**
 * Ping callback
 */
public interface PingCallback {

    void done(Integer errorCode);
}
