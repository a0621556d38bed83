package com.alnolix.mpos.sdk.callbacks;

/**
 * ShowHomeScreen callback
 */
public interface ShowHomeScreenCallback {
	/**
	 * Done
	 *
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
