package com.alnolix.mpos.sdk.jni;

/**
 * @ingroup jni
 * @brief Interface definition for a callback to be invoked when device firmware is downloaded.
 *
 **/
public interface FirmwareDownloadCallback {

    /**
     * @ingroup jni
     * @brief MANDATORY Implementation. Firmware download in progress.
     * @param bytesReceived The number of bytes that has already been received.
     * @param totalBytes The total number of bytes of the firmware image.
     */
    void firmwareDownloadInProgress(long bytesReceived, long totalBytes);

    /**
     * @ingroup jni
     * @brief MANDATORY Implementation. The Firmware download has finished. See the value parameter for a result code.
     * @param value Result code of the download
     */
    void done(Integer value);
}
