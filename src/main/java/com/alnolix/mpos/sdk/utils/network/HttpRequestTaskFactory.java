package com.alnolix.mpos.sdk.utils.network;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;
import com.alnolix.mpos.sdk.jni.FirmwareDownloadCallback;

import java.util.HashMap;

/**
 * Factory used to keep track of the different HttpRequest task implementations
 */
public final class HttpRequestTaskFactory {
    /**
     * Creates an {@link HttpRequestTask} sub-class tailored to communicating with
     * JSON-based calls
     *
     * @param type the value to pass to setRequestMethod
     * @param url the resource URL to send the request
     * @param headers the headers to be added to the request
     * @param body the body to be sent with the request
     * @param connectionTimeout the timeout value to be used in the call to setConnectTimeout
     * @param readTimeout the timeout value to be used in the call to setReadTimeout
     * @param callback the callback to be run upon completion of this request
     * @return the initialized {@link HttpRequestTask} ready to be run
     */
    public static HttpRequestTask createJsonRequestTask(String type, String url, HashMap<String, String> headers, String body,
                                                        int connectionTimeout, int readTimeout, MCMResponseCallback callback) {
        return new JsonRequestTask(type, url, headers, body, connectionTimeout, readTimeout, callback);
    }

    /**
     * Creates an {@link HttpRequestTask} sub-class tailored to communicating with
     * file download calls
     *
     * @param urlString the resource URL to receive the file
     * @param headers the headers to be added to the request
     * @param outputPath the path where the final file should live
     * @param connectionTimeout the timeout value to be used in the call to setConnectTimeout
     * @param readTimeout the timeout value to be used in the call to setReadTimeout
     * @param callback the callback to be run upon completion of this request
     * @param firmwareCallback the callback to update listeners of download progress
     * @return the initialized {@link FileDownloadTask} ready to be run
     */
    public static FileDownloadTask createFileDownloadTask(String urlString, HashMap<String, String> headers, String outputPath,
                                                          int connectionTimeout, int readTimeout, MCMResponseCallback callback,
                                                          FirmwareDownloadCallback firmwareCallback) {
        return new FileDownloadTask(urlString, headers, outputPath, connectionTimeout, readTimeout, callback, firmwareCallback);
    }
}
