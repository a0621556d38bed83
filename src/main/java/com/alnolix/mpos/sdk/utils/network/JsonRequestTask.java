package com.alnolix.mpos.sdk.utils.network;

import android.text.TextUtils;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;
import com.alnolix.mpos.sdk.utils.MCMResponse;
import com.alnolix.mpos.sdk.utils.MCMResponseBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Task to handle JSON-based communication over an HTTP(S) connection
 */
final class JsonRequestTask extends HttpRequestTask {
    /**
     * Primary constructor for {@link JsonRequestTask}
     *
     * @param type the request type
     * @param urlString the URL to communicate with
     * @param headers the headers to be sent as part of this request
     * @param body the data to be included as part of this request
     * @param connectionTimeout the timeout to be used when connecting to the
     *                          host
     * @param readTimeout the timeout to be used when reading from the host
     * @param callback the callback to be run when the request completes
     */
    JsonRequestTask(String type, String urlString, HashMap<String, String> headers,
                    String body, int connectionTimeout, int readTimeout, MCMResponseCallback callback) {
        super(type, urlString, headers, body, connectionTimeout, readTimeout, true, callback);
    }

    /**
     * Read the stream line by line and join the lines without separators
     *
     * @param inputStream the input stream to be read
     * @return the joined lines
     *
     * @throws IOException if a problem occurs while reading from the
     *                     {@link InputStream}
     */
    private static String readStream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();

        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }

        return builder.toString();
    }

    /**
     * @return the {@link MCMResponse} from the host over an established
     * SSL connection
     */
    private MCMResponse sendOverHttps() {
        MCMResponseBuilder responseBuilder = new MCMResponseBuilder();
        HttpsURLConnection connection = null;
        OutputStream outputStream = null;

        try {
            connection = (HttpsURLConnection)setupConnection();
            connection.setHostnameVerifier(ALWAYS_VERIFY);
            connection.setRequestMethod(type);
            connection = HttpRequestTask.enableTls12OnPreLollipop(connection);
            if (!TextUtils.isEmpty(body)) {
                outputStream = connection.getOutputStream();
                outputStream.write(body.getBytes());
                outputStream.flush();
            }

            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                // retry once
                responseCode = connection.getResponseCode();
            }

            InputStream inputStream = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ?
                    connection.getInputStream() : connection.getErrorStream();

            responseBuilder.setResponseCode(responseCode);
            responseBuilder.setResponse(readStream(inputStream));
        } catch (final Exception e) {
            return new MCMResponse(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return responseBuilder.createServerResponse();
    }

    /**
     * @return {@link MCMResponse} from host
     */
    private MCMResponse sendOverHttp() {
        MCMResponseBuilder responseBuilder = new MCMResponseBuilder();
        HttpURLConnection connection = null;
        OutputStream outputStream = null;

        try {
            connection = (HttpURLConnection)setupConnection();
            connection.setRequestMethod(type);
            if (!TextUtils.isEmpty(body)) {
                outputStream = connection.getOutputStream();
                outputStream.write(body.getBytes());
                outputStream.flush();
            }
            int responseCode = connection.getResponseCode();
            InputStream inputStream = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            responseBuilder.setResponseCode(responseCode);
            responseBuilder.setResponse(readStream(inputStream));
        } catch (Exception e) {
            return new MCMResponse(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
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
            mcmResponse = sendOverHttps();
        } else {
            mcmResponse = sendOverHttp();
        }

        callback.done(mcmResponse);
        return null;
    }

    @Override
    public final void cancel() {
        // CAN'T BE CANCELLED
    }
}
