package com.alnolix.mpos.sdk.callbacks;

/**
 * Offline login callback
 */
public interface LoginOfflineCallback {
	/**
	 * Do
	 *
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
