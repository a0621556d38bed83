package com.alnolix.mpos.sdk.callbacks;

/**
 * UpdateTransaction callback
 */
public interface UpdateTransactionCallback {
	/**
	 * Done
	 *
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
