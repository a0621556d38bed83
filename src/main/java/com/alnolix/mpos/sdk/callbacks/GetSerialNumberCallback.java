package com.alnolix.mpos.sdk.callbacks;

/**
 * Get device serial number callback
 */
public interface GetSerialNumberCallback {
	/**
	 * Do
	 *
	 * @param errorCode    errorCode
	 * @param serialNumber Serial number
	 */
	void done(Integer errorCode, String serialNumber);
}
