package com.alnolix.mpos.sdk.jni;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;
import com.alnolix.mpos.sdk.utils.MCMResponse;

/**
 * @ingroup jni
 * @brief Invocation/Callback implementation. Derives from *MCMResponse* callback interface to contain the responses for the MCMCallback requests.
 *
 */

public class MCMResponseCallbackNative implements MCMResponseCallback {
    private final long nativeHandle;

    public MCMResponseCallbackNative(Long handler) {
        nativeHandle = handler;
    }

    /**
     * @ingroup jni
     * @param mcmResponse Response to the MCM request, passed on to the native side.
     * @brief MCMResponseCallback.done(mcmResponse) - Forwards the MCM request response to the native handler.
     */
    @Override
    public void done(MCMResponse mcmResponse) {
        doneNative(nativeHandle, mcmResponse);
    }

    public native void doneNative(long nativeHandle, MCMResponse mcmResponse);
}
