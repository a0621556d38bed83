package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Connection state of the card reader, and the detection of an audio-jack reader.
 */
public interface DeviceStatusHandlerWithAudioJackDetection extends DeviceStatusHandler {
    void onDetectionStarted();
    void onDetectionStopped();
}
