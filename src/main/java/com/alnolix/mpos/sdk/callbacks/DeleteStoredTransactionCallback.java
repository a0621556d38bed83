package com.alnolix.mpos.sdk.callbacks;

/**
 * DeleteStoredTransactionAsync callback
 */
public interface DeleteStoredTransactionCallback {
	/**
	 * Done
	 *
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
