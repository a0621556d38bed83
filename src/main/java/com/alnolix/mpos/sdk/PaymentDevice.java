package com.alnolix.mpos.sdk;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.MODIFY_AUDIO_SETTINGS;
import static android.Manifest.permission.RECORD_AUDIO;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import com.alnolix.mpos.sdk.callbacks.CheckDeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.CheckFirmwareUpdateCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureBeepCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureIdleShutdownTimeoutCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupWithProgressCallback;
import com.alnolix.mpos.sdk.callbacks.DisplayTextCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelCallback;
import com.alnolix.mpos.sdk.callbacks.GetSerialNumberCallback;
import com.alnolix.mpos.sdk.callbacks.ReadMagneticCardDataCallback;
import com.alnolix.mpos.sdk.callbacks.ShowHomeScreenCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.alnolix.mpos.sdk.callbacks.WaitForCardRemovalCallback;
import com.alnolix.mpos.sdk.constants.ApplicationSelectionOption;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaymentDevice {
    private boolean initialized;
    private boolean typeSet;
    private boolean connected;
    private boolean releasing;

    private final StatusDispatcher statusDispatcher = new StatusDispatcher();
    private final List<DeviceStatusHandler> statusHandlers = new CopyOnWriteArrayList<>();
    private final Object connectionLock = new Object();
    private final Object typeLock = new Object();
    private final Object releaseLock = new Object();
    private final Object initLock = new Object();

    /**
     *      Set the list of device types that the SDK should take into account
     *      for future search and setup operations. This method should be called before
     *      {@link #search(Context, SearchListener)} or
     *      {@link #search(Context, boolean, SearchListener)} or
     *      {@link #search(Context, boolean, long, SearchListener)}. See {@link DeviceType}
     *
     * @param deviceTypes {@link List < DeviceType >} List of possible card readers that
     *                    can be used by the device.
     * @exception IllegalArgumentException when device types list is empty or when it contains types that cannot communicate via audio jack.
     * @exception IllegalStateException when the device resources are being released.
     */
    @RequiresPermission(allOf = {MODIFY_AUDIO_SETTINGS, RECORD_AUDIO})
    public void setDeviceTypes(@NonNull final List<DeviceType> deviceTypes) throws IllegalArgumentException {
        // Validate input parameter
        InputParameterValidation.requiresNonNull(deviceTypes, "deviceTypes cannot be null");
        InputParameterValidation.requiresNonEmpty(deviceTypes);

        requireNotReleasing();

        if ( deviceTypes.contains(DeviceType.MOBY3000)
                || deviceTypes.contains(DeviceType.RP45BT)
                || deviceTypes.contains(DeviceType.MOBY8500) ) {

            throw new IllegalArgumentException("deviceTypes should contain only card readers that can communicate via audio jack");
        }

        synchronized (this.typeLock) {
            this.typeSet = true;
        }

        NativeHelper.setDeviceTypes(deviceTypes);
    }

    /**
     *      Set the type of device that the SDK should take into account
     *      for future search and setup operations. This method should be called before
     *      {@link #search(Context, SearchListener)} or
     *      {@link #search(Context, boolean, SearchListener)} or
     *      {@link #search(Context, boolean, long, SearchListener)}. See {@link DeviceType}
     *
     * @param deviceType {@link DeviceType} The type of card reader.
     * @exception IllegalStateException when the device resources are being released.
     */
    @RequiresPermission(allOf = {BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, MODIFY_AUDIO_SETTINGS, RECORD_AUDIO})
    public void setDeviceType(@NonNull @RequiresPermission final DeviceType deviceType) throws IllegalArgumentException {
        // Validate input parameter
        InputParameterValidation.requiresNonNull(deviceType, "deviceType cannot be null");

        requireNotReleasing();

        synchronized (this.typeLock) {
            this.typeSet = true;
        }

        NativeHelper.setDeviceType(deviceType);
    }

    /**
     *      Initialize device resources. This method should be called after the #setDeviceType method.
     *
     * @param context {@link Context} Android context.
     * @exception IllegalStateException when type is not set, see {@link #setDeviceType} or
     *                                  when the device resources are being released.
     */
    public void initialize(@NonNull final Context context) throws IllegalArgumentException, IllegalStateException {
        // Validate input parameters
        InputParameterValidation.requiresNonNull(context, "context cannot be null");

        requireTypeSet();
        requireNotReleasing();

        synchronized (this.initLock) {
            this.initialized = true;
        }

        NativeHelper.initializeDeviceManager(context, this.statusDispatcher);
    }

    /**
     *      Search for card readers and return the list of discovered devices.
     *
     * @param context {@link Context} Android context
     * @param searchHandler {@link SearchListener} The handler that will be called and
     *                                            contain lists of discovered devices.
     * @exception IllegalStateException when type is not set, see {@link #setDeviceType(DeviceType)}.
     */
    @RequiresPermission(allOf = {BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION})
    public void search(@NonNull final Context context, @NonNull final SearchListener searchHandler) throws IllegalArgumentException, IllegalStateException {
        search(context, true, searchHandler);
    }

    /**
     *     Search for card readers and return the list of discovered devices.
     *
     * @param context {@link Context} Android context
     * @param remote {@link boolean} true if should search for bluetooth card readers. false otherwise.
     * @param searchHandler {@link SearchListener} The handler that will be called and
     *                                            contain lists of discovered devices.
     * @exception IllegalStateException when type is not set, see {@link #setDeviceType(DeviceType)}.
     */
    @RequiresPermission(allOf = {BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION})
    public void search(@NonNull final Context context, final boolean remote, @NonNull final SearchListener searchHandler) throws IllegalArgumentException, IllegalStateException {
        // Validate input parameters
        InputParameterValidation.requiresNonNull(context, "context cannot be null");
        InputParameterValidation.requiresNonNull(searchHandler, "search listener cannot be null");

        requireTypeSet();

        NativeHelper.searchDevices(context, remote, searchHandler);
    }

    /**
     *     Search for card readers and return the list of discovered devices for a maximum of milli seconds specified
     *
     * @param context {@link Context} Android context
     * @param remote {@link boolean} true if should search for bluetooth card readers. false otherwise.
     * @param searchTime {@link long} the maximum number of milli seconds to perform search
     * @param searchHandler {@link SearchListener} The handler that will be called and
     *                                            contain lists of discovered devices.
     * @exception IllegalStateException when type is not set, see {@link #setDeviceType(DeviceType)}.
     */
    @RequiresPermission(allOf = {BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION})
    public void search(@NonNull final Context context, final boolean remote, final long searchTime, @NonNull final SearchListener searchHandler) throws IllegalArgumentException, IllegalStateException {
        // Validate input parameters
        InputParameterValidation.requiresNonNull(context, "context cannot be null");
        InputParameterValidation.requiresNonNull(searchHandler, "search listener cannot be null");

        requireTypeSet();

        NativeHelper.searchDevicesWithDuration(context, remote, searchTime, searchHandler);
    }

    /**
     *      Stop the ongoing search.
     *
     * @exception IllegalStateException when type is not set, see {@link #setDeviceType(DeviceType)}.
     */
    public void stopSearch() throws IllegalStateException {
        requireTypeSet();
        NativeHelper.stopSearch();
    }

    /**
     *      Select the card reader which should be managed by the device manager.
     *
     * @param device Device which should be selected.
     * @exception IllegalStateException when type is not set, see {@link #setDeviceType(DeviceType)}.
     */
    public void select(@NonNull final Device device) throws IllegalArgumentException, IllegalStateException {
        // Validate input parameters
        InputParameterValidation.requiresNonNull(device, "device cannot be null");

        requireTypeSet();

        NativeHelper.connectDevice(device);
    }

    /**
     *      Perform device setup. The setup runs in the background and the callback
     *      is invoked when the operation has completed.
     *
     * @param callback {@link DeviceSetupCallback} Callback for the setup process.
     * @exception IllegalStateException when card reader type is not set, see {@link #setDeviceType(DeviceType)},
     *                                  when the device is not initialized and when the client is not connected to a terminal.
     */
    public void setup(@NonNull final DeviceSetupCallback callback) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();

        final SetupTask task = new SetupTask(callback);

        // if running api 11 or later run in parallel otherwise run in serial
        if (android.os.Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            task.execute();
        }
    }

    /**
     *      Perform device setup. Whenever a setup step is performed the incremental progress is updated in the
     *      {@link DeviceSetupWithProgressCallback}. The setup runs in the background and the callback
     *      is invoked when the operation has completed.
     *
     * @param callback {@link DeviceSetupWithProgressCallback} Callback for the setup process.
     * @exception IllegalStateException when card reader type is not set, see {@link #setDeviceType(DeviceType)},
     *                                  when the device is not initialized and when the client is not connected to a terminal.
     */
    public void setup(@NonNull final DeviceSetupWithProgressCallback callback) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();

        final ProgressSetupTask task = new ProgressSetupTask(callback);

        // if running api 11 or later run in parallel otherwise run in serial
        if (android.os.Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            task.execute();
        }
    }

    /**
     *      Returns the card reader type associated with this device manager.
     *      Can be changed by using the #setDeviceType() method before #initialize().
     *
     * @return {@link DeviceType} the card reader type.
     * @exception IllegalStateException when type is not set, see {@link #setDeviceType(DeviceType)}.
     */
    public DeviceType getType() throws IllegalStateException {
        requireTypeSet();
        return NativeHelper.getType();
    }

    /**
     *      Request a pairing with a card reader using the audio jack.
     *
     * @param listener {@link AudioJackPairingListener} callback method responsible to receive the pairing process results.
     * @exception IllegalStateException when type is not set, see {@link #setDeviceType(DeviceType)}, when device is
     *                                  not initialized and when card reader is not connected. See {@link #initialize(Context)} and
     *                                  {@link #connected()}
     */
    public void requestPairing(@NonNull final AudioJackPairingListener listener) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(listener, "pairing listener cannot be null");
        requireConnected();

        NativeHelper.requestPairing(listener);
    }

    /**
     *      Request a pairing with a card reader using the audio jack.
     *
     * @param device {@link AudioJackPairingListenerWithDevice} callback method responsible to receive the pairing process results.
     * @exception IllegalStateException when type is not set, see {@link #setDeviceType(DeviceType)}, when device is
     *                                  not initialized and when card reader is not connected. See {@link #initialize(Context)} and
     *                                  {@link #connected()}
     */
    public void requestPairing(@NonNull final AudioJackPairingListenerWithDevice device) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(device, "pairing listener cannot be null");
        requireConnected();

        NativeHelper.requestPairingWithDevice(device);
    }

    /**
     *      Confirm the pairing between the device manager and an audio jack device.
     *
     * @param pairingConfirmation boolean variable describing the user confirmation.
     * @exception IllegalStateException when type is not set, see {@link #setDeviceType(DeviceType)}, when device is
     *                                  not initialized and when card reader is not connected. See {@link #initialize(Context)} and
     *                                  {@link #connected()}
     */
    public void confirmPairing(final boolean pairingConfirmation) throws IllegalStateException {
        requireConnected();

        NativeHelper.confirmPairing(pairingConfirmation);
    }

    /**
     *      Get the card reader serial number.
     *
     * @param callback {@link GetSerialNumberCallback} callback method responsible to receive the serial number.
     * @exception IllegalStateException when type is not set, see {@link #setDeviceType(DeviceType)}, when device is
     *                                  not initialized and when card reader is not connected. See {@link #initialize(Context)} and
     *                                  {@link #connected()}
     */
    public void getDeviceSerialNumber(@NonNull final GetSerialNumberCallback callback) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();

        NativeHelper.getSerialNumber(callback);
    }

    /**
     *      Get the card reader battery level.
     *
     * @param callback {@link GetBatteryLevelCallback} callback method responsible to receive the battery level.
     * @exception IllegalStateException when type is not set, see {@link #setDeviceType(DeviceType)}, when device is
     *                                  not initialized and when card reader is not connected. See {@link #initialize(Context)} and
     *                                  {@link #connected()}
     */
    public void getBatteryLevel(@NonNull final GetBatteryLevelCallback callback) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();

        NativeHelper.getBatteryLevel(callback);
    }

    /**
     *      Perform device resources clean up. This method should be called before the destroying the instance.
     *
     * @exception IllegalStateException when the object wasn't initialized, see {@link #initialize(Context)}
     */
    public void release() throws IllegalStateException {
        requireInitialized();
        synchronized (this.initLock) {
            this.initialized = false;
        }

        NativeHelper.releaseDevice();
    }

    /**
     *      Perform device resources clean up. This method should be called before the destroying the instance.
     *      The provided handler is triggered once the object has been released.
     *
     * @exception IllegalStateException when the object wasn't initialized, see {@link #initialize(Context)}
     * @exception IllegalArgumentException when the release handler is null.
     */
    public void release(@NonNull final ReleaseHandler handler) throws IllegalArgumentException, IllegalStateException {
        // Validate input parameter
        InputParameterValidation.requiresNonNull(handler, "release handler cannot be null");

        requireInitialized();
        synchronized (this.releaseLock) {
            this.releasing = true;
        }

        NativeHelper.releaseDeviceWithHandler(new ReleaseHandler() {
            @Override
            public void done() {
                synchronized (initLock) {
                    initialized = false;
                }
                synchronized (releaseLock) {
                    releasing = false;
                }
                handler.done();
            }
        });
    }

    /**
     *      Wait for the card to be removed from the reader slot for a maximum amount of time.
     *
     * @param cardRemovalTimeout time in seconds. Max values is 65 seconds.
     * @param callback {@link WaitForCardRemovalCallback} callback method which notify if the action is completed.
     * @exception IllegalArgumentException when the cardRemovalTimeout is greater than 65 seconds
     * @exception IllegalStateException when the object wasn't initialized, see {@link #initialize(Context)}
     */
    public void waitForCardRemoval(@IntRange(from = 1, to = 65) @NonNull final Integer cardRemovalTimeout, @NonNull final WaitForCardRemovalCallback callback) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(cardRemovalTimeout, "cardRemovalTimeout cannot be null");
        InputParameterValidation.requiresNonNull(callback,"card removal callback cannot be null");
        InputParameterValidation.requiresLessThanOrEqualTo(cardRemovalTimeout, 65,  "cardRemovalTimeout cannot exceed 65 seconds");
        requireInitialized();

        NativeHelper.waitForCardRemoval(cardRemovalTimeout, callback);
    }

    /**
     *      Register a listener for updates of the connection status of the device. If the device is already initialized
     *      and a connection has been made the DeviceStatusHandler #onConnected method will be invoked, otherwise the #onDisconnected
     *      method will be invoked.
     *
     * @param statusListener {@link DeviceStatusHandler} The device connection status handler.
     */
    public void registerConnectionStatusUpdates(@NonNull final DeviceStatusHandler statusListener) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(statusListener, "status handler cannot be null");

        if (!statusHandlers.contains(statusListener)) {

            if (this.initialized) {
                if (this.connected) {
                    statusListener.onConnected();
                }
                else {
                    statusListener.onDisconnected();
                }
            }

            this.statusHandlers.add(statusListener);
        }
    }

    /**
     *      Unregister a status updates listener.
     *
     * @param statusListener {@link DeviceStatusHandler} The device connection status handler.
     */
    public void unregisterConnectionStatusUpdates(@NonNull final DeviceStatusHandler statusListener) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(statusListener, "status handler cannot be null");
        if (statusHandlers.contains(statusListener)) {
            statusHandlers.remove(statusListener);
        }
    }

    /**
     *      Check if device set-up is required
     */
    public boolean isSetupRequired() throws IllegalStateException {
        requireConnected();
        return NativeHelper.isSetupRequired();
    }

    /**
    *      Check the device for available firmware update.
    *
    * @param callback {@link CheckFirmwareUpdateCallback} callback object used to report the check result
    * @exception IllegalStateException when the client is not connected to a device
    */
    public void checkFirmwareUpdate(@NonNull final CheckFirmwareUpdateCallback callback) throws IllegalStateException, IllegalArgumentException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();
        NativeHelper.checkFirmwareUpdate(callback);
    }

    /**
     *      Update the device firmware. The task is performed asynchronously and it's
     *      progress is updated in the UpdateFirmwareCallback object.
     *
     * @param callback {@link UpdateFirmwareCallback} callback object used to update progress
     * @exception IllegalStateException when the client is not connected to a device
     */
    public void updateFirmware(@NonNull final UpdateFirmwareCallback callback) throws IllegalStateException, IllegalArgumentException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();

        final FirmwareUpdateTask task = new FirmwareUpdateTask(callback);

        // if running api 11 or later run in parallel otherwise run in serial
        if (android.os.Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            task.execute();
        }
    }

    /**
    *      Assess device setup conditions.
    *
    * @param callback {@link CheckDeviceSetupCallback} callback object used to update check result
    * @exception IllegalStateException when the client is not connected to a device
    */
    public void checkDeviceSetup(@NonNull final CheckDeviceSetupCallback callback) throws IllegalStateException, IllegalArgumentException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();
        NativeHelper.checkDeviceSetup(callback);
    }


    /**
     *      Check if the device is initialized. See {@link #initialize(Context)}.
     *
     * @return {@link Boolean} True if initialized, false otherwise.
     */
    public boolean initialized() {
        synchronized (this.initLock) {
            return this.initialized;
        }
    }

    /**
     *      Get the POS entry modes allowed by the connected device.
     *
     * @return {@link List<POSEntryMode>} List with the allowed POS entry modes.
     * @exception IllegalStateException when the object wasn't initialized, see {@link #initialize(Context)}
     * @exception IllegalStateException when the client is not connected to a device
     */
    @NonNull
    public List<POSEntryMode> allowedPOSEntryModes() throws IllegalStateException {
        requireConnected();
        return NativeHelper.allowedPOSEntryModes();
    }

    /**
     *      Get active communication type to a device
     *
     * @exception IllegalStateException when the client is not connected to a device
     */
    public CommunicationType getActiveCommunicationType() throws IllegalStateException {
        requireConnected();
        return NativeHelper.getActiveCommunicationType();
    }

    /**
     *      Verify if a card reader is connected to the Payment Device manager.
     *
     * @return {@link boolean} true if a card reader is connected to the manager, false otherwise.
     */
    public boolean connected() {
        synchronized (this.connectionLock) {
            return this.connected;
        }
    }

    /**
     *      Try to turn on the device via the audio jack.
     *
     * @param context Android context.
     * @param callback {@link TurnOnDeviceCallback} callback method responsible for communicating the operation status.
     */
    public void turnOnDeviceViaAudioJack(@NonNull final Context context,
                                         @NonNull final TurnOnDeviceCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        InputParameterValidation.requiresNonNull(context, "context cannot be null");

        NativeHelper.turnOnDeviceViaAudioJack(context, callback);
    }

    /**
     *      Configure device beep state.
     *
     * @param enableBeep boolean true to enable beep, false otherwise.
     * @param enableError boolean true to enable error beep, false otherwise.
     * @param callback {@link ConfigureBeepCallback} callback method responsible for communicating the operation status.
     */
    public void configureBeep(final boolean enableBeep,
                              final boolean enableError,
                              @NonNull final ConfigureBeepCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();

        NativeHelper.configureBeep(enableBeep, enableError, callback);
    }

    /**
     *      Read the next magnetic stripe card swiped by the user.
     *
     * @param callback {@link ReadMagneticCardDataCallback} callback method responsible for providing the magnetic
     * stripe data or status information in case of errors or cancellation.
     */
    @RequiresPermission(INTERNET)
    public void readMagneticCardData(@NonNull final ReadMagneticCardDataCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();

        NativeHelper.readMagneticCardData(callback);
    }

    /**
     *      Set the desired device idle shutdown timeout.
     *
     * @param timeout  the desired idle time, in seconds.
     * @param callback {@link ConfigureIdleShutdownTimeoutCallback} callback method responsible for communicating the operation status.
     */
    public void configureIdleShutdownTimeout(@NonNull final int timeout, @NonNull final ConfigureIdleShutdownTimeoutCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(timeout, "timeout cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();

        NativeHelper.configureIdleShutdownTimeout(timeout, callback);
    }

    /**
     *      Display the given text on the device.
     *
     * @param timeoutSeconds the specified timeout in seconds.
     * @param style the display style.
     * @param text the text to display
     * @param callback {@link DisplayTextCallback} callback method responsible for communicating the operation status.
     */
    public void displayText(final int timeoutSeconds,
                            final int style,
                            @NonNull final String text,
                            @NonNull final DisplayTextCallback callback) throws IllegalArgumentException {

        InputParameterValidation.requiresNonNull(text, "text cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");


        NativeHelper.displayText(timeoutSeconds, style, text, callback);
    }

    /**
     *      Show card reader home screen.
     *
     * @param callback {@link ShowHomeScreenCallback} callback method responsible for communicating the operation status.
     */
    public void showHomeScreen(@NonNull final ShowHomeScreenCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.showHomeScreen(callback);
    }

    /**
     *      Configure how card applications are selected during a payment transaction.
     *
     * @param option {@link ApplicationSelectionOption} - application selection option.
     * @param callback {@link ConfigureApplicationSelectionCallback} callback method responsible for communicating the operation status.
     */
    public void configureApplicationSelection(final ApplicationSelectionOption option,
                                              @NonNull final ConfigureApplicationSelectionCallback callback) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");

        NativeHelper.configureApplicationSelection(option, callback);
    }

    // Utilities

    private boolean isTypeSet() {
        synchronized (this.typeLock) {
            return this.typeSet;
        }
    }

    private boolean isReleasing() {
        synchronized (this.releaseLock) {
            return this.releasing;
        }
    }

    private void requireConnected() throws IllegalStateException {
        requireTypeSet();
        requireInitialized();

        if (!connected()) {
            throw new IllegalStateException("Device is not connected, see setDeviceType/setDeviceTypes and initialize");
        }
    }

    private void requireNotReleasing() {
        if (isReleasing()) {
            throw new IllegalStateException("Device resources are being released. Wait for the ReleaseHandler callback's done method to be invoked before initializing again.");
        }
    }

    private void requireTypeSet() throws IllegalStateException {
        if (!isTypeSet()) {
            throw new IllegalStateException("DeviceType not set, see setDeviceType or setDeviceTypes");
        }
    }

    private void requireInitialized() throws IllegalStateException {
        requireTypeSet();
        if (!initialized()) {
            throw new IllegalStateException("Device is not yet initialized, see initialize");
        }
    }

    // Inner Objects

    final class ProgressSetupTask extends AsyncTask<Void, Integer, Integer> {

        private final DeviceSetupWithProgressCallback callback;
        private final CountDownLatch latch = new CountDownLatch(1);
        private Integer result = 4999;

        ProgressSetupTask(final DeviceSetupWithProgressCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final Integer doInBackground(final Void... params) {
            return runSetupWithProgress();
        }

        @SuppressWarnings("ConstantConditions")
        private Integer runSetupWithProgress() {

            NativeHelper.setupDeviceWithProgress(new DeviceSetupWithProgressCallback() {
                @Override
                public void setupProgress(int current, int total) {
                    publishProgress(new Integer[] {current, total});
                }
                @Override
                public void done(Integer aResult) {
                    result = aResult;
                    latch.countDown();
                }
            });

            try {
                latch.await();
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected final void onProgressUpdate(Integer[] values) {
            super.onProgressUpdate(values);
            callback.setupProgress(values[0], values[1]);
        }

        @Override
        protected final void onPostExecute(final Integer errorCode) {
            callback.done(errorCode);
        }
    }

    final class FirmwareUpdateTask extends AsyncTask<Void, Long, Integer> {

        private final UpdateFirmwareCallback callback;
        private final CountDownLatch latch = new CountDownLatch(1);
        private Integer result = 4999;

        private final Long downloadProgressKey = -1L;
        private final Long updateProgressKey = -2L;

        FirmwareUpdateTask(final UpdateFirmwareCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final Integer doInBackground(final Void... params) {
            return runFirmwareUpdate();
        }

        @SuppressWarnings("ConstantConditions")
        private Integer runFirmwareUpdate() {

            NativeHelper.doFirmwareUpdate(new UpdateFirmwareCallback() {
                @Override
                public void downloadProgress(Long current, Long total) {
                    publishProgress(new Long[] {downloadProgressKey, current, total});
                }
                @Override
                public void updateProgress(Integer current, Integer total) {
                    publishProgress(new Long[] {updateProgressKey, current.longValue(), total.longValue()});
                }
                @Override
                public void done(Integer aResult) {
                    result = aResult;
                    latch.countDown();
                }
            });

            try {
                latch.await();
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected final void onProgressUpdate(Long[] values) {
            super.onProgressUpdate(values);
            if (downloadProgressKey.equals(values[0])) {
                callback.downloadProgress(values[1], values[2]);
            }
            else {
                callback.updateProgress(values[1].intValue(), values[2].intValue());
            }
        }

        @Override
        protected final void onPostExecute(final Integer errorCode) {
            callback.done(errorCode);
        }
    }

    final class SetupTask extends AsyncTask<Void, Integer, Integer> {

        private final DeviceSetupCallback callback;
        private final CountDownLatch latch = new CountDownLatch(1);
        private Integer result = 4999;

        SetupTask(final DeviceSetupCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final Integer doInBackground(final Void... params) {
            return runSetup();
        }

        @SuppressWarnings("ConstantConditions")
        private Integer runSetup() {

            NativeHelper.setupDevice(new DeviceSetupCallback() {
                @Override
                public void done(Integer aResult) {
                    result = aResult;
                    latch.countDown();
                }
            });

            try {
                latch.await();
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected final void onPostExecute(final Integer errorCode) {
            callback.done(errorCode);
        }
    }

    final class StatusDispatcher implements DeviceStatusHandlerWithAudioJackDetection {
        @Override
        public final void onConnected() {
            synchronized (connectionLock) {
                connected = true;
                final String error = null;
                final boolean success = true;

                for ( final DeviceStatusHandler handler : statusHandlers ) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != error) {
                                handler.onError(error);
                            }
                            else if (success) {
                                handler.onConnected();
                            } else {
                                handler.onDisconnected();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public final void onDisconnected() {
            synchronized (connectionLock) {
                connected = false;
                final String error = null;
                final boolean success = false;

                for ( final DeviceStatusHandler handler : statusHandlers ) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != error) {
                                handler.onError(error);
                            }
                            else if (success) {
                                handler.onConnected();
                            } else {
                                handler.onDisconnected();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public final void onError(String error) {
            synchronized (connectionLock) {
                connected = false;
                final String finalError = error;
                final boolean success = false;

                for ( final DeviceStatusHandler handler : statusHandlers ) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != finalError) {
                                handler.onError(finalError);
                            }
                            else if (success) {
                                handler.onConnected();
                            } else {
                                handler.onDisconnected();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public final void onDetectionStarted() {
            for (final DeviceStatusHandler handler : statusHandlers) {
                if (handler instanceof  DeviceStatusHandlerWithAudioJackDetection) {
                    final DeviceStatusHandlerWithAudioJackDetection audioListener = (DeviceStatusHandlerWithAudioJackDetection) handler;

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            audioListener.onDetectionStarted();
                        }
                    });
                }
            }
        }

        @Override
        public final void onDetectionStopped() {
            for (final DeviceStatusHandler handler : statusHandlers) {
                if (handler instanceof  DeviceStatusHandlerWithAudioJackDetection) {
                    final DeviceStatusHandlerWithAudioJackDetection audioListener = (DeviceStatusHandlerWithAudioJackDetection) handler;

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            audioListener.onDetectionStopped();
                        }
                    });
                }
            }
        }
    }
}
