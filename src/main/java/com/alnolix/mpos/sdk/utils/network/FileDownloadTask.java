package com.alnolix.mpos.sdk.utils.network;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;
import com.alnolix.mpos.sdk.jni.FirmwareDownloadCallback;
import com.alnolix.mpos.sdk.utils.MCMResponse;
import com.alnolix.mpos.sdk.utils.MCMResponseBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Task to handle file download over an HTTP(S) connection
 */
public final class FileDownloadTask extends HttpRequestTask {
    /**
     * The path to where the downloaded file should live
     */
    private final String outputPath;

    /**
     * Callback used to provide progress results
     */
    private final FirmwareDownloadCallback progressCallback;

    /**
     * Client's primary HTTP connection
     */
    private volatile HttpURLConnection httpConnection;

    /**
     * Client's primary HTTPS connection
     */
    private volatile HttpsURLConnection httpsConnection;

    /**
     * Primary constructor for {@link FileDownloadTask}
     *
     * @param url the URL to pull the file from
     * @param headers the headers to be added to the request
     * @param path the path to where the file should live on the device's file
     *             system
     * @param connectionTimeout the timeout to use when connecting to the host
     * @param readTimeout the timeout to use when reading from the host
     * @param callback the callback to be run when this request completes
     * @param firmwareCallback the callback to be run when this request makes
     *                         progress
     */
    FileDownloadTask(String url, HashMap<String, String> headers, final String path,
                     int connectionTimeout, int readTimeout, MCMResponseCallback callback,
                     FirmwareDownloadCallback firmwareCallback) {
        super("GET", url, headers, null, connectionTimeout, readTimeout, false, callback);
        outputPath = path;
        progressCallback = firmwareCallback;
    }

    /**
     * Stop this task from progressing
     */
    @Override
    public final void cancel() {
        if (httpsConnection != null) {
            httpsConnection.disconnect();
        } else if (httpConnection != null) {
            httpConnection.disconnect();
        }
    }

    /**
     * Copy the {@link InputStream} to the {@link FileOutputStream}, reporting
     * progress to the callback for the first chunk, whenever more than 50,000
     * bytes were copied since the last report, and when finished
     *
     * @param totalBytes the total number of bytes needing to be transferred
     * @param from the input to be copied into the outputStream
     * @param to the received information to reside in a file
     * @param callback the callback used to report progress through the copy
     * @throws IOException if there is any trouble handling either stream
     */
    private static void copyWithProgress(int totalBytes, InputStream from, FileOutputStream to, FirmwareDownloadCallback callback) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead;
        int bytesCopied = 0;
        int bytesReported = 0;

        while ((bytesRead = from.read(buffer)) > 0) {
            to.write(buffer, 0, bytesRead);
            bytesCopied += bytesRead;

            final boolean isFirstMessage = bytesReported == 0;
            final boolean isMoreThan50KbTransferred = bytesCopied - bytesReported > 50000L;
            final boolean isFinished = bytesCopied == totalBytes;

            if (isFirstMessage || isMoreThan50KbTransferred || isFinished) {
                callback.firmwareDownloadInProgress(bytesCopied, totalBytes);
                bytesReported = bytesCopied;
            }
        }
    }

    /**
     * Download the file over an HTTPS connection
     *
     * @return the server's response to the request
     */
    private MCMResponse downloadOverHttps() {
        MCMResponseBuilder responseBuilder = new MCMResponseBuilder();
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            httpsConnection = (HttpsURLConnection)setupConnection();
            httpsConnection.setHostnameVerifier(ALWAYS_VERIFY);
            httpsConnection.setRequestMethod(type);
            httpsConnection = enableTls12OnPreLollipop(httpsConnection);
            inputStream = httpsConnection.getInputStream();

            fileOutputStream = new FileOutputStream(new File(outputPath));
            copyWithProgress(httpsConnection.getContentLength(), inputStream, fileOutputStream, progressCallback);
            int responseCode;
            try {
                responseCode = httpsConnection.getResponseCode();
            } catch (IOException e) {
                // retry once
                responseCode = httpsConnection.getResponseCode();
            }
            responseBuilder.setResponseCode(responseCode);
        } catch (final Exception e) {
            return new MCMResponse(e);
        } finally {
            if (httpsConnection != null) httpsConnection.disconnect();
            try {
                if (fileOutputStream != null) fileOutputStream.close();
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
                return new MCMResponse(e);
            }
        }
        return responseBuilder.createServerResponse();
    }

    /**
     * Download the file over an HTTP connection
     *
     * @return the server's response to the request
     */
    private MCMResponse downloadOverHttp() {
        MCMResponseBuilder responseBuilder = new MCMResponseBuilder();
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            httpConnection = (HttpURLConnection)setupConnection();
            httpConnection.setRequestMethod(type);
            inputStream = httpConnection.getInputStream();

            fileOutputStream = new FileOutputStream(new File(outputPath));
            copyWithProgress(httpConnection.getContentLength(), inputStream, fileOutputStream, progressCallback);
            responseBuilder.setResponseCode(httpConnection.getResponseCode());
        } catch (Exception e) {
            return new MCMResponse(e);
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                return new MCMResponse(e);
            }
        }
        return responseBuilder.createServerResponse();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Void doInBackground(Void... params) {
        final MCMResponse mcmResponse;
        if (urlString.toLowerCase().startsWith("https")) {
            mcmResponse = downloadOverHttps();
        } else {
            mcmResponse = downloadOverHttp();
        }

        callback.done(mcmResponse);
        return null;
    }
}
