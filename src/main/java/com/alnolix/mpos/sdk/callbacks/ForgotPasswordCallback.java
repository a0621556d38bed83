package com.alnolix.mpos.sdk.callbacks;

/**
 * IMC's ForgotPassword callback
 */
public interface ForgotPasswordCallback {

	/**
	 * Done
	 * @param errorCode: Error condition that has occurred
	 */
	void done(Integer errorCode);
}
