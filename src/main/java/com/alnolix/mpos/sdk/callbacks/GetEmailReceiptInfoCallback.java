package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.EmailReceiptInfo;

/**
 * GetEmailReceiptInfo callback
 */
public interface GetEmailReceiptInfoCallback {
	/**
	 * done
	 *
	 * @param errorCode        errorCode
	 * @param emailReceiptInfo gets the email receipt info
	 */
	void done(Integer errorCode, EmailReceiptInfo emailReceiptInfo);
}
