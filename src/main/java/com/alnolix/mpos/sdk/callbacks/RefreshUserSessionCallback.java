package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.UserProfile;

/**
 * RefreshUserSessionAsync callback
 */
public interface RefreshUserSessionCallback {
	/**
	 * Done
	 *
	 * @param errorCode   errorCode
	 * @param userProfile user info
	 */
	void done(Integer errorCode, UserProfile userProfile);
}
