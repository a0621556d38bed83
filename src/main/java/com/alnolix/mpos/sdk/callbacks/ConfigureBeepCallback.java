package com.alnolix.mpos.sdk.callbacks;

/**
 * ConfigureBeepAsync callback
 */
public interface ConfigureBeepCallback {

	/**
	 * Do
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
