package com.alnolix.mpos.sdk.callbacks;

/**
 * UploadSignature callback to completes the UploadSignature asynchronous task
 */
public interface UploadSignatureCallback {

	/**
	 * done
	 *
	 * @param errorCode Error condition that has occurred
	 */
	void done(Integer errorCode);
}
