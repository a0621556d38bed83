/*
 * Hands firmware download progress counts and the final result code, with the handle stored at
 * construction, straight to native methods.
 */
package com.alnolix.mpos.sdk.jni;

public class FirmwareDownloadCallbackNative implements FirmwareDownloadCallback {
    private final long nativeHandle;

    public FirmwareDownloadCallbackNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public void firmwareDownloadInProgress(long bytesReceived, long totalBytes) {
        firmwareDownloadInProgressNative(this.nativeHandle, bytesReceived, totalBytes);
    }

    @Override
    public void done(Integer value) {
        // The result code stays boxed, so a null value reaches the native side as null.
        doneNative(this.nativeHandle, value);
    }

    public native void firmwareDownloadInProgressNative(long nativeHandle, long bytesReceived, long totalBytes);

    public native void doneNative(long nativeHandle, Integer value);
}
