package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.SecurityQuestion;

import java.util.List;

/**
 * GetSecurityQuestions callback to retrieve the user configured security questions from the server.
 * (Normally completed async using a Background Task)
 */
public interface GetSecurityQuestionsCallback {

	/**
	 * (Normally completed async using a Background Task)
	 * When completed, this method is called by the SDK to notify the UI that it can continue.
	 *
	 * @param errorCode         For any error that has occurred.
	 * @param securityQuestions the security questions returned from the server
	 */
	void done(Integer errorCode, List<SecurityQuestion> securityQuestions);
}
