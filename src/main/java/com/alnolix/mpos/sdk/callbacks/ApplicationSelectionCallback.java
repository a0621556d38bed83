package com.alnolix.mpos.sdk.callbacks;

import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

/**
 * Application selection callback interface
 */
public interface ApplicationSelectionCallback {

	/**
	 * Call this after application has been selected
	 *
	 * @param applicationIdentifier application identifier
	 */
	public void done(ApplicationIdentifier applicationIdentifier);
}
