package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.utils.MCMResponse;

/**
 * IMC MCM Response callback.
 */
public interface MCMResponseCallback {

	/**
	 * (Normally completed async using a Background Task)
	 * When completed, this method is called by the SDK to notify the UI that it can continue.
	 *
	 * @param mcmResponse has the results of the last request sent to the remote server
	 * (session) that has now completed
	 */
	void done(MCMResponse mcmResponse);

}
