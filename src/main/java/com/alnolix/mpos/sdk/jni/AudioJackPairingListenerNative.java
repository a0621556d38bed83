package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;

/**
 * @ingroup jni
 * @brief Invocation/Callback implementation interface used for Audio Jack Pairing. Derives from the *AudioJackPairingListener* interface.
 *
 */
public class AudioJackPairingListenerNative implements AudioJackPairingListener {
    private final long nativeHandle;

    public AudioJackPairingListenerNative(Long handle) {
        this.nativeHandle = handle;
    }

    /**
     * @ingroup jni
     * @brief Callback handler for pairing confirmation for Audio Jack connected devices. Derives from the *onPairConfirmation* method.
     * @param devicePairCode Device pairing code
     * @param deviceName Model name of the Audio Jack connected device
     */
    @Override
    public void onPairConfirmation(String devicePairCode, String deviceName) {
        onPairConfirmation(this.nativeHandle, devicePairCode, deviceName);
    }

    /**
     * @ingroup jni
     * @brief Callback handler for successful pairing for Audio Jack connected devices. Derives from the *onPairSucceeded* method.
     */
    @Override
    public void onPairSucceeded() {
        onPairSucceeded(this.nativeHandle);
    }

    /**
     * @ingroup jni
     * @brief Callback handler for unsuccessful pairing for devices that do not support audio jack pairing. Derives from the *onPairNotSupported* method.
     */
    @Override
    public void onPairNotSupported() {
        onPairNotSupported(this.nativeHandle);
    }

    /**
     * @ingroup jni
     * @brief Callback handler for pairing failure. Derives from the *onPairFailed* method.
     */
    @Override
    public void onPairFailed() {
        onPairFailed(this.nativeHandle);
    }

    public native void onPairConfirmation(long nativeHandle, String devicePairCode, String deviceName);

    public native void onPairSucceeded(long nativeHandle);

    public native void onPairNotSupported(long nativeHandle);

    public native void onPairFailed(long nativeHandle);
}
