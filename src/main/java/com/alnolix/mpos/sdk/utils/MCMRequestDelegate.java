package com.alnolix.mpos.sdk.utils;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;
import com.alnolix.mpos.sdk.jni.FirmwareDownloadCallback;

import java.util.HashMap;

/**
 * The HTTP transport the native layer uses to reach the gateway. Each call answers through its
 * {@link MCMResponseCallback}.
 */
public interface MCMRequestDelegate {

    void delete(String url, HashMap<String, String> headers, MCMResponseCallback callback);

    void get(String url, HashMap<String, String> headers, MCMResponseCallback callback);

    void post(String url, HashMap<String, String> headers, String data, MCMResponseCallback callback);

    void put(String url, HashMap<String, String> headers, String data, MCMResponseCallback callback);

    void downloadFile(String url, HashMap<String, String> headers, String outputPath,
                      MCMResponseCallback callback, FirmwareDownloadCallback firmwareCallback);

    void stopDownloadingFile();
}
