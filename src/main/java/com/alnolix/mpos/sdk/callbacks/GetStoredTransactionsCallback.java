package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.StoredTransactionSummary;

import java.util.List;

/**
 * GetStoredTransactionsAsync callback
 */
public interface GetStoredTransactionsCallback {
	/**
	 * Done
	 *
	 * @param errorCode    errorCode
	 * @param resultCount  resultCount
	 * @param storedTransactionSummaries gets the transaction summary
	 */
	void done(Integer errorCode, Integer resultCount, List<StoredTransactionSummary> storedTransactionSummaries);
}
