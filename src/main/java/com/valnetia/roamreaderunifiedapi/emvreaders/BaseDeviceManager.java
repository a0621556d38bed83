/*
 * Shared reader logic for discovery, connection setup and firmware download; subclasses supply
 * only their type and their interface support flags. A search resets availableDevices and then
 * feeds results from two sources into postAvailableDevice: Landi's CommunicationManagerBase
 * search, which calls back into discoverOneDevice and discoverComplete, and an optional AsyncTask
 * scan of bonded Bluetooth devices. postAvailableDevice drops duplicates and forwards new devices
 * to the stored SearchListener. initialize must run before updateFirmware or the command methods,
 * because it creates mCommManager for the current channel. Firmware results reach the caller
 * through FirmwareDownloadCallback, and a USB_TLV update first reopens the reader in HID mode.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.landicorp.download.download;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Base class that implements itterations of device discovery.
 */
abstract class BaseDeviceManager extends LandiReader implements CommunicationManagerBase.DeviceSearchListener {

    private static final String LOG_TAG = "a";

    /**
     * Devices reported during the current search. This class creates it or clears it only in
     * searchDevices, so postAvailableDevice needs a search to have started first. Duplicates are
     * kept out with contains, which relies on Device.equals.
     */
    protected List<Device> availableDevices;

    /**
     * Cached from the subclass getter during initialize. It stays null for readers whose getter
     * returns null, such as RP45USB.
     */
    protected DisplayControl mDisplayControl;

    protected KeyPadControl mKeyPadControl;

    protected BaseDeviceManager() {
        LogUtils.write(LOG_TAG, "Landi API version::" + CommunicationManagerBase.getLibVersion());
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        if (supportsAudioJackInterface() &&
                this.context != null && isRegisteredForHeadsetPlugStateUpdates) {
            //clean up listener for audio jack plug/unplug if we are trying to re-initialize
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        }
        this.context = context.getApplicationContext();
        currentDeviceStatusHandler = deviceStatusHandler;
        LogUtils.write(LOG_TAG, "initialize::communicationChannel::" + commChannel.toString());
        // mCommManager is bound to whatever commChannel holds at this moment. The firmware thread
        // in updateFirmware checks it for null to detect a reader that was never initialized.
        mCommManager = CommunicationManagerBase.getInstance(commChannel, this.context);

        // The subclass getters are called only after context and mCommManager are set, so controls
        // built by those getters can use both.
        mDisplayControl = getDisplayControl();
        mKeyPadControl = getKeypadControl();
        //subscribe for events
        if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH ||
                commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {
            // Bluetooth and USB_TLV start the open-device task right away with no handler. The
            // audio jack channel instead waits for headset plug events.
            startOpenDeviceTask(null);
        } else if (supportsAudioJackInterface() &&
                commChannel == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
            registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
            // This flag is what lets release, and a later re-initialize, know that the receiver
            // must be unregistered.
            isRegisteredForHeadsetPlugStateUpdates = true;
        }
        // The superclass initialize runs last, after the channel-specific setup above.
        return super.initialize(context, deviceStatusHandler);
    }


    @Override
    public boolean initialize(Context context, boolean useDeviceIdentifiedViaSearch, DeviceStatusHandler deviceStatusHandler) {
        // Only when the caller opts into the device found by search is bluetoothCommParam replaced
        // before the normal initialize runs.
        if (useDeviceIdentifiedViaSearch) {
            bluetoothCommParam = new BluetoothCommParam((short) 13);
        }
        return initialize(context, deviceStatusHandler);
    }

    @Override
    public boolean release() {
        LogUtils.write(LOG_TAG, "release::" + commChannel.toString());
        // The unregister happens only for audio jack readers on that channel that actually
        // registered. The flag is then cleared in every case, so a second release or re-initialize
        // never unregisters twice.
        if (supportsAudioJackInterface() &&
                commChannel == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK &&
                isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
        }
        isRegisteredForHeadsetPlugStateUpdates = false;
        // With the listener gone, late discovery callbacks still update availableDevices but reach
        // no caller.
        searchListener = null; // cleanup
        return super.release();
    }

