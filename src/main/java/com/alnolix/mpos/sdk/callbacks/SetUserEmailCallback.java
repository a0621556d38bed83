package com.alnolix.mpos.sdk.callbacks;

/**
 * SetUserEmailAsync callback
 */
public interface SetUserEmailCallback {

    /**
     * (Normally completed async using a Background Task)
     * When completed, this method is called by the SDK to notify the UI that it can continue.
     *
     * @param errorCode Error condition that has occurred
     */
	void done(Integer errorCode);
}
