package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.TransactionsSummary;

/**
 * Get transactions summary callback
 */
public interface GetTransactionsSummaryCallback {
	/**
	 * When completed, this method is called by the SDK to notify the UI that it can continue.
	 * @param errorCode          errorCode
	 * @param transactionSummary transactionSummary
	 */
	void done(Integer errorCode, TransactionsSummary transactionSummary);
}
