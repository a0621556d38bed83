package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.StoredTransactionSummary;

/**
 * GetStoredTransactionAsync callback
 */
public interface GetStoredTransactionCallback {
	/**
	 * Done
	 *
	 * @param errorCode          errorCode
	 * @param storedTransactionSummary gets the transaction summary
	 */
	void done(Integer errorCode, StoredTransactionSummary storedTransactionSummary);
}
