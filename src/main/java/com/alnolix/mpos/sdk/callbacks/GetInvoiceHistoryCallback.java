package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.InvoiceHistorySummary;

import java.util.List;

/**
 * GetInvoiceHistoryAsync callback
 */
public interface GetInvoiceHistoryCallback {
	/**
	 * done
	 *
	 * @param errorCode    errorCode
	 * @param resultCount  resultCount
	 * @param invoices gets the invoice summaries
	 */
	void done(Integer errorCode, Integer resultCount, List<InvoiceHistorySummary> invoices);
}
