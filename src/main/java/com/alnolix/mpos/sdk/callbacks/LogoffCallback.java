package com.alnolix.mpos.sdk.callbacks;

/**
 * Logoff callback
 */
public interface LogoffCallback {
	/**
	 * Done
	 *
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
