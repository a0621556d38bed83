/*
 * Connects the app to a card payment terminal through the PclService library and runs card
 * transactions on it. The constructor registers a USB receiver and, when a companion is already
 * activated, starts and binds the service and tries to attach a USB or paired Bluetooth companion.
 * When binding completes, PclServiceConnection stores the service and checkPclSwiperState
 * publishes the connection state into shared StaticDeclarations flags. runDoTransactionEx builds a
 * TLV request, registers iPclServiceCallback and runs the exchange on DoTransactionExTask, whose
 * result resets the payment UI and passes the decoded response to the trip payment fragment. Calls
 * that use pclService expect binding to have finished first.
 */
package ralleren.bsd.backseat.classes;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alnolix.pclservice.IPclServiceCallback;
import com.alnolix.pclservice.PclService;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;
import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.SslObject;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import static ralleren.bsd.backseat.common.StaticDeclarations.GLOBAL_CONTEXT;
import static ralleren.bsd.backseat.common.StaticDeclarations.dateFormat;
import static ralleren.bsd.backseat.common.StaticDeclarations.timeFormat;
import static ralleren.bsd.backseat.common.StaticFunctions.WriteinLogFile;
import static ralleren.bsd.backseat.common.StaticFunctions.normalTextToSpeech;
import static ralleren.bsd.backseat.common.StaticFunctions.showCustomToast;

/**
 * One instance is reached through StaticDeclarations.pclSwiper, and the USB receiver below goes
 * through that static reference rather than the instance that registered it.
 */
public class PclSwiper {

    /**
     * Set once runDoTransactionEx has registered iPclServiceCallback on the service.
     */
    public boolean mCallbackRegistered = false;
    /**
     * The same action string builds the permission PendingIntent and the receiver's IntentFilter,
     * so the system's permission answer is delivered back to pclUsbReceiver.
     */
    private final String ACTION_USB_PERMISSION = "ralleren.bsd.backseat.USB_PERMISSION";
    private Context context;
    public PclService pclService =null;
    /**
     * One builder is kept for the object's lifetime: the addTagsFor methods append to it, getByte
     * serialises it for the request, and DoTransactionExTask uses it again to decode the hex
     * response.
     */
    private TLV tlv;
    public int mReleaseService;
    /**
     * Set only by the permission-granted branch of pclUsbReceiver; once true, setPclUSbConnection
     * stops asking for permission for any device.
     */
    private boolean mPermissionGranted = false;
    /**
     * Guards against stacking permission dialogs: set when a request is sent and cleared by
     * pclUsbReceiver when the answer arrives, granted or not.
     */
    private boolean mPermissionRequested = false;
    private UsbManager pclUsbManager = null;
    public static String PclTag = "Pcl";

    /**
     * True from a successful bindService until releaseService or onServiceDisconnected, so
     * initService binds at most once at a time.
     */
    private boolean isPclServiceBound = false;
    /**
     * Set only when startService returns a component; stopPclService uses it to decide whether to
     * stop anything.
     */
    private boolean isServiceStarted = false;
    private PclStateReceiver pclStateReceiver = null;
    private PendingIntent mPermissionIntent = null;
    private PclUtilities pclUtilities;

    /**
     * Order matters: the USB receiver is registered before any connection attempt so a permission
     * answer triggered by setPclUSbConnection can be received. Any exception is logged and leaves
     * the object partly set up.
     */
    public PclSwiper(Context context) {
        try {
            this.tlv = new TLV();
            this.context = context;
            mReleaseService = 1;
            // The package and pairing file names given here are also put into the service intents
            // in startPclService and initService.
            pclUtilities = new PclUtilities(context, "ralleren.backseat.diamondtaxi", "pairing_addr.txt");

            pclUtilities.AddAuthorizedVidPid(1, 1);
            initializeUSbReceiver();
            // The service is started and bound only when a companion was activated earlier;
            // otherwise nothing connects until the service is started elsewhere.
            if(!pclUtilities.getActivatedCompanion().isEmpty()) {
                startPclService();
                initService();
                setPclUSbConnection();
            }
            // Registered whether or not a companion exists, so state broadcasts reach MainActivity
            // in both cases.
            initPclStateReceiver();

        } catch (Exception e) {
            String msg = "[Exception in PclSwiper:Initilization] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile(PclTag, msg + "\n");
        }
    }

    /**
     * Gets the UsbManager and listens for attach, detach and permission-result broadcasts. If the
     * manager is unavailable, no receiver is registered and pclUsbManager stays null.
     */
    private void initializeUSbReceiver() {
        try {
            pclUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (pclUsbManager != null) {
                // Request code 0 and flags 0; the PendingIntent is reused for every
                // requestPermission call in setPclUSbConnection.
                mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                ReceiverManager.init(context).registerReceiver(pclUsbReceiver, filter);
            }
        } catch (Exception e) {
            String msg = "[Exception in PclSwiper:initializeUSbReceiver] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile(PclTag, msg + "\n");
        }
    }

