package com.alnolix.mpos.sdk.utils;

/**
 * Collects the status code and body of a server answer into an {@link MCMResponse}.
 */
public class MCMResponseBuilder {

    private int responseCode;
    private String response;

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public MCMResponse createServerResponse() {
        return new MCMResponse(responseCode, response, null);
    }
}