    /**
     * Set by searchDevices and cleared by cancelSearch, release and discoverComplete. Every use
     * null-checks it, so callbacks that arrive after any of these are dropped silently.
     */
    private SearchListener searchListener;

    @Override
    public void searchDevices(Context context, Boolean bluetoothModeOnly, Long searchTimeout, SearchListener searchListener) {
        // The overloads form a chain. The two-argument form sets bluetoothModeOnly to true, the
        // next adds DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS, and this one passes null reattempt
        // values, which selects the single-shot Landi search below.
        searchDevices(context, bluetoothModeOnly, searchTimeout, null, null, searchListener);
    }

    @Override
    public void searchDevices(Context context, Boolean bluetoothModeOnly, SearchListener searchListener) {
        searchDevices(context, bluetoothModeOnly, DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS, searchListener);
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context, Boolean bluetoothModeOnly, Long searchTimeout, Short reattemptTimeInterval, Short numberOfReattempts, SearchListener searchListener) {
        // The search can run before initialize. Keeping a context here is needed because
        // discoverOneDevice reads the USB service from this.context.
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        // Clearing the list at the start of each search lets a device found earlier be reported
        // again, since postAvailableDevice suppresses anything already in the list.
        if (availableDevices != null) {
            availableDevices.clear();
        } else {
            availableDevices = new ArrayList<Device>();
        }
        this.searchListener = searchListener;
        // The bonded-device scan runs alongside the Landi search, not instead of it. Both feed
        // postAvailableDevice, so a device found by both paths is reported once when their Device
        // objects are equal.
        if (bluetoothModeOnly && supportsBluetoothInterface()) {
            BluetoothDiscoveryTask bluetoothDiscoveryTask = new BluetoothDiscoveryTask();
            bluetoothDiscoveryTask.startDiscovery();
        }

        //choose interface(s) to search based on device supported communication interface(s)

        CommunicationManagerBase.SearchMode interfaceToSearchDevicesOn = CommunicationManagerBase.SearchMode.AUDIOJACK;
        // The cascade picks the widest mode the reader supports. For RP750x, all three flags are
        // true, so it picks AUDIOJACK_BLUETOOTH_USB; for RP45USB only USB is true, so every
        // earlier test fails and it picks USB. A reader with no flags set keeps the AUDIOJACK
        // default.
        if (supportsAudioJackInterface() && supportsBluetoothInterface() && supportsUSBInterface()) {
            interfaceToSearchDevicesOn = CommunicationManagerBase.SearchMode.AUDIOJACK_BLUETOOTH_USB;
        } else if (supportsAudioJackInterface() && supportsBluetoothInterface()) {
            interfaceToSearchDevicesOn = CommunicationManagerBase.SearchMode.AUDIOJACK_BLUETOOTH;
        } else if (supportsAudioJackInterface() && supportsUSBInterface()) {
            interfaceToSearchDevicesOn = CommunicationManagerBase.SearchMode.AUDIOJACK_USB;
        } else if (supportsBluetoothInterface() && supportsUSBInterface()) {
            interfaceToSearchDevicesOn = CommunicationManagerBase.SearchMode.BLUETOOTH_USB;
        } else if (supportsBluetoothInterface()) {
            interfaceToSearchDevicesOn = CommunicationManagerBase.SearchMode.BLUETOOTH;
        } else if (supportsUSBInterface()) {
            interfaceToSearchDevicesOn = CommunicationManagerBase.SearchMode.USB;
        } else if (supportsAudioJackInterface()) {
            interfaceToSearchDevicesOn = CommunicationManagerBase.SearchMode.AUDIOJACK;
        }

        // Reattempts are used only when both values are given. If either one is null, the plain
        // timed search runs and the other value is ignored.
        if (reattemptTimeInterval != null && numberOfReattempts != null) {
            CommunicationManagerBase.searchDevices(this, interfaceToSearchDevicesOn, context, searchTimeout,
                    reattemptTimeInterval, numberOfReattempts);

        } else {
            CommunicationManagerBase.searchDevices(this, interfaceToSearchDevicesOn, context, searchTimeout);
        }
    }

