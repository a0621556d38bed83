/*
 * Base type for responses, holding a numeric response code with read-only access.
 */
package com.alnolix.mpos.sdk.response;

import java.io.Serializable;

abstract class BaseResponse implements Serializable {
    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }
}
