/*
 * Singleton manager for the RP350x, which connects only over the audio jack and has no display,
 * keypad, NFC or RKI support. Device search never scans: all four overloads funnel into the
 * three-argument form, which reports one fixed audio-jack Device and then completes. initialize
 * binds an AudioJackManager and a headset plug receiver to the application context, then calls the
 * base initialize. release unregisters that receiver, and isRegisteredForHeadsetPlugStateUpdates
 * keeps the two in step. Beep, capabilities and user-interface options are sent as commands, while
 * system language changes are refused.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.content.Context;
import android.support.annotation.NonNull;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;

public final class RP350XDeviceManager extends LandiReader implements TransactionManager {

    private static DeviceManager instance;

    private RP350XDeviceManager() {
        // Logs the communication library version once, when the singleton is created.
        LogUtils.write("RP350XDeviceManager", "RP350x API version::" + CommunicationManagerBase.getLibVersion());
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP350XDeviceManager();
        }
        return instance;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return false;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return false;
    }

    @Override
    protected boolean supportsNFC() {
        return false;
    }

    @Override
    protected boolean supportsRKI() {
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
    public DeviceType getType() {
        return DeviceType.RP350x;
    }

    @Override
    public void searchDevices(Context context, Boolean stopAfterFirstDeviceFound,
                              Long scanPeriodInMillis, SearchListener searchListener) {
        // The scan period and stop flag are ignored; the call goes to the three-argument form with
        // stopAfterFirstDeviceFound set to true.
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context, Boolean stopAfterFirstDeviceFound,
                              SearchListener listener) {
        // The listener receives the single audio-jack device at once and then onDiscoveryComplete,
        // both on the calling thread.
        listener.onDeviceDiscovered(
                new Device(getType(), CommunicationType.AudioJack, "RP350x", "Audio Jack"));
        listener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context,
                              Boolean stopAfterFirstDeviceFound,
                              Long scanPeriodInMillis,
                              Short minDesiredRssiValue,
                              Short maxDesiredRssiValue,
                              SearchListener searchListener) {
        // RSSI limits and scan period are ignored as well.
        searchDevices(context, true, searchListener);
    }


    @Override
    public void generateBeep(DeviceResponseHandler responseHandler) {
        new CommandExecutor(Command.GenerateBeep, getGenerateBeepCommand(), mTimeout)
                .execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler responseHandler) {
        new CommandExecutor(Command.ReadCapabilities, getReadCapabilitiesCommand(), mTimeout)
                .execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        LogUtils.write("RP350XDeviceManager", "initialize");
        // A receiver registered by an earlier initialize is first removed from the old context, so
        // repeated calls do not leave it registered twice.
        if (this.context != null && isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        }

        // The application context is stored here, while super.initialize still receives the
        // context exactly as passed.
        this.context = context.getApplicationContext();
        this.currentDeviceStatusHandler = deviceStatusHandler;
        raiseVolume();
        // mCommManager comes from AudioJackManager for the stored context, and the plug receiver
        // is registered on that same context so release can unregister it.
        mCommManager = AudioJackManager.getInstance(this.context);
        registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        isRegisteredForHeadsetPlugStateUpdates = true;
        return super.initialize(context, deviceStatusHandler);
    }

    @Override
    public boolean release() {
        LogUtils.write("RP350XDeviceManager", "release");
        // Unregisters only if initialize registered the receiver, then clears the flag so a second
        // release skips it.
        if (isRegisteredForHeadsetPlugStateUpdates)
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        isRegisteredForHeadsetPlugStateUpdates = false;
        return super.release();
    }

    @Override
    public void setUserInterfaceOptions(Integer timeout, LanguageCode languageCode,
                                        Byte configurationType, Byte displayArea,
                                        DeviceResponseHandler responseHandler) {
        // The timeout is in seconds and must give at most 65535 ms, so 65 is the largest accepted
        // value. languageCode must be non-null and displayArea must be 0 or 1.
        if ((timeout * 1000) > 65535 || null == languageCode || !(displayArea == 0x0 || displayArea == 0x1)) {
            // the timeout in milliseconds is sent in two bytes, so 65535 is the maximum
            EnumMap<Parameter, Object> extras = new EnumMap<Parameter, Object>(Parameter.class);
            extras.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            extras.put(Parameter.ResponseCode, ResponseCode.Error);
            extras.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, extras);
        } else {

            // The configuration holds the timeout in ms as two bytes, then the language code hex,
            // then the configuration type and display area as one byte each; timeout 30 starts it
            // with 7530.
            String configMain = String.format("%04X%s%02X%02X",
                    (timeout * 1000), languageCode.getISO689CodeInHex(), configurationType, displayArea
            );

            // The length field here is two bytes, so a 6-byte configuration gives 0006 before the
            // data and the trailing 00.
            String toSend = String.format("%04X%s00", (configMain.length() / 2), configMain);
            String completeCMD = "FF810600" + toSend;
            new CommandExecutor(Command.ConfigureUserInterfaceOptions, completeCMD, mTimeout)
                    .execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
        }
    }

    @Override
    public void changeSystemLanguage(@NonNull LanguageCode lcc,
                                     @NonNull DeviceResponseHandler responseHandler) {
        // Replies with NOT_SUPPORTED_BY_READER through notifyHandlerOfError without contacting the
        // reader.
        notifyHandlerOfError(Command.ChangeSystemLanguage, ErrorCode.NOT_SUPPORTED_BY_READER, responseHandler);
    }
}
