package com.alnolix.mpos.sdk.callbacks;

/**
 * SetEmailReceiptInfoAsync callback
 */
public interface SetEmailReceiptInfoCallback {
	/**
	 * Done
	 *
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
