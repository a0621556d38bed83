/*
 * Singleton manager for the RP750x reader. It reports Bluetooth, audio jack, USB and NFC support,
 * so the base class's search cascade chooses the combined audio jack, Bluetooth and USB mode.
 * getInstance creates the one instance lazily. Remote key injection is reported on every channel
 * except the audio jack.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

public final class RP750XDeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {

    private static DeviceManager instance;

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP750XDeviceManager();
        }
        return instance;
    }

    private RP750XDeviceManager() {
        super();
    }

    /*
     * (non-Javadoc)
     * @see com.valnetia.roamreaderunifiedapi.DeviceManager#getType()
     */
    @Override
    public final DeviceType getType() {
        return DeviceType.RP750x;
    }

    @Override
    protected final boolean supportsRKI() {
        // Only the audio jack channel turns remote key injection off; Bluetooth and both USB
        // channels keep it on.
        boolean supportsRKI = true;
        if (this.commChannel == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
            supportsRKI = false;
        }
        return supportsRKI;
    }

    @Override
    protected final boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected final boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected final boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected final boolean supportsNFC() { return true; }
}
