package com.alnolix.mpos.sdk.callbacks;

/**
 * SendTextToDisplayAsync callback
 */
public interface DisplayTextCallback {
	/**
	 * Done
	 *
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
