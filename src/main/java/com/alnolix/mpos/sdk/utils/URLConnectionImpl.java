/*
 * Sends HTTP requests as background tasks built by HttpRequestTaskFactory, each given the timeouts
 * fixed at construction and started at once with executeTask, with results delivered only through
 * the caller's callback. Delete and get send no body, while post and put pass the data string.
 * Only one file download runs at a time: downloadTask holds it until it finishes or is stopped.
 */
package com.alnolix.mpos.sdk.utils;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;
import com.alnolix.mpos.sdk.jni.FirmwareDownloadCallback;
import com.alnolix.mpos.sdk.utils.network.HttpRequestTask;
import com.alnolix.mpos.sdk.utils.network.HttpRequestTaskFactory;

import java.util.HashMap;

public class URLConnectionImpl implements MCMRequestDelegate {
    /**
     * Hold the current download task
     */
    private volatile HttpRequestTask downloadTask = null;

    /**
     * Timeout to be used when connecting to the host
     */
    private final int connectTimeout;

    /**
     * Timeout to be used when reading information from the host
     */
    private final int readTimeout;

    /**
     * Both values end up in URLConnection's setConnectTimeout and setReadTimeout, so they are in
     * milliseconds.
     */
    public URLConnectionImpl(int connectionTimeout, int readTimeout) {
        this.connectTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    @Override
    public void delete(final String url, final HashMap<String, String> headers, MCMResponseCallback callback) {
        final String requestType = "DELETE";
        // The task is started here and not kept, so these requests cannot be stopped from this
        // class.
        HttpRequestTaskFactory.createJsonRequestTask(
                requestType, url, headers, null, connectTimeout, readTimeout, callback).executeTask();
    }

    @Override
    public void get(final String url, final HashMap<String, String> headers, MCMResponseCallback callback) {
        final String requestType = "GET";
        HttpRequestTaskFactory.createJsonRequestTask(
                requestType, url, headers, null, connectTimeout, readTimeout, callback).executeTask();
    }

    @Override
    public void post(final String url, final HashMap<String, String> headers, final String data, MCMResponseCallback callback) {
        final String requestType = "POST";
        HttpRequestTaskFactory.createJsonRequestTask(
                requestType, url, headers, data, connectTimeout, readTimeout, callback).executeTask();
    }

    @Override
    public void put(final String url, final HashMap<String, String> headers,final String data, MCMResponseCallback callback) {
        final String requestType = "PUT";
        HttpRequestTaskFactory.createJsonRequestTask(
                requestType, url, headers, data, connectTimeout, readTimeout, callback).executeTask();
    }

    @Override
    public void downloadFile(String url, HashMap<String, String> headers, final String outputPath,
                             final MCMResponseCallback callback, FirmwareDownloadCallback firmwareCallback) {
        // While a download is held, another call returns without starting a task or calling either
        // callback.
        if (downloadTask == null) {
            // The wrapped callback clears downloadTask before forwarding, so the caller may start
            // a new download from within done.
            downloadTask = HttpRequestTaskFactory.createFileDownloadTask(
                    url, headers, outputPath, connectTimeout, readTimeout, new MCMResponseCallback() {
                        @Override
                        public void done(MCMResponse mcmResponse) {
                            // a finished download no longer holds off the next one
                            downloadTask = null;
                            callback.done(mcmResponse);
                        }
                    }, firmwareCallback);
            // The task is assigned before it starts, so stopDownloadingFile called right after can
            // reach it.
            downloadTask.executeTask();
        }
    }

    @Override
    public void stopDownloadingFile() {
        if (downloadTask != null) {
            // Disconnecting makes the download task's own read fail, and that task then reports
            // the error through done.
            downloadTask.cancel();
            downloadTask = null;
        }
    }
}
