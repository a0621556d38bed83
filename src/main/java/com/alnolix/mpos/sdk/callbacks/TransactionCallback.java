package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;

/**
 * Transaction processing callback interface
 */
public interface TransactionCallback {

	/**
	 * Updates transaction progress based on event from pinpad device
	 *
	 * @param progressMessage  progress message
	 * @param progressMessageString  debug progress message string
	 */
	public void updateProgress(Integer progressMessage, String progressMessageString);

	/**
	 * Asks for one of the given applications to be selected
	 *
	 * @param applications list
	 * @param applicationSelectionCallback callback after application is selected
	 */
	public void applicationSelection(List<ApplicationIdentifier> applications, ApplicationSelectionCallback applicationSelectionCallback);

	/**
	 * Called when the transaction has completed
	 *
	 * @param errorCode error code
	 * @param transactionResponse transaction response
	 */
	void done(Integer errorCode, TransactionResponse transactionResponse);
}
