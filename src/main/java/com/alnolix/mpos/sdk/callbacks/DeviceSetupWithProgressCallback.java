package com.alnolix.mpos.sdk.callbacks;

/**
 * Device setup progress callback
 */
public interface DeviceSetupWithProgressCallback extends DeviceSetupCallback {
	/**
	 * SetupProgress
	 *
	 * @param progressStep     progressStep
	 * @param totalProgress    totalProgress
	 */
	void setupProgress(int progressStep, int totalProgress);
}
