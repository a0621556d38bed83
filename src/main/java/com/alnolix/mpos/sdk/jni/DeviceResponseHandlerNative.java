/*
 * Forwards device responses and progress events into native code. Each callback passes its
 * arguments unchanged, along with the handle fixed at construction, to the matching native method.
 */
package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

/**
 * @ingroup jni
 * @brief Class used to handle device responses and/or progress callbacks.
 *
 **/
public class DeviceResponseHandlerNative implements DeviceResponseHandler {
    private final long nativeHandle;

    /**
     * The Long is unboxed into the long field, so passing null throws a NullPointerException here.
     */
    public DeviceResponseHandlerNative(Long handle) {
        this.nativeHandle = handle;
    }

    @Override
    public void onResponse(Map<Parameter, Object> map) {
        onResponseNative(nativeHandle, map);
    }

    @Override
    public void onProgress(ProgressMessage message, String msg) {
        onProgressNative(nativeHandle, message, msg);
    }

    public native void onResponseNative(long nativeHandle, Map<Parameter, Object> map);

    public native void onProgressNative(long nativeHandle, ProgressMessage message, String msg);
}
