package com.alnolix.mpos.sdk.callbacks;

/**
 * UpdateFirmwareAsync callback
 */
public interface UpdateFirmwareCallback {

    /**
     * UpdateFirmwareAsync
     *
     * @param progressStep             gets indication of the current update stage
     * @param progressPercent          gets a percentage for the given stage that is complete,
     *                                 used for progress bar GUI
     */
    void updateProgress(Integer progressStep, Integer progressPercent);

    /**
     * UpdateFirmware performance data by polling bytes downloaded and total bytes
     *
     * @param bytesDownloaded how many bytes were downloaded so far
     * @param totalBytes      the total size of the firmware file
     */
    void downloadProgress(Long bytesDownloaded, Long totalBytes);

    /**
     * UpdateFirmwareAsync
     *
     * @param errorCode                   errorCode
     */
    void done(Integer errorCode);

}
