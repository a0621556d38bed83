package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Steps of pairing an audio-jack reader, naming the reader.
 */
public interface AudioJackPairingListenerWithDevice {
    void onPairConfirmation(String devicePairCode, String deviceName, Device device);
    void onPairSucceeded(Device device);
    void onPairNotSupported();
    void onPairFailed();
}
