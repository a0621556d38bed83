package com.alnolix.mpos.sdk.callbacks;

/**
 * ReadMagneticCardDataAsync callback
 */
public interface ReadMagneticCardDataCallback {

	/**
	 * Done
	 *
	 * @param errorCode errorCode
	 * @param cardData  The delimited string of all the swipe data.
	 */
	void done(Integer errorCode, String cardData);
}
