package com.alnolix.mpos.sdk.callbacks;

/**
 * EmailReceiptAsync callback
 */
public interface EmailReceiptCallback {
	/**
	 * Done
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
