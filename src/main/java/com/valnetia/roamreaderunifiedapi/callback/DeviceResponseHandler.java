/*
 * Receives a reader command's result as a map keyed by Parameter, and progress messages with an
 * extra text while the command runs.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

/**
 * Answer and progress of a reader command.
 */
public interface DeviceResponseHandler {
    void onResponse(Map<Parameter, Object> data);
    void onProgress(ProgressMessage message, String additionalMessage);
}