    /**
     * Starts PclService with the pairing file, log switch and SSL object as extras. The call does
     * nothing after a successful start until stopPclService clears the flag.
     */
    public void startPclService() {
        try {

            if (!isServiceStarted) {
                SslObject ssl = new SslObject("serverb.p12", "coucou");

                // Logging defaults to enabled when the PCLSERVICE preference has no ENABLE_LOG
                // entry.
                SharedPreferences settings = context.getSharedPreferences("PCLSERVICE", 0);
                boolean enableLog = settings.getBoolean("ENABLE_LOG", true);

                Intent intent = new Intent(context, PclService.class);
                intent.putExtra("PACKAGE_NAME", "ralleren.backseat.diamondtaxi");
                intent.putExtra("FILE_NAME", "pairing_addr.txt");
                intent.putExtra("ENABLE_LOG", enableLog);


                intent.putExtra("SSL_OBJECT", ssl);

                // startService returns the started component or null, so the flag reflects whether
                // the start was accepted. The toast below is shown either way.
                if (context.getApplicationContext().startService(intent) != null) {
                    isServiceStarted = true;
                }

                StaticFunctions.showToast("PclSwiper:startPclService", Toast.LENGTH_SHORT);
            }
        }
        catch (Exception e) {
            String msg = "[Exception in PclSwiper:startPclService] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile(PclTag, msg + "\n");
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE. bindService only reports that binding was requested; pclService
     * stays null until onServiceConnected runs later on the main thread.
     */
    public void initService() {
        try {
            if (isPclServiceBound == false)
            {
                // A new connection object is made for each bind, and releaseService unbinds
                // whichever one is stored here.
                pclServiceConnection = new PclServiceConnection();
                Intent intent = new Intent(this.context, PclService.class);
                intent.putExtra("PACKAGE_NAME", "ralleren.backseat.diamondtaxi");
                intent.putExtra("FILE_NAME", "pairing_addr.txt");
                intent.putExtra("ENABLE_LOG", false);
                intent.putExtra("SSL_OBJECT", false);
                isPclServiceBound = context.bindService(intent, pclServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception e) {
            String msg = "[Exception in PclSwiper:initService] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile(PclTag, msg + "\n");
        }
    }

    /**
     * Registers the state-change receiver once. The MainActivity instance current at this moment
     * is captured and receives every state string until the receiver is released.
     */
    private void initPclStateReceiver()
    {
        try {

            if (pclStateReceiver == null) {
                this.pclStateReceiver = new PclStateReceiver(MainActivity.getInstance());
                IntentFilter filter = new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED");
                ReceiverManager.init(context).registerReceiver(pclStateReceiver, filter);
            }
        }
        catch (Exception e) {
            String msg = "[Exception in PclSwiper:initPclStateReceiver] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile(PclTag, msg + "\n");
        }
    }
    /**
     * Returns false when the service is not bound or serverStatus reports failure. Each call
     * queries the service again.
     */
    private boolean isCompanionConnected() {
        if (pclService != null) {
            byte[] status = new byte[1];

            // status 16 means the companion is connected
            if (pclService.serverStatus(status) && status[0] == 16) {
                return true;
            }
        }
        return false;
    }
    /**
     * Stops the started service if this object started it. The flag is cleared only when
     * stopService reports that a running service was stopped.
     */
    public void stopPclService() {
        try {
                if(isServiceStarted){
                Intent intent = new Intent(context, PclService.class);

                if (context.getApplicationContext().stopService(intent)) {
                    isServiceStarted = false;
                }
                StaticFunctions.showToast("PclSwiper:stopPclService", Toast.LENGTH_SHORT);

                WriteinLogFile(PclTag, "PclSwiper:stopPclService\n");
            }
            else {
                StaticFunctions.showToast("PclSwiper:stopPclService:isServiceStarted is False", Toast.LENGTH_SHORT);
                WriteinLogFile(PclTag, "PclSwiper:stopPclService is False\n");
            }
        }
        catch (Exception e)
        {
            String msg = "[Exception in PclSwiper:stopPclService] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile(PclTag, msg + "\n");
        }
    }

    /**
     * Unbinds only when a bind is recorded. Failures are logged and also shown as a long toast.
     */
    public void releaseService() {
        try {
            if (isPclServiceBound) {
                context.unbindService(pclServiceConnection);
                isPclServiceBound = false;
            }
        } catch (Exception e) {
            String msg = "[Exception in CommonActivity:releaseService] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile(PclTag, msg + "\n");
            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Unregisters the state receiver and nulls it, so a later initPclStateReceiver registers a
     * fresh one.
     */
    public void releasePclStateReceiver() {
        try {
            if (pclStateReceiver != null) {
                ReceiverManager.init(context).unregisterReceiver(pclStateReceiver);
                pclStateReceiver = null;
                WriteinLogFile(PclTag, "PclSwiper:releaseStateReceiver\n");
            }
        } catch (Exception e) {
            String msg = "[Exception in PclSwiper:releasePclStateReceiver] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile(PclTag, msg + "\n");
        }
    }

    /**
     * Unbinding comes before stopping because Android keeps a service bound with BIND_AUTO_CREATE
     * alive while clients are bound, so stopService alone would not end it. The service is then
     * started again and rebound, and onServiceConnected runs the state check.
     */
    public void restartServiceTask() {
        try {
            releaseService();
            stopPclService();
            startPclService();
            initService();

            StaticFunctions.showToast("PclSwiper:releaseService:restartServiceTask", Toast.LENGTH_SHORT);
            WriteinLogFile(PclTag, "PclSwiper:restartServiceTask\n");
        } catch (Exception e) {
            String msg = "[Exception in PclSwiper:restartServiceTask] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile(PclTag, msg + "\n");
        }
    }

    /**
     * Runs after binding. It calls addDynamicBridgeLocal with fixed arguments when the service is
     * present, then evaluates and announces the connection state.
     */
    private void onPclServiceConnected() {
        try {
            if (pclService != null) {
                pclService.addDynamicBridgeLocal(6000, 0);
            }
            checkPclSwiperState();
        } catch (Exception e) {
            String msg = "[Exception in PclSwiper:onPclServiceConnected] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile("Pcl", msg + "\n");
        }
    }

    /**
     * Acts only when the live status differs from the stored IS_PCL_SWIPER_CONNECTED flag, so
     * repeated calls with no change are silent. For example, stored false and live true gives the
     * spoken "Swiper connected", a toast, updated flags and a message to the front seat.
     */
    private void checkPclSwiperState() {
        try {
            if (StaticDeclarations.IS_PCL_SWIPER_CONNECTED != isCompanionConnected()) {
                if (isCompanionConnected()) {
                    normalTextToSpeech("Swiper connected");
                    showCustomToast(GLOBAL_CONTEXT, "PCL Swiper connected", 1);
                    WriteinLogFile("Pcl", "checkPclSwiperState:PCL Swiper connected: \n");
                }
                else {
                    normalTextToSpeech("Swiper Disconnected");
                    MainActivity.getInstance().showCustomToast("Pcl Swiper Disconnected", -1,true);
                    WriteinLogFile("Pcl", "checkPclSwiperState:PCL Swiper Disconnected: \n");
                }

                // The chained assignment makes both connection flags equal to a fresh status
                // query. The lock-mode flag then follows the connected state.
                StaticDeclarations.IS_INGENICO_CONNECTED = StaticDeclarations.IS_PCL_SWIPER_CONNECTED = isCompanionConnected();
                StaticDeclarations.PUT_DEVICE_IN_LOCK_MODE = StaticDeclarations.IS_PCL_SWIPER_CONNECTED;
                // The string sent to the front seat is chosen from the flag just written, not from
                // another service query.
                MainActivity.getInstance().sendSwiperConnectivityStatusToFrontSeat(StaticDeclarations.IS_INGENICO_CONNECTED ? "Swiper connected" : "Swiper not connected");
            }
        } catch (Exception e) {
            String msg = "[Exception in PclSwiper:checkPclSwiperState] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile("Pcl", msg + "\n");
        }
    }



    /**
     * Created by initService and passed to unbindService by releaseService.
     */
    private PclServiceConnection pclServiceConnection;

    /**
     * Receives binding results from Android on the main thread and hands the bound service to the
     * outer object.
     */
    public class PclServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The cast only works when the service runs in this process and returns its
                // LocalBinder.
                PclService.LocalBinder binder = (PclService.LocalBinder) service;
                pclService = binder.getService();
                isPclServiceBound = true;
                // The state check runs only after pclService is set, because isCompanionConnected
                // returns false while it is null.
                onPclServiceConnected();
                WriteinLogFile(PclTag, "PclSwiper:PclServiceConnection:onServiceConnected: \n");
            } catch (Exception e) {
                String msg = "[Exception in PclSwiper:PclServiceConnection:onServiceConnected] \n[" + e.getLocalizedMessage() + "]";
                WriteinLogFile(PclTag, msg + "\n");
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {

                // Clearing the reference makes isCompanionConnected and doTransactionEx return
                // false until the service is bound again.
                pclService = null;
                isPclServiceBound = false;
                WriteinLogFile(PclTag, "PclSwiper PclServiceConnection:Pcl service dis-connected: \n");
            } catch (Exception e) {
                String msg = "[Exception in PclSwiper:PclServiceConnection:onServiceDisconnected] \n[" + e.getLocalizedMessage() + "]";
                WriteinLogFile(PclTag, msg + "\n");
            }
        }
    }

    /**
     * Forwards each STATE_CHANGED broadcast's "state" extra to the MainActivity given at
     * construction.
     */
    private class PclStateReceiver extends BroadcastReceiver {

        private MainActivity ViewOwner;

        @SuppressLint("UseValueOf")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The value is null when the broadcast carries no "state" extra, and it is passed
                // on unchanged.
                String state = intent.getStringExtra("state");

                ViewOwner.onStateChanged(state);
                WriteinLogFile(PclTag, "PclSwiper:PclStateReceiver:onReceive:" + String.format("receiver: State %s", state) + "\n");

            } catch (Exception e) {
                String msg = "[Exception in PclSwiper:PclStateReceiver:onReceive] \n[" + e.getLocalizedMessage() + "]";
                WriteinLogFile(PclTag, msg + "\n");
            }
        }

        PclStateReceiver(MainActivity activity) {
            this.ViewOwner = activity;
        }
    }


    /**
     * Handles USB attach, detach and permission-result broadcasts for the terminal. Each path acts
     * only on devices that PclUtilities recognises and then retries setPclUSbConnection through
     * the static pclSwiper reference.
     */
    public final BroadcastReceiver pclUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    // Locks on the anonymous receiver itself, serialising the attach, detach and
                    // permission branches.
                    synchronized (this) {
                        UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device != null) {
                            if (PclUtilities.isIngenicoUsbDevice(device)) {
                                // Attaching a recognised device triggers a connection attempt.
                                // That attempt does nothing while IS_PCL_SWIPER_CONNECTED is still
                                // true.
                                StaticDeclarations.pclSwiper.setPclUSbConnection();
                                StaticFunctions.showToast(
                                        "ACTION_USB_DEVICE_ATTACHED" + "\n" +
                                                "Name: " + device.getDeviceName() + "\n" +
                                                "Product: " + device.getProductName() + "\n" +
                                                "Manufacturer: " + device.getManufacturerName() + "\n" +
                                                "Version: " + device.getVersion()
                                        , Toast.LENGTH_SHORT);
                                StaticFunctions.WriteinLogFile(PclTag, "ACTION_USB_DEVICE_ATTACHED" + "\n" +
                                        "Name: " + device.getDeviceName() + "\n" +
                                        "Product: " + device.getProductName() + "\n" +
                                        "Manufacturer: " + device.getManufacturerName() + "\n" +
                                        "Version: " + device.getVersion()
                                        + "\n");
                            }
                        } else {
                            StaticFunctions.showToast("ACTION_USB_DEVICE_ATTACHED Device Null", Toast.LENGTH_SHORT);
                            StaticFunctions.WriteinLogFile(PclTag, "ACTION_USB_DEVICE_ATTACHED Device Null" + "\n");
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device != null) {
                            if (PclUtilities.isIngenicoUsbDevice(device)) {
                                StaticDeclarations.pclSwiper.setPclUSbConnection();
                                // Detaching a recognised device turns lock mode off.
                                StaticDeclarations.PUT_DEVICE_IN_LOCK_MODE = false;
                                StaticFunctions.showToast(
                                        "ACTION_USB_DEVICE_DETACHED" + "\n" +
                                                "Name: " + device.getDeviceName() + "\n" +
                                                "Product: " + device.getProductName() + "\n" +
                                                "Manufacturer: " + device.getManufacturerName() + "\n" +
                                                "Version: " + device.getVersion()
                                        , Toast.LENGTH_SHORT);
                                StaticFunctions.WriteinLogFile(PclTag, "ACTION_USB_DEVICE_DETACHED" + "\n" +
                                        "Name: " + device.getDeviceName() + "\n" +
                                        "Product: " + device.getProductName() + "\n" +
                                        "Manufacturer: " + device.getManufacturerName() + "\n" +
                                        "Version: " + device.getVersion()
                                        + "\n");
                            }
                        } else {
                            StaticFunctions.showToast("ACTION_USB_DEVICE_DETACHED Device Null", Toast.LENGTH_SHORT);
                            StaticFunctions.WriteinLogFile(PclSwiper.PclTag, "ACTION_USB_DEVICE_DETACHED: Device Null" + "\n");
                        }
                    }
                } else if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Permission answers for devices PclUtilities does not recognise are
                        // ignored, and mPermissionRequested stays unchanged for them.
                        if (PclUtilities.isIngenicoUsbDevice(device)) {
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (StaticDeclarations.pclSwiper != null) {
                                    StaticDeclarations.pclSwiper.setPclUSbConnection();
                                    // Recording the grant stops setPclUSbConnection from asking
                                    // again, so the next call takes the activation branch.
                                    StaticDeclarations.pclSwiper.mPermissionGranted = true;
                                }
                                WriteinLogFile(PclTag, "Permission granted for device" + "\n" +
                                        "Name: " + device.getDeviceName() + "\n" +
                                        "Product: " + device.getProductName() + "\n" +
                                        "Manufacturer: " + device.getManufacturerName() + "\n" +
                                        "Version: " + device.getVersion()
                                        + "\n");
                                StaticFunctions.showToast("Permission granted for device" + "\n" +
                                        " Device NameName: " + device.getDeviceName() + "\n" +
                                        "Product: " + device.getProductName() + "\n" +
                                        "Manufacturer: " + device.getManufacturerName() + "\n" +
                                        "Version: " + device.getVersion()
                                        , Toast.LENGTH_SHORT);
                            } else {
                                StaticFunctions.showToast("Permission denied for device" +"\n", Toast.LENGTH_SHORT);
                                StaticFunctions.WriteinLogFile("Pcl", "Permission denied for device\n");
                            }
                            // Cleared whether the permission was granted or denied, so a later
                            // setPclUSbConnection call may ask again after a denial.
                            StaticDeclarations.pclSwiper.mPermissionRequested = false;
                        }
                    }
                }
            } catch (Exception e) {
                String msg = "[Exception in PclSwiper:pclUsbReceiver] \n[" + e.getLocalizedMessage() + "]";
                WriteinLogFile(PclTag, msg + "\n");
            }
        }
    };

    /**
     * Skipped entirely while the shared connected flag is true. USB devices from PclUtilities are
     * tried first. With none, paired Bluetooth companions are tried, but only when MainActivity
     * reports Bluetooth enabled.
     */
    public void setPclUSbConnection() {

        if (!StaticDeclarations.IS_PCL_SWIPER_CONNECTED) {
            try {
                if (pclUtilities != null)
                {
                    Set<UsbDevice> usbDevices = pclUtilities.getUsbDevices();
                    if(usbDevices != null && usbDevices.size() > 0) {

                        for (UsbDevice usbDevice : usbDevices) {
                            // A device is activated only when no permission request is pending.
                            // For example, a device without permission on the first call sends one
                            // request and sets mPermissionRequested. Other devices in the same
                            // loop then fall to the activation branch until the answer resets the
                            // flag.
                            if (!pclUsbManager.hasPermission(usbDevice) && !mPermissionRequested && !mPermissionGranted) {
                                pclUsbManager.requestPermission(usbDevice, mPermissionIntent);
                                mPermissionRequested = true;
                                WriteinLogFile(PclTag, "setPclUSbConnection: requestPermission: \n");
                            } else {
                                // getUsbCompanion may return null for a device, which only
                                // produces a toast and a log line.
                                PclUtilities.UsbCompanion usbCompanion = pclUtilities.getUsbCompanion(usbDevice);
                                if (usbCompanion != null) {
                                    String usbCompanionName = usbCompanion.getName();
                                    pclUtilities.activateUsbCompanion(usbCompanionName);
                                    StaticFunctions.showToast("activate Usb Device: " + usbCompanionName, Toast.LENGTH_SHORT);
                                    WriteinLogFile(PclTag, "setPclUSbConnection:activate Usb Device: " + usbCompanionName + "\n");
                                } else {
                                    StaticFunctions.showToast("setPclUSbConnection: Usb Companion not found", Toast.LENGTH_SHORT);
                                    WriteinLogFile(PclTag, "setPclUSbConnection: Usb Companion not found" + "\n");
                                }
                            }
                        }
                    }
                    else
                    {
                        // no USB companion: fall back to paired Bluetooth companions
                        try {
                            if (MainActivity.getInstance().isBluetoothEnabled()) {
                                Set<PclUtilities.BluetoothCompanion> btPairedCompanions = pclUtilities.GetPairedCompanions();
                                if (btPairedCompanions != null && btPairedCompanions.size() > 0) {
                                    for(PclUtilities.BluetoothCompanion btCompanion: btPairedCompanions) {
                                        Log.d(PclTag, btCompanion.getBluetoothDevice().getAddress());
                                        // The name is "address - device name". The first 17
                                        // characters are kept, which is the length of a
                                        // colon-separated Bluetooth address such as
                                        // 00:11:22:33:44:55. Names of 16 characters or fewer are
                                        // skipped.
                                        String btCompanionName = btCompanion.getBluetoothDevice().getAddress() + " - " + btCompanion.getBluetoothDevice().getName();
                                        if (btCompanionName.length() > 16) {
                                            // Each paired companion in the set is activated in
                                            // turn inside this loop.
                                            pclUtilities.ActivateCompanion(btCompanionName.substring(0, 17));
                                            WriteinLogFile(PclTag, "setPclUSbConnection:Activate bluetooth device:: " + btCompanionName + "\n");
                                        }
                                    }
                                } else {
                                    StaticFunctions.showToast("setPclUSbConnection: No device Found", Toast.LENGTH_SHORT);
                                    WriteinLogFile(PclTag, "setPclUSbConnection: No device Found" + "\n");
                                }
                            }
                        }
                        catch (Exception e) {
                            String msg = "[Exception in PclSwiper:setPclUSbConnection] \n[" + e.getLocalizedMessage() + "]";
                            WriteinLogFile(PclTag, msg + "\n");
                        }
                    }

                }
            }
            catch (Exception e) {
                String msg = "[Exception in PclSwiper:setPclUSbConnection] \n[" + e.getLocalizedMessage() + "]";
                WriteinLogFile(PclTag, msg + "\n");
            }
        }
    }



    // builds the TLV request for a sale transaction
    private void addTagsForSale(String vehicleNo, int amount, int tip, int extraUpdate) {
        // Appends the sale tags to the shared builder. substring(0,10) throws if the device ID is
        // shorter than 10 characters, and then no later tags are added because the exception is
        // caught and logged.
        try {
            this.tlv.addTAG("DFFF25", StaticFunctions.getDeviceID(context).substring(0,10));
            this.tlv.addTAG("DC", 10);
            this.tlv.addTAG("DFFE40", String.valueOf(amount));
            // The tip is sent only when it is smaller than the amount. For example, amount 1000
            // and tip 200 sends "200", while amount 150 and tip 200 sends "0".
            this.tlv.addTAG("DFFF21", (amount > tip) ? String.valueOf(tip) : "0");
            // The extra is sent only when the amount exceeds tip plus extra. For example, amount
            // 1000, tip 200 and extra 300 sends "300", and with amount 450 it sends "0".
            this.tlv.addTAG("DFFF24", (amount > (tip+extraUpdate)) ? String.valueOf(extraUpdate): "0");
            this.tlv.addTAG("DFFF26", "5");
            // Date and time come from the shared formats in StaticDeclarations and from two
            // separate Date instances taken one after the other.
            this.tlv.addTAG("9A", dateFormat.format(new Date()));
            this.tlv.addTAG("9F21", timeFormat.format(new Date()));
            this.tlv.addTAG("DFFE53", "2");
            this.tlv.addTAG("DFFF2B", vehicleNo);

        } catch (Exception e) {
            String msg = "[Exception in PclSwiper:addTagsForSale] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile(PclTag, msg + "\n");
        }
    }
    /**
     * Appends the initialization tags. These use the same device-ID, date, time, DFFE53 and
     * vehicle tags as a sale, with a different DC value and no amount tags.
     */
    private void addTagsForInitialization(String vehicleNo) {
        try {
            SimpleDateFormat simpleDate =  new SimpleDateFormat("yy MM dd", Locale.US);
            this.tlv.addTAG("DFFF25", StaticFunctions.getDeviceID(context).substring(0,10));
            this.tlv.addTAG("DC", 38);
            this.tlv.addTAG("9A", dateFormat.format(new Date()));
            this.tlv.addTAG("9F21", timeFormat.format(new Date()));
            this.tlv.addTAG("DFFE53", "2");
            this.tlv.addTAG("DFFF2B", vehicleNo);

        } catch (Exception e) {
            String msg = "[Exception in PclSwiper:addTagsForInitialization] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile(PclTag, msg + "\n");
        }
    }

    /**
     * Returns false when the service is not bound or rejects an argument. Other exceptions
     * propagate to the AsyncTask that calls it.
     */
    private boolean doTransactionEx(TransactionIn txnIn, TransactionOut transactionOut, int appNumber, byte[] extDataIn, int extDataInSize, byte[] extDataOut,
            long[] extDataOutSize) {
        if (this.pclService != null)
            try {
                return this.pclService.doTransactionEx(txnIn, transactionOut, appNumber, extDataIn, extDataInSize, extDataOut,
                        extDataOutSize);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        return false;
    }
    /**
     * Runs the blocking transaction off the UI thread and then resets the payment screens and
     * handles the response.
     */
    class DoTransactionExTask extends AsyncTask<Void, Void, Boolean> {

        private TransactionIn transIn;
        private TransactionOut transOut;
        private int         appNumber;
        private byte[]      extDataIn;
        private byte[]      extDataOut;
        private long[]      extDataOutSize;

        DoTransactionExTask(TransactionIn transIn, TransactionOut transOut, int appNumber, byte[] extDataIn, byte[] extDataOut)
        {
            this.transIn = transIn;
            this.transOut = transOut;
            this.extDataIn = extDataIn;
            this.extDataOut = extDataOut;
            this.appNumber = appNumber;
            // Starts at the buffer capacity, 65536 for runDoTransactionEx. After the call,
            // onPostExecute hex-encodes exactly extDataOutSize[0] bytes, so the value carries the
            // output length back.
            this.extDataOutSize = new long[1];
            this.extDataOutSize[0] = extDataOut.length;

        }
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // The input length is taken from the array itself, so every byte returned by
            // tlv.getByte is sent.
            return doTransactionEx(transIn, transOut, appNumber, extDataIn, extDataIn.length, extDataOut, extDataOutSize);
        }
        @Override
        protected void onPostExecute(Boolean okt)
        {
            try {
                // The UI reset and the clearing of the request flags and AMOUNT_TO_CHARGE happen
                // whether the transaction succeeded or not.
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        StaticDeclarations.ingenicoSdk.onLoadingFinish();
                        MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                        MainActivity.getInstance().llSwipeScreenPaymentLayout.setVisibility(View.GONE);
                        MainActivity.getInstance().btnSwipeCancel.performClick();
                        MainActivity.getInstance().tripPaymentFragment.rlCashLayout.setVisibility(View.GONE);
                        MainActivity.getInstance().tripPaymentFragment.rlPaymentTypesLayout.setVisibility(View.VISIBLE);
                        StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                        StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
                        StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                        StaticDeclarations.AMOUNT_TO_CHARGE = 0.0;
                        mTestEndTime = System.currentTimeMillis();
                        // Elapsed milliseconds are printed as seconds with three decimals. For
                        // example, 12345 ms becomes "12.345s".
                        Log.d(PclTag, "\nDuration:" + String.format("%d.%03ds", (mTestEndTime - mTestStartTime) / 1000, (mTestEndTime - mTestStartTime) % 1000));

                        if (okt) {
                            // hex-encode the extended output data
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < extDataOutSize[0]; i++) {
                                // toHexString sign-extends negative bytes, so only the last two
                                // digits are kept. For example, byte -1 gives "ffffffff", which
                                // becomes "ff". Single digits are padded, so byte 5 becomes "05".
                                String tmp = Integer.toHexString(extDataOut[i]);
                                if (tmp.length() > 2)
                                    tmp = tmp.substring(tmp.length() - 2);
                                else if (tmp.length() == 1)
                                    tmp = "0" + tmp;
                                sb.append(tmp);
                            }
                            String extData = sb.toString();

                            // The label compares the C3 error text with the SUCCESS error code's
                            // string form.
                            String res = transOut.getC3Error().equals(TransactionOut.ErrorCode.SUCCESS.toString()) ? "Transaction OK" : "Transaction KO";
                            String msg = res + "\n" +
                                    "Amount:" + transOut.getAmount() + "\n" +
                                    "Currency:" + transOut.getCurrencyCode() + "\n" +
                                    "C3Error:" + transOut.getC3Error() + "\n" +
                                    "TermNum:" + transOut.getTerminalNumber() + "\n" +
                                    "UserData:" + transOut.getUserData() + "\n" +
                                    "FFU:" + transOut.getFFU() + "\n" +
                                    "ExtData:" + extData;
                            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                            // The decoded response is delivered only while the trip payment
                            // fragment is in view; otherwise the result is shown only as the
                            // toast.
                            if(StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)) {
                                if (!extData.isEmpty()) {
                                    JSONObject jsonObject = tlv.decryptHexadecimal(extData);
                                    MainActivity.getInstance().tripPaymentFragment.handlePclSwipeResponse(jsonObject,tlv);
                                    StaticFunctions.WriteinLogFile(PclTag, msg+"\nJson Response:\n"+jsonObject.toString());
                                }
                                else
                                {
                                    MainActivity.getInstance().showCustomToast("No strExtDataOut received",-1,true);
                                }
                            }

                            }
                            else
                            {
                                StaticFunctions.showToast("DoTransactionExTask Results: " + "N/A", Toast.LENGTH_LONG);
                            }
                    }
                });
            }
            catch (Exception e) {
                String msg = "[Exception in PclSwiper:DoTransactionExTask:onPostExecute] \n[" + e.getLocalizedMessage() + "]";
                WriteinLogFile(PclTag, msg + "\n");
            }

        }

    }
    /**
     * Start and end timestamps in milliseconds, used only for the duration log line.
     */
    private long        mTestStartTime;
    private long        mTestEndTime;
    /**
     * Builds and starts one transaction. A "Sale" request, in any letter case, uses the amount
     * tags; any other value sends the initialization tags. Failures before the task starts are
     * logged and leave the prompt state unchanged.
     */
    public void runDoTransactionEx(String requestType) {
        try {

                TransactionIn transIn = new TransactionIn();
                TransactionOut transOut = new TransactionOut();
                int txnAppliNumber = 0;
                // amounts are sent in cents
                int totalAmount = (int) Math.round(((StaticDeclarations.AMOUNT_TO_CHARGE > 0.00)? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT)*100);
                int tip = (int) Math.round(StaticDeclarations.TIP*100);
                // EXTRA_UPDATE is a string. A value that does not parse throws here, and no
                // transaction is started.
                int extraUpdate = (int) Math.round(Double.parseDouble(StaticDeclarations.EXTRA_UPDATE)*100);

                // TAGS EXCHANGE
                //=======================================================
                if(requestType.equalsIgnoreCase("Sale")) {
                    addTagsForSale(AppSharedPreferences.getVehicleNo(GLOBAL_CONTEXT), totalAmount, tip, extraUpdate);
                } else {
                    addTagsForInitialization(AppSharedPreferences.getVehicleNo(GLOBAL_CONTEXT));
                }
                // Serialises every tag now in the shared builder into the request bytes.
                byte[] strExtDataIn = this.tlv.getByte();

                // 64k output buffer for the extended data
                byte[] strExtDataOut = new byte[65536];

                // register the callback before starting the transaction
                pclService.registerCallback(iPclServiceCallback);
                // If pclService is still null, the call above throws before this line, and the
                // exception is logged without starting a transaction.
                mCallbackRegistered = true;
                transIn.setCurrencyCode("604");
                StaticDeclarations.ingenicoSdk.onLoadingStart("Press green button on swiper then Swipe, insert, or tap card", true);
                BackSeatStatus.statusMsg = "Ask PAX to Insert, Swipe or Tap to Pay";
                normalTextToSpeech("Press green button on swiper then Swipe, insert, or tap card");
                // Only a non-null request starts the task. Otherwise the status message asks for
                // corrected input.
                if (strExtDataIn != null)
                {
                    mTestStartTime = System.currentTimeMillis();
                    new DoTransactionExTask(transIn, transOut, txnAppliNumber, strExtDataIn, strExtDataOut).execute();
                } else {
                    BackSeatStatus.statusMsg = "please correct input values input values";
                }

        } catch (Exception e) {
            String msg = "[Exception in PclSwiper:runDoTransactionEx] \n[" + e.getLocalizedMessage() + "]";
            WriteinLogFile(PclTag, msg + "\n");
        }
    }

    /**
     * Receives print and signature requests from the service during a transaction. Apart from
     * building a line-feed string and decoding raw text, each method here only shows a toast.
     */
    public IPclServiceCallback iPclServiceCallback = new IPclServiceCallback() {
        @Override
        public void shouldFeedPaper(int lines) {
            try {
                StaticFunctions.showToast("IPclServiceCallback:shouldFeedPaper", Toast.LENGTH_SHORT);
                // One line-feed byte is built per requested line. For example, lines = 3 gives
                // three newlines in the log. A negative count throws and is logged.
                byte[] carriageReturns = new byte[lines];

                for(int j = 0; j < lines; ++j) {
                    carriageReturns[j] = 10;
                }

                Log.d(PclTag, new String(carriageReturns));
            } catch (Exception e) {
                String msg = "[Exception in PclSwiper:shouldFeedPaper] \n[" + e.getLocalizedMessage() + "]";
                WriteinLogFile(PclTag, msg + "\n");
            }
        }

        @Override
        public void shouldCutPaper() {
            try {
                StaticFunctions.showToast("IPclServiceCallback:shouldCutPaper", Toast.LENGTH_SHORT);
            } catch (Exception e) {
                String msg = "[Exception in PclSwiper:shouldCutPaper] \n[" + e.getLocalizedMessage() + "]";
                WriteinLogFile(PclTag, msg + "\n");
            }
        }

        @Override
        public void shouldPrintText(String text, byte font, byte justification, byte xFactor, byte yFactor, byte underline, byte bold) {
            try {
                StaticFunctions.showToast("IPclServiceCallback:shouldPrintText", Toast.LENGTH_SHORT);
            } catch (Exception e) {
                String msg = "[Exception in PclSwiper:shouldPrintText] \n[" + e.getLocalizedMessage() + "]";
                WriteinLogFile(PclTag, msg + "\n");
            }
        }

        @Override
        public void shouldPrintRawText(byte[] text, byte charset, byte font, byte justification, byte xFactor, byte yFactor, byte underline, byte bold) {
            // Only raw text marked with charset 127 is decoded, using the Cp1251 charset, and
            // passed to shouldPrintText. Any other charset only shows a toast.
            if (charset == 127) {
                try {
                    StaticFunctions.showToast("IPclServiceCallback:shouldPrintRawText", Toast.LENGTH_SHORT);
                    String decodedText = new String(text, "Cp1251");
                    this.shouldPrintText(decodedText, font, justification, xFactor, yFactor, underline, bold);
                } catch (UnsupportedEncodingException e) {
                    String msg = "[Exception in PclSwiper:shouldPrintRawText] \n[" + e.getLocalizedMessage() + "]";
                    WriteinLogFile(PclTag, msg + "\n");
                }
            } else {
                StaticFunctions.showToast("IPclServiceCallback:shouldPrintRawText Character set not 127", Toast.LENGTH_SHORT);
            }

        }

        @Override
        public void shouldPrintImage(Bitmap image, byte justification) {
            try {
                StaticFunctions.showToast("IPclServiceCallback:shouldPrintImage", Toast.LENGTH_SHORT);
            } catch (Exception e) {
                String msg = "[Exception in PclSwiper:shouldPrintImage] \n[" + e.getLocalizedMessage() + "]";
                WriteinLogFile(PclTag, msg + "\n");
            }
        }

        @Override
        public void shouldDoSignatureCapture(int x, int y, int width, int height, int timeout) {
            StaticFunctions.showToast("IPclServiceCallback:shouldDoSignatureCapture", Toast.LENGTH_SHORT);
        }

        @Override
        public void signatureTimeoutExceeded() {
            StaticFunctions.showToast("IPclServiceCallback:signatureTimeoutExceeded", Toast.LENGTH_SHORT);
        }

        @Override
        public void shouldAddSignature() {
            try {
                StaticFunctions.showToast("IPclServiceCallback:shouldAddSignature", Toast.LENGTH_SHORT);
            } catch (Exception e) {
                String msg = "[Exception in PclSwiper:shouldAddSignature] \n[" + e.getLocalizedMessage() + "]";
                WriteinLogFile(PclTag, msg + "\n");
            }
        }

        // Returns 0 after the toast, and shouldEndReceipt does the same.
        @Override
        public int shouldStartReceipt(byte type) {
            StaticFunctions.showToast("IPclServiceCallback:START RECEIPT", Toast.LENGTH_SHORT);
           return 0;
        }

        @Override
        public int shouldEndReceipt() {
            StaticFunctions.showToast("IPclServiceCallback:END RECEIPT", Toast.LENGTH_SHORT);
            return 0;
        }
    };
}
