package com.alnolix.mpos.sdk.callbacks;

/**
 * Configure application selection callback
 */
public interface ConfigureApplicationSelectionCallback {
	/**
	 * Do
	 *
	 * @param errorCode errorCode
	 */
	void done(Integer errorCode);
}
