package com.alnolix.mpos.sdk.utils;

/**
 * Answer of the gateway to one HTTP request made through {@link MCMRequestDelegate}: the HTTP
 * status code and body, or the exception that stopped the request.
 */
public class MCMResponse {

    private final int responseCode;
    private final String response;
    private final Exception exception;

    /**
     * @param exception why the request failed
     */
    public MCMResponse(Exception exception) {
        this(0, null, exception);
    }

    MCMResponse(int responseCode, String response, Exception exception) {
        this.responseCode = responseCode;
        this.response = response;
        this.exception = exception;
    }
}
