package com.alnolix.mpos.sdk.callbacks;

/**
 * StoreReceiptForStoredTransactionAsync callback
 */
public interface StoreReceiptForStoredTransactionCallback {
	/**
	 * Done
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
