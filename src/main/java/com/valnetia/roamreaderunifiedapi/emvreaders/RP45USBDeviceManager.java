/*
 * Singleton manager for the RP45USB reader. It reports USB and NFC support but neither Bluetooth
 * nor audio jack, so the base class's search cascade picks the USB-only search mode. getInstance
 * creates the single instance on its first call, and the private constructor blocks any other
 * creation. The keypad and display getters return null, so the base initialize caches null
 * controls for this reader.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * Manages interactions with RP45USB device via USB. This card reader does not
 * have display/keypad hence getDisplayControl() and getKeypadControl() return
 * null.
 */
public final class RP45USBDeviceManager extends BaseDeviceManager {

	private static DeviceManager instance;

	public static DeviceManager getInstance() {
		if (instance == null) {
			instance = new RP45USBDeviceManager();
		}
		return instance;
	}

	private RP45USBDeviceManager() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see com.valnetia.roamreaderunifiedapi.DeviceManager#getType()
	 */
	@Override
	public final DeviceType getType() {
		return DeviceType.RP45USB;
	}

	@Override
	protected final boolean supportsRKI() {
		// Starts at true and is cleared only when the current channel is the audio jack, so every
		// other channel reports remote key injection support.
		boolean supportsRKI = true;
		if (this.commChannel == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
			supportsRKI = false;
		}
		return supportsRKI;
	}

    @Override
    protected final boolean supportsUSBInterface() {
        return true;
    }

    @Override
	protected final boolean supportsNFC() { return true; }

    @Override
	protected final boolean supportsBluetoothInterface() {
		return false;
	}

	@Override
	protected final boolean supportsAudioJackInterface() {
		return false;
	}

	@Override
	public final KeyPadControl getKeypadControl() {
		return null;
	}

	@Override
	public final DisplayControl getDisplayControl() {
		return null;
	}
}
