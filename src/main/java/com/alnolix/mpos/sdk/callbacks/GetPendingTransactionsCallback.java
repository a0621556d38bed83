package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.PendingTransaction;

import java.util.List;

/**
 * IMC's GetPendingTransactions callback
 */
public interface GetPendingTransactionsCallback {

	/**
	 * Done
	 *
	 * @param pendingTransactions A list of PendingTransaction objects
	 * @param errorCode           Error condition that has occurred
	 */
	void done(List<PendingTransaction> pendingTransactions, Integer errorCode);
}
