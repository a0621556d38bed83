/*
 * Singleton manager for the RP45BT reader, declaring Bluetooth, USB and NFC support and no audio
 * jack. supportsRKI depends on the current channel. Display and keypad requests return null rather
 * than a control object, so callers must check the result before use.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

public final class RP45BTDeviceManager extends BaseDeviceManager {

    private static DeviceManager instance;

    /**
     * Created lazily on the first call; the private constructor makes this the only way to obtain
     * an instance.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP45BTDeviceManager();
        }
        return instance;
    }

    private RP45BTDeviceManager() {
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsRKI() {
        // Reported as true for every current channel except AUDIOJACK.
        return commChannel != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return null;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP45BT;
    }
}
