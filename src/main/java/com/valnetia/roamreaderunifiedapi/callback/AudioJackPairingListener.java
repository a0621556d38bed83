package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Steps of pairing an audio-jack reader.
 */
public interface AudioJackPairingListener {
    void onPairConfirmation(String devicePairCode, String deviceName);
    void onPairSucceeded();
    void onPairNotSupported();
    void onPairFailed();
}
