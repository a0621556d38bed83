package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;
import com.alnolix.mpos.sdk.data.FirmwareInfo;

/**
 * CheckFirmwareUpdateAsync callback
 */
public interface CheckFirmwareUpdateCallback {

	/**
	 * CheckFirmwareUpdateAsync
	 *
	 * @param errorCode                  errorCode
	 * @param firmwareUpdateActionTaken  gets the firmware update action taken
	 * @param firmwareInfo               gets the firmware info
	 */
	void done(Integer errorCode, FirmwareUpdateAction firmwareUpdateActionTaken, FirmwareInfo firmwareInfo);
}
