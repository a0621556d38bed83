package com.alnolix.mpos.sdk.utils.network;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * AsyncTask-based abstraction of both HttpURLConnection and HttpsURLConnection.
 */
public abstract class HttpRequestTask extends AsyncTask<Void, Void, Void> {
    /**
     * Hostname accepted by {@link #ALWAYS_VERIFY}
     */
    protected static final String ROAMDATA_HOST_NAME = "mpos-gateway.example";

    /**
     * Accepts any host whose name contains {@link #ROAMDATA_HOST_NAME} and whose
     * session the platform's default host name verifier accepts
     */
    protected static final HostnameVerifier ALWAYS_VERIFY = new HostnameVerifier() {
        @Override
        public final boolean verify(String hostname, SSLSession sslSession) {
            return hostname.toLowerCase().contains(ROAMDATA_HOST_NAME)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
        }
    };

    /**
     * Value to pass to setRequestMethod
     */
    protected final String type;

    /**
     * Resource URL to send the request
     */
    protected final String urlString;

    /**
     * Headers to be added to the request
     */
    protected final HashMap<String, String> headers;

    /**
     * Body to be sent with request
     */
    protected final String body;

    /**
     * Callback to be run upon completion of this request
     */
    protected final MCMResponseCallback callback;

    /**
     * Whether or not the request is written in JSON
     */
    protected final boolean isContentJSON;

    /**
     * Timeout value to be used in the call to setConnectTimeout
     */
    protected final int connectionTimeout;

    /**
     * Timeout value to be used in the call to setReadTimeout
     */
    protected final int readTimeout;

    /**
     * Primary constructor for {@link HttpRequestTask} sub-classes.
     *
     * @param type the value to pass to setRequestMethod
     * @param urlString the resource URL to send the request
     * @param headers the headers to be added to the request
     * @param body the body to be sent with the request
     * @param connectionTimeout the timeout value to be used in the call to setConnectTimeout
     * @param readTimeout the timeout value to be used in the call to setReadTimeout
     * @param isContentJSON whether or not the request is written in JSON
     * @param callBack the callback to be run upon completion of this request
     */
    public HttpRequestTask(String type, String urlString, HashMap<String, String> headers, String body,
                           int connectionTimeout, int readTimeout, boolean isContentJSON, MCMResponseCallback callBack) {
        this.type = type;
        this.urlString = urlString;
        this.headers = headers;
        this.body = body;
        callback = callBack;
        this.isContentJSON = isContentJSON;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Prepare {@link URLConnection} using provided inputs
     *
     * @return the configured connection
     *
     * @throws MalformedURLException if the URL to be connected is malformed
     * @throws IOException if a connection to the host cannot be opened
     */
    protected URLConnection setupConnection() throws MalformedURLException, IOException {
        URL dataUrl = new URL(urlString.replace(" ", "%20"));
        URLConnection urlConnection = dataUrl.openConnection();
        urlConnection.setUseCaches(false);
        if (isContentJSON) {
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
        }
        urlConnection.setReadTimeout(readTimeout);
        urlConnection.setConnectTimeout(connectionTimeout);

        // write the headers
        for (Map.Entry<String, String> header : headers.entrySet()) {
            urlConnection.setRequestProperty(header.getKey(), header.getValue());
        }

        return urlConnection;
    }

    /**
     * Runs this task on the thread pool executor where available (API level 11
     * and above), otherwise with execute().
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeTask() {
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            executeOnExecutor(THREAD_POOL_EXECUTOR);
        } else {
            execute();
        }
    }

    /**
     * Method to cancel this task before it's done running
     */
    public abstract void cancel();

    /**
     * Enable TLS version 1.2 on API levels 16 to 21
     *
     * @param connection the connection to be modified to support TLS v1.2
     * @return the same connection
     */
    public static HttpsURLConnection enableTls12OnPreLollipop(HttpsURLConnection connection) {
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                connection.setSSLSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));
            } catch (Exception e) {

            }
        }

        return connection;
    }

}
