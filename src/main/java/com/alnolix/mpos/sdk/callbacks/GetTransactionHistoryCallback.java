package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.TransactionHistorySummary;

import java.util.List;

/**
 * IMC's GetTransactionHistory callback
 */
public interface GetTransactionHistoryCallback {

	/**
	 * (Normally completed async using a Background Task)
	 * When completed, this method is called by the SDK to notify the UI that it can continue.
	 * @param errorCode        errorCode
	 * @param transactionCount transactionCount
	 * @param transactionList  transactionList
	 */
	void done(Integer errorCode, Integer transactionCount, List<TransactionHistorySummary> transactionList);
}