    @Override
    public void cancelSearch() {
        this.searchListener = null;//cleanup
        // The listener is cleared before the Landi search is stopped, so any discoverComplete or
        // discovery callback triggered by stopping goes unreported.
        CommunicationManagerBase.stopSearchDevices();
    }

    @Override
    public List<Device> getAvailableDevices() {
        // This builds a fresh list of bonded Bluetooth devices on every call instead of returning
        // availableDevices. The list is empty when the device has no Bluetooth adapter. Unlike
        // scanBondedDevices, it keeps entries whose address is null.
        List<Device> devices = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedBluetoothDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedBluetoothDevices) {
                Device d = new Device(getType(), CommunicationType.Bluetooth, device.getName(), device.getAddress());
                devices.add(d);
            }
        }
        return devices;
    }

    @Override
    public void discoverComplete() {
        //log
        LogUtils.write(LOG_TAG, "discoveryComplete");
        //process
        if (searchListener != null) {
            // The listener hears completion once and is then dropped, so a second completion
            // callback from Landi reaches no one.
            searchListener.onDiscoveryComplete();
            searchListener = null;//cleanup
        }
    }

    @Override
    public void discoverOneDevice(DeviceInfo dev) {
        Device device = null;
        EnumMap<Parameter, Object> parameters = new EnumMap<>(Parameter.class);
        // The audio jack branch is taken only for readers that support the jack. On other readers,
        // a jack result falls through to the final branch and is treated as USB.
        if (supportsAudioJackInterface() &&
                dev.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
            // An audio jack reader has no name or address of its own, so a fixed label fills both
            // fields. As a result, every jack discovery compares equal and is posted once per
            // search.
            device = new Device(getType(), CommunicationType.AudioJack, "AUDIOJACK",
                    "AUDIOJACK");
        } else if (dev.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
            // A Bluetooth result with no identifier leaves device null, and postAvailableDevice
            // ignores null.
            if (dev.getIdentifier() != null) {
                parameters.put(Parameter.BluetoothDeviceRssi, dev.getRSSI());
                device = new Device(getType(), CommunicationType.Bluetooth, dev.getName(),
                        dev.getIdentifier(), parameters);
            }
        } else {
            UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            // The Landi device name is used as the key into UsbManager's device list. When no
            // entry matches, HashMap.get returns null, and that null is still stored under
            // UsbDeviceInfo.
            UsbDevice usbDevice = deviceList.get(dev.getName());
            parameters.put(Parameter.UsbDeviceInfo, usbDevice);
            device = new Device(getType(), CommunicationType.Usb, dev.getName(),
                    dev.getIdentifier(), parameters);
        }
        //process discovered device
        postAvailableDevice(device);
    }

    /**
     * Updates firmware of device. The download runs on a background thread;
     * progress and the result are posted to the given response handler.
     *
     * @param firmwarePath          firmware to be downloaded/updated to device
     * @param deviceResponseHandler handler notified of progress and result
     */
    @Override
    public void updateFirmware(final String firmwarePath, final DeviceResponseHandler deviceResponseHandler) {
        LogUtils.write(LOG_TAG, "Updating firmware via commChannel::" + commChannel);
        if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {  //TLV firmware download requires putting device in HID mode
            // The status handler resumes the update: once the reader reconnects in HID mode,
            // onConnected calls updateFirmware again, and that call takes the thread branch below.
            openDeviceInUsbHidMode(new FirmwareUpdateStatusHandler(firmwarePath, deviceResponseHandler));
        } else {
            //download runs on a background thread
            new Thread() {
                @Override
                public void run() {
                    // The null check runs on the worker thread, so a missing initialize is
                    // reported as ReaderNotInitialized through the UI-thread post rather than
                    // thrown to the caller.
                    if (mCommManager != null) {
                        // Only the USB_HID channel uses the separate download helper; every other
                        // channel uses the comm manager's own downLoad. Both report through
                        // FirmwareDownloadCallback.
                        if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
                            new download().downLoad(mCommManager, firmwarePath, new FirmwareDownloadCallback(deviceResponseHandler), true);
                        } else {
                            mCommManager.downLoad(firmwarePath, new FirmwareDownloadCallback(deviceResponseHandler));
                        }
                    } else {
                        //not initialized
                        postResponseOnUiThread(deviceResponseHandler,
                                createErrorResponseMap(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized));
                    }
                }
            }.start();
        }
    }

    @Override
    public void changeSystemLanguage(@NonNull LanguageCode languageCode,
                                     @NonNull DeviceResponseHandler deviceResponseHandler) {
        // This always answers with NOT_SUPPORTED_BY_READER. The method is not final, so a subclass
        // can override it.
        notifyHandlerOfError(Command.ChangeSystemLanguage, ErrorCode.NOT_SUPPORTED_BY_READER, deviceResponseHandler);
    }

    /**
     * Bridges the HID reopen back into updateFirmware. It keeps the firmware path and handler from
     * the first call so the retry can use them.
     */
    class FirmwareUpdateStatusHandler implements DeviceStatusHandler {

        String             firmwarePath;
        DeviceResponseHandler responseHandler;

        FirmwareUpdateStatusHandler(String firmwarePath, DeviceResponseHandler responseHandler) {
            this.firmwarePath = firmwarePath;
            this.responseHandler = responseHandler;
        }

        @Override
        public void onConnected() {
            // When the channel is still not USB_HID after connecting, the handler reports an error
            // instead of calling updateFirmware. Calling it would take the USB_TLV branch again
            // and reopen indefinitely.
            if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
                updateFirmware(firmwarePath, responseHandler);
            } else {
                postResponseOnUiThread(responseHandler, createErrorResponseMap(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized));
            }
        }

        @Override
        public void onDisconnected() {
            // A disconnect and an error during the reopen are reported the same way, as
            // CardReaderNotConnected. The error message text is discarded.
            postResponseOnUiThread(responseHandler, createErrorResponseMap(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected));
        }

        @Override
        public void onError(String message) {
            postResponseOnUiThread(responseHandler, createErrorResponseMap(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected));
        }
    }

    /**
     * Reports bonded Bluetooth devices as search results. The scan runs off the UI thread, and
     * posting happens on it.
     */
    class BluetoothDiscoveryTask extends AsyncTask<Void, Boolean, List<Device>> {

        private BluetoothDiscoveryTask() {
        }

        /**
         * Override this method to perform a computation on a background thread.
         * The specified parameters are the parameters passed to
         * {@link #execute} by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected List<Device> doInBackground(Void... params) {
            return scanBondedDevices(params);
        }

        /**
         * Entries with a null address are skipped, since the address serves as the device
         * identifier.
         */
        protected List<Device> scanBondedDevices(Void... params) {
            List<Device> devices = new ArrayList<>();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                Set<BluetoothDevice> pairedBluetoothDevices = bluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : pairedBluetoothDevices) {
                    if (device.getAddress() != null) {
                        Device d = new Device(getType(), CommunicationType.Bluetooth, device.getName(), device.getAddress());
                        devices.add(d);
                    }
                }
            }
            return devices;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param devices The result of the operation computed by {@link #doInBackground}.
         */
        @Override
        protected void onPostExecute(List<Device> devices) {
            // onPostExecute runs on the UI thread, so every bonded-device result reaches
            // postAvailableDevice and the SearchListener there.
            postDiscoveredDevices(devices);
        }

        protected void postDiscoveredDevices(List<Device> devices) {
            for (Device dev : devices) {
                postAvailableDevice(dev);
            }
        }

        @SuppressLint("NewApi")
        protected void startDiscovery() {
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets the scan run concurrently instead
            // of waiting behind other AsyncTasks on the default serial executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Null devices and devices already in the list are dropped. Only a new device is added and
     * forwarded, so the listener sees each device at most once per search.
     */
    protected void postAvailableDevice(Device device) {
        if (device != null && !(availableDevices.contains(device))) {
            LogUtils.write(LOG_TAG, "postAvailableDevice::" + device.toString());
            availableDevices.add(device);
            if (searchListener != null) {
                searchListener.onDeviceDiscovered(device);
            }
        }
    }

    /**
     * Logs firmware download progress and reports progress and the result
     * to the caller's DeviceResponseHandler.
     */
    class FirmwareDownloadCallback implements DownloadCallback {

        /**
         * Set to null once a final result, error or success, has been posted.
         */
        private DeviceResponseHandler responseHandler;

        private FirmwareDownloadCallback(DeviceResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
        }

        /**
         * Call when download progress is changed.
         */
        @Override
        public void onDownloadProgress(int totalBytes, int downloadedBytes) {
            LogUtils.write(LOG_TAG, "onDownloadProgress::" + totalBytes + "/" + downloadedBytes);
            // The progress text puts the total first, so totalBytes 2048 and downloadedBytes 512
            // are posted as 2048/512.
            postProgressOnUiThread(responseHandler, ProgressMessage.UpdatingFirmware, totalBytes + "/" + downloadedBytes);
        }

        /**
         * Call when download error.
         */
        @Override
        public void onDownloadError(int error) {
            LogUtils.write(LOG_TAG, "onDownloadError::" + error);

            ErrorCode errorCode = null;
            // Landi's negative download codes map one-to-one onto ErrorCode values, from -1
            // through -15. Any other value, including a positive one, becomes
            // DOWNLOAD_ERROR_UNKNOWN_ERROR.
            switch (error) {
                case -1:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
                    break;
                case -2:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
                    break;
                case -3:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
                    break;
                case -4:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
                    break;
                case -5:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
                    break;
                case -6:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
                    break;
                case -7:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
                    break;
                case -8:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
                    break;
                case -9:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
                    break;
                case -10:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
                    break;
                case -11:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
                    // A lost Bluetooth link also posts a disconnected status to the handler saved
                    // by initialize, in addition to the error response below.
                    postDeviceStatusOnUiThread(currentDeviceStatusHandler, false,
                                               null);
                    break;
                case -12:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
                    break;
                case -13:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
                    break;
                case -14:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
                    break;
                case -15:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
                    break;
                default:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;
                    break;
            }
            EnumMap<Parameter, Object> outputMap = new EnumMap<>(Parameter.class);
            outputMap.put(Parameter.Command, Command.UpdateFirmware);
            outputMap.put(Parameter.ResponseCode, ResponseCode.Error);
            outputMap.put(Parameter.ErrorCode, errorCode);
            // The error response carries no message text, only the command, the Error response
            // code and the mapped ErrorCode.
            postResponseOnUiThread(responseHandler, outputMap);
            responseHandler = null;
        }

        /**
         * Call when download complete.
         */
        @Override
        public void onDownloadComplete() {
            LogUtils.write(LOG_TAG, "onDownloadComplete");
            EnumMap<Parameter, Object> outputMap = new EnumMap<>(Parameter.class);
            outputMap.put(Parameter.Command, Command.UpdateFirmware);
            outputMap.put(Parameter.ResponseCode, ResponseCode.Success);
            postResponseOnUiThread(responseHandler, outputMap);
            responseHandler = null;
            // After a successful download, the handler saved by initialize also receives a
            // disconnected status, following the success response to the caller.
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, null);
        }
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler responseHandler) {
        // The statistics command goes through CommandExecutor with the shared mTimeout. Its reply
        // reaches the caller through ResponseCallback.
        ResponseCallback callback = new ResponseCallback(responseHandler);
        CommandExecutor executor = new CommandExecutor(Command.DeviceStatistics, getDeviceStatisticsCommand(), mTimeout);
        executor.execute(shouldSetupConnection(), this, callback);
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler) {
        ResponseCallback callback = new ResponseCallback(responseHandler);
        // This uses the same executor path as getDeviceStatistics, with only the command and its
        // payload changed.
        CommandExecutor executor = new CommandExecutor(Command.EnableFirmwareUpdateMode, getEnableFirmwareUpdateCommand(), mTimeout);
        executor.execute(shouldSetupConnection(), this, callback);
    }
}
