package com.alnolix.mpos.sdk.callbacks;

/**
 * WaitForCardRemoval callback
 */
public interface WaitForCardRemovalCallback {
	/**
	 * Done
	 *
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
