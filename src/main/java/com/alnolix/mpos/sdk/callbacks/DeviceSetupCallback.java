package com.alnolix.mpos.sdk.callbacks;

/**
 * Device setup callback
 */
public interface DeviceSetupCallback {
	/**
	 * Done
	 *
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
