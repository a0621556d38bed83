package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * @ingroup jni
 * @brief Invocation/Callback implementation interface used for Devices connected via Audio Jack for Pairing. Derives from *AudioJackPairingListenerWithDevice* interface.
 *
 */
public class AudioJackPairingListenerWithDeviceNative implements AudioJackPairingListenerWithDevice {
    private final long nativeHandle;

    public AudioJackPairingListenerWithDeviceNative(Long handle) {
        this.nativeHandle = handle;
    }

    /**
     * @ingroup jni
     * @brief Callback handler for pairing confirmation for Audio Jack connected devices. Derives from the *onPairConfirmation* method.
     * @param devicePairCode Device pairing code
     * @param deviceName Model name of the Audio Jack connected device
     * @param device Device to connect
     */
    @Override
    public void onPairConfirmation(String devicePairCode, String deviceName, Device device) {
        onPairConfirmation(this.nativeHandle, devicePairCode, deviceName, device);
    }

    /**
     * @ingroup jni
     * @brief Callback handler for successful pairing for Audio Jack connected devices. Derives from the *onPairSucceeded* method.
     * @param device Device to connect
     */
    @Override
    public void onPairSucceeded(Device device) {
        onPairSucceeded(this.nativeHandle, device);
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

    public native void onPairConfirmation(long nativeHandle, String devicePairCode, String deviceName, Device d);

    public native void onPairSucceeded(long nativeHandle, Device d);

    public native void onPairNotSupported(long nativeHandle);

    public native void onPairFailed(long nativeHandle);
}
