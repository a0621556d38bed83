package com.alnolix.mpos.sdk.callbacks;

/**
 * Get battery level async callback
 */
public interface GetBatteryLevelCallback {
	/**
	 * Done
	 *
	 * @param errorCode   errorCode
	 * @param batteryLevel batteryLevel
	 */
	void done(Integer errorCode, Integer batteryLevel);
}
