package com.alnolix.pclservice;

/**
 * The result of a PCLFileSharing operation, mapped from the native file server's code.
 */
public enum PCLFileSharingResult {
    PCLFileSharingResultOk,
    PCLFileSharingResultConnectionError;

    /** 0 is success; any other native code is a failure to reach the terminal. */
    public static PCLFileSharingResult get(int code) {
        return code == 0 ? PCLFileSharingResultOk : PCLFileSharingResultConnectionError;
    }
}
