package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;

/**
 * @ingroup jni
 * @brief DeviceStatusHandler - Interface for device connection status, with additional support for device auto detection
 * <p>
 * The DeviceStatusHandlerWithAudioJackDetection derives from *DeviceStatusHandler* interface.
 */
public class DeviceStatusHandlerNative implements DeviceStatusHandlerWithAudioJackDetection {
    private final long nativeHandle;

    public DeviceStatusHandlerNative(Long handle) {
        this.nativeHandle = handle;
    }

    /**
     * @ingroup jni
     * @brief returns a callback on device connection status
     */
    @Override
    public void onConnected() {
        onConnectedNative(nativeHandle);
    }

    /**
     * @ingroup jni
     * @brief returns a callback on device disconnection status
     */
    @Override
    public void onDisconnected() {
        onDisconnectedNative(nativeHandle);
    }

    /**
     * @ingroup jni
     * @brief returns a callback on device error status
     */
    @Override
    public void onError(String reason) {
        onErrorNative(nativeHandle, reason);
    }

    /**
     * @ingroup jni
     * @brief returns a callback on device detection started status
     */
    @Override
    public void onDetectionStarted() {
        onDetectionStartedNative(nativeHandle);
    }

    /**
     * @ingroup jni
     * @brief returns a callback on device detection ended status
     */
    @Override
    public void onDetectionStopped() {
        onDetectionStoppedNative(nativeHandle);
    }

    public native void onConnectedNative(long nativeHandle);

    public native void onDisconnectedNative(long nativeHandle);

    public native void onErrorNative(long nativeHandle, String reason);

    public native void onDetectionStartedNative(long nativeHandle);

    public native void onDetectionStoppedNative(long nativeHandle);
}
