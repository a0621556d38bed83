package com.alnolix.mpos.sdk.callbacks;

/**
 * ReversePendingTransaction callback
 */
public interface ReversePendingTransactionCallback {
	/**
	 * Done
	 *
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
