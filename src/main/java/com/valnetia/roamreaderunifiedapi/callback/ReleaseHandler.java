package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Told when the reader has been released.
 */
public interface ReleaseHandler {
    void done();
}
