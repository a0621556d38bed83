package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;

/**
 * GetTransactionDetailsAsync callback
 */
public interface GetTransactionDetailsCallback {

	/**
	 * Done
	 * @param errorCode errorCode
	 * @param transactionHistoryDetail transactionHistoryDetail
	 */
	void done(Integer errorCode, TransactionHistoryDetail transactionHistoryDetail);
}
