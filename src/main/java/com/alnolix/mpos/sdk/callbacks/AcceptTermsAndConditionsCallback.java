package com.alnolix.mpos.sdk.callbacks;

/**
 * AcceptTermsAndConditionsCallback callback
 */
public interface AcceptTermsAndConditionsCallback {
	/**
	 * done
	 *
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
