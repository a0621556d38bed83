/*
 * Singleton manager for the MOBY8500 reader, inheriting display, keypad and selection-flag
 * commands from BaseBluetoothDeviceManagerWithKeypadAndDisplay. It declares Bluetooth, USB and NFC
 * support but no audio jack, and adds a system-language command that it sends with itself as the
 * reader.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.support.annotation.NonNull;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

public final class MOBY8500DeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {
    private static DeviceManager instance;

    /**
     * Created lazily on the first call; the private constructor makes this the only way to obtain
     * an instance.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new MOBY8500DeviceManager();
        }
        return instance;
    }

    private MOBY8500DeviceManager() {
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
    public DeviceType getType() {
        return DeviceType.MOBY8500;
    }

    @Override
    public void changeSystemLanguage(@NonNull LanguageCode lcc,
                                     @NonNull DeviceResponseHandler responseHandler) {
        // The language's system command code is inserted between the fixed prefix FF89030101 and
        // the trailing 00 end of field.
        String completeCMD = String.format("FF89030101%s00", lcc.getSystemLanguageCommand());
        new CommandExecutor(Command.ChangeSystemLanguage, completeCMD, mTimeout)
                .execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }
}
