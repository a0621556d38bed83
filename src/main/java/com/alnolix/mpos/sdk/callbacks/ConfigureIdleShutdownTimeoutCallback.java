package com.alnolix.mpos.sdk.callbacks;

/**
 * ConfigureIdleShutdownTimeoutAsync callback
 */
public interface ConfigureIdleShutdownTimeoutCallback {
	/**
	 * Done
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
