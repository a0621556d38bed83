package com.alnolix.mpos.sdk.jni;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

/**
 * @ingroup jni
 * @brief Invocation/Callback Interface used for application selection. Derives from the *ApplicationSelectionCallback* interface.
 *
 */
public class ApplicationSelectionCallbackNative implements ApplicationSelectionCallback {
    private final long nativeHandle;

    public ApplicationSelectionCallbackNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * @ingroup jni
     * @brief Callback handler for application selection. Derives from the *done* method.
     * @param applicationIdentifier Application selected for processing the chip card transaction.
     */
    @Override
    public void done(ApplicationIdentifier applicationIdentifier) {
        doneNative(this.nativeHandle, applicationIdentifier);
    }

    public native void doneNative(long nativeHandle, ApplicationIdentifier applicationIdentifier);
}
