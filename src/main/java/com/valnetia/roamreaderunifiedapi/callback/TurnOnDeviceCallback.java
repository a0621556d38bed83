package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Handed to the reader when it is turned on through the audio jack.
 */
public interface TurnOnDeviceCallback {
}
