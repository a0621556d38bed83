package com.alnolix.mpos.sdk.callbacks;

/**
 * ChangePassword callback
 */
public interface ChangePasswordCallback {

	/**
	 * Done
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
