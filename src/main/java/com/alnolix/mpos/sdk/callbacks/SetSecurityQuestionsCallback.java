package com.alnolix.mpos.sdk.callbacks;

/**
 * SetSecurityQuestions Callback to send the security questions to the server.
 * (Normally completed async using a Background Task)
 */
public interface SetSecurityQuestionsCallback {

	/**
	 * (Normally completed async using a Background Task)
	 * When completed, this method is called by the SDK to notify the UI that it can continue.
	 *
	 * @param errorCode For any error that has occurred.
	 */
	void done(Integer errorCode);

}
