package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.UserProfile;

/**
 * Login callback
 */
public interface LoginCallback {

	/**
	 * done
	 *
	 * @param errorCode   errorCode
	 */
	void done(Integer errorCode, UserProfile userProfile);
}
