/*
 * Singleton manager for the MOBY3000 reader, declaring Bluetooth and USB interfaces and no audio
 * jack or NFC; supportsRKI returns false. Display and keypad requests get the base class's
 * not-supported controls, and getType reports DeviceType.MOBY3000.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

public class MOBY3000DeviceManager extends BaseDeviceManager implements TransactionManager {
    private static DeviceManager instance;

    /**
     * Created lazily on the first call; the private constructor makes this the only way to obtain
     * an instance.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new MOBY3000DeviceManager();
        }
        return instance;
    }

    private MOBY3000DeviceManager() {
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
        return false;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    protected boolean supportsRKI() {
        return false;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY3000;
    }
}
