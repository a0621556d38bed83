package com.alnolix.mpos.sdk.callbacks;

/**
 * Check device setup callback
 */
public interface CheckDeviceSetupCallback {

	/**
	 * Do
	 * @param errorCode errorCode
	 * @param deviceSetupRequired gets TRUE if we call "Setup Device" method to setup the device
	 */
	void done(Integer errorCode, Boolean deviceSetupRequired);
}
