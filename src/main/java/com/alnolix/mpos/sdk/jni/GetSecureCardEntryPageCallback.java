/*
 * Callback that receives a page string and a boxed result code.
 */
package com.alnolix.mpos.sdk.jni;

public interface GetSecureCardEntryPageCallback {
    void done(String page, Integer resultCode);
}
