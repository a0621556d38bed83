/*
 * Runs a background Android service that exchanges JSON messages over UDP port 4442 with a peer
 * device whose address is kept in AppConstants.ITC_DIM_ADDRESS. Outgoing packets are queued in the
 * static map msg_list, keyed by a long; a sender thread sends the entry with the smallest key and
 * resends it every 2 seconds until it is removed. A receiver thread parses incoming packets,
 * answers the type 100 handshake, acknowledges new messages, drops acknowledged ones and hands new
 * ones to registered listeners. Clients bind through a Messenger whose MessageHandler turns
 * message codes into sends, listener changes or a Wi-Fi join. Each outgoing message ends with
 * character code 4, which MessageReader uses to cut the text.
 */
package ralleren.bsd.backseat.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.ReceiverManager;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class BackSeatService extends Service {

    /**
     * Application context set in onCreate; the receiver thread and sendMessageToFrontSeat read
     * preferences through it, so both need onCreate to have run first.
     */
    static Context mContext;
    Messenger serviceMessenger;
    private DatagramSocket socket;
    private int serverPort;
    private String packetRcvd;
    /**
     * Outgoing queue, and also the lock used for wait/notify between threads. The sender always
     * takes the smallest key first. Handshake replies use Long.MIN_VALUE, so they go next, and a
     * second reply replaces the first. Acks use nanoTime minus 9 seconds, so they sort ahead of
     * ordinary messages, which are keyed by their nanoTime MsgTag.
     */
    protected static final Map<Long, DatagramPacket> msg_list = new ConcurrentHashMap<Long, DatagramPacket>();
    /**
     * Listeners added and removed by MessageHandler. The copy-on-write list lets the receiver
     * thread iterate while the handler thread changes it.
     */
    CopyOnWriteArrayList<CallbackResponseListener> callbackResponseListenersList = new CopyOnWriteArrayList<CallbackResponseListener>();
    /**
     * Set true when a start command arrives and false in onDestroy.
     */
    public static Boolean serviceRunning = false;
    private boolean isConnected = false;
    /**
     * Set true by connectToServer and after a successful send. The sender clears it when the
     * device loses connectivity, and clears the peer address at the same moment.
     */
    private boolean isNetworkReachable;
    private WifiManager wifiManager ;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            Intent restartService = new Intent(getApplicationContext(),
                    this.getClass());
            restartService.setPackage(getPackageName());
            PendingIntent restartServicePI = PendingIntent.getService(
                    getApplicationContext(), 1, restartService,
                    PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000, restartServicePI);
            super.onTaskRemoved(rootIntent);
        }catch (Exception ex){
            String exceptionMessage      = "[Exception in BackSeatService:onTaskRemoved] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BackSeatService",exceptionMessage + "\n");
            Log.d("Backseat",exceptionMessage);
        }

    }

    private Thread msgReceiverThread;
    /**
     * Receive loop. It runs until the thread is interrupted, and each exception is logged so the
     * loop keeps going. onDestroy interrupts the thread and then closes the socket; the blocked
     * receive then throws, and the next loop check sees the interrupt and exits.
     */
    private final Runnable receiver_Runnable = new Runnable() {
        public void run() {
            Thread.currentThread().setName("Receiver_Backseat");
            while (!Thread.interrupted()) {
                try {
                    // A fresh 2048-byte buffer is used for each packet. A datagram longer than
                    // 2048 bytes is cut to that length by DatagramSocket.
                    DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                    packet.setLength(2048);
                    socket.receive(packet);
                    JSONObject jsonObj;
                    Log.d("Bytes from DIM", new String(packet.getData()).substring(0, packet.getLength()));
                    // Yields the text before the first code 4 terminator. That text must be a JSON
                    // object, or the outer catch logs it.
                    packetRcvd = MessageReader.getMessage(packet);
                    if (packetRcvd != null) {
                        jsonObj = new JSONObject(packetRcvd);
                        // Type 100 is the handshake. It is accepted only if ipAddress resolves and
                        // vehicleNumber equals the stored vehicle number, compared without case.
                        // The resolved address then becomes the destination for all later packets.
                        if (jsonObj.getInt("MessageType") == 100) {
                            try {
                                InetAddress[] ipList = InetAddress.getAllByName(jsonObj.getString("ipAddress"));
                                if (ipList.length > 0 && jsonObj.has("vehicleNumber") && jsonObj.getString("vehicleNumber").equalsIgnoreCase(AppSharedPreferences.getVehicleNo(mContext))) {
                                    AppConstants.ITC_DIM_ADDRESS = ipList[0];
                                    AppSharedPreferences.setServerAddress(mContext, AppConstants.ITC_DIM_ADDRESS);
                                    if (jsonObj.has("DIM_IMEI")) {
                                        StaticDeclarations.DIM_IMEI = jsonObj.getString("DIM_IMEI");
                                        AppSharedPreferences.setDeviceID(mContext, StaticDeclarations.DIM_IMEI);
                                    }
                                    // Location fields go to the live MainActivity instance, if
                                    // there is one. A failure here is logged on its own, so the
                                    // rest of the handshake still runs.
                                    if (jsonObj.has("currentLatitude")) {
                                        try {
                                            if (MainActivity.getInstance() != null) {
                                                MainActivity.getInstance().currentLatitude = jsonObj.getDouble("currentLatitude");
                                                MainActivity.getInstance().currentLongitude = jsonObj.getDouble("currentLongitude");
                                                MainActivity.getInstance().currentLocation = jsonObj.getString("deviceLocation");
                                            }
                                        } catch (Exception ex) {
                                            String exceptionMessage = "[Exception in BackSeatService:receiver_Runnable:IP_TO_BACKSEAT:currentLatitude] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
                                            StaticFunctions.WriteinLogFile("BackSeatService", exceptionMessage + "\n");
                                        }
                                    }
                                    if (jsonObj.has("driverID")) {
                                        StaticDeclarations.DRIVER_ID = jsonObj.getString("driverID");
                                        AppSharedPreferences.setDriverID(mContext, StaticDeclarations.DRIVER_ID);
                                    }
                                    if (jsonObj.has("isDriverLogin")) {
                                        StaticDeclarations.IS_DRIVER_LOGIN = jsonObj.getBoolean("isDriverLogin");
                                    }
                                    if (jsonObj.has("currencySymbol")) {
                                        StaticDeclarations.CURRENCY_SYMBOL = jsonObj.getString("currencySymbol");
                                    }
                                    // The reply carries this device's hotspot IP and vehicle
                                    // number. Its key Long.MIN_VALUE makes it the next packet
                                    // sent, and the sender drops type 100 after one send, so no
                                    // ack is awaited.
                                    if (AppConstants.ITC_DIM_ADDRESS != null) {
                                        JSONObject json = new JSONObject();
                                        json.put("MessageType", 100);
                                        json.put("ipAddress", StaticFunctions.getWifiApIpAddress());
                                        json.put("vehicleNumber", AppSharedPreferences.getVehicleNo(mContext));
                                        byte[] sending = (json.toString() + Character.toString((char) 4)).getBytes();
                                        DatagramPacket message = new DatagramPacket(sending, sending.length, AppConstants.ITC_DIM_ADDRESS, serverPort);
                                        synchronized (msg_list) {
                                            msg_list.put(Long.MIN_VALUE, message);
                                            msg_list.notifyAll();
                                        }
                                    }
                                    // After the handshake, the MainActivity instance, if any, is
                                    // asked to run its connectivity step.
                                    if (MainActivity.getInstance() != null) {
                                        MainActivity.getInstance().performIngenicoConnectivity();
                                    }
                                }
                            } catch (Exception ex) {
                                String exceptionMessage = "[Exception in BackSeatService:receiver_Runnable:IP_TO_BACKSEAT] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("BackSeatService", exceptionMessage + "\n");
                                Log.d("Backseat", exceptionMessage);
                            }
                        } else if (jsonObj.getInt("AckType") == 0) {
                            try {
                                if (AppConstants.ITC_DIM_ADDRESS != null) {
                                    jsonObj.put("AckType", 2);
                                    byte[] sending = (jsonObj.toString() + Character.toString((char) 4)).getBytes();
                                    DatagramPacket message = new DatagramPacket(sending, sending.length, AppConstants.ITC_DIM_ADDRESS, serverPort);
                                    synchronized (msg_list) {
                                        // Example: a nanoTime of 20,000,000,000 gives the key
                                        // 11,000,000,000. That is below the MsgTag of any message
                                        // queued within the last 9 seconds, so the ack goes out
                                        // before them.
                                        msg_list.put((System.nanoTime() - 9000000000L), message);
                                        msg_list.notifyAll();
                                    }
                                }
                                for (CallbackResponseListener crl : callbackResponseListenersList) {
                                    crl.callbackResponseReceived(jsonObj.getInt("MessageType"), jsonObj, 1);
                                }
                            } catch (Exception ex) {
                                String exceptionMessage = "[Exception in BackSeatService:receiver_Runnable:NEW] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("BackSeatService", exceptionMessage + "\n");
                                Log.d("Backseat", exceptionMessage);
                            }
                        }else if (jsonObj.getInt("AckType") == 2) {
                            try {
                                synchronized (msg_list) {
                                    for (Map.Entry<Long, DatagramPacket> entry : msg_list.entrySet()) {
                                        if (jsonObj.getLong("MsgTag") == entry.getKey()) {
                                            msg_list.remove(entry.getKey());
                                        }
                                    }
                                    // Wakes the sender so it moves to the next key without waiting
                                    // out its 300 ms timeout.
                                    msg_list.notifyAll();
                                }
                            } catch (Exception ex) {
                                String exceptionMessage = "[Exception in BackSeatService:receiver_Runnable:DACK] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("BackSeatService", exceptionMessage + "\n");
                                Log.d("Backseat", exceptionMessage);
                            }
                        }
                    }
                } catch (Exception ex) {
                    String exceptionMessage = "[Exception in BackSeatService:receiver_Runnable] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("BackSeatService", exceptionMessage + "\n");
                    Log.d("Backseat", exceptionMessage);
                }
            }
        }
    };

    private Thread msgSenderThread;
    private boolean network_exception = false;
    /**
     * Send loop. It runs only while the device reports an active connection, and it works under
     * the msg_list lock.
     */
    private final Runnable sender_Runnable = new Runnable() {
        public void run() {
            // Remember the last key sent and when it was sent, so the head entry is resent at most
            // every 2 seconds while its ack is pending.
            long previous_key = 0;
            long current_time = 0;
            while (!Thread.interrupted()) {
                try {
                    if (isNetworkConnected()) {
                        synchronized (msg_list) {
                            if (!msg_list.isEmpty()) {
                                // Only the smallest key is ever sent, so entries with higher keys
                                // wait until the head entry is removed, either by its ack or by
                                // the one-send rule below.
                                long key = Collections.min(msg_list.keySet());
                                // The same pending packet is sent again only after 2 seconds
                                if ((key != previous_key) || ((System.currentTimeMillis() - current_time) > 2000)) {
                                    DatagramPacket message = msg_list.get(key);
                                    socket.send(message);
                                    previous_key = key;
                                    current_time = System.currentTimeMillis();
                                    // A successful send marks the peer as reachable again.
                                    if (network_exception || !isNetworkReachable) {
                                        network_exception = false;
                                        isNetworkReachable = true;
                                    }
                                    JSONObject jsonObj = new JSONObject(new String(message.getData()));
                                    Log.d("Bytes to DIM", jsonObj.toString());
                                    // Acks, handshakes (type 100) and type 3016 are sent once and
                                    // removed at once. Every other message stays queued and is
                                    // resent until the receiver sees its AckType 2.
                                    if ((jsonObj.has("AckType") && jsonObj.getInt("AckType") == 2) || jsonObj.getInt("MessageType") == 100 || jsonObj.getInt("MessageType") == 3016) {
                                        msg_list.remove(key);
                                    }
                                }
                                msg_list.notifyAll();
                                // Releases the lock for up to 300 ms, so the receiver and the
                                // handler thread can add or remove entries. Any notifyAll on
                                // msg_list ends the wait early.
                                msg_list.wait(300);
                            }
                        }
                    } else {
                        // On losing connectivity, the peer address is cleared once. Until a new
                        // type 100 handshake sets it again, sendMessageToFrontSeat queues nothing
                        // and the receiver queues no acks.
                        if (isNetworkReachable) {
                            AppConstants.ITC_DIM_ADDRESS = null;
                            isNetworkReachable = false;
                        }
                    }
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag that InterruptedException cleared, so the while
                    // condition ends the loop.
                    Thread.currentThread().interrupt();
                } catch (Exception ex) {
                    String exceptionMessage = "[Exception in BackSeatService:sender_Runnable] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("BackSeatService", exceptionMessage + "\n");
                    Log.d("Backseat", exceptionMessage);
                }
            }
        }
    };

    /**
     * Clients talk to the service only through this Messenger, so onCreate must have built it
     * before any bind.
     */
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    /**
     * MessageHandler is built here, on the thread that runs onCreate, so it is bound to that
     * thread's looper. Every client Message is handled there.
     */
    public void onCreate() {
        try {
            super.onCreate();
            mContext = getApplicationContext();
            serverPort = 4442;
            serviceMessenger = new Messenger(new MessageHandler());
        }catch (Exception ex){
            String exceptionMessage      = "[Exception in BackSeatService:onCreate] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BackSeatService",exceptionMessage + "\n");
            Log.d("Backseat",exceptionMessage);
        }
    }

    /**
     * Setup runs on a new thread each time and returns START_STICKY, so the system recreates the
     * service after killing it. The two worker threads are created once and started only when not
     * alive, so repeated start commands reuse them and the open socket.
     */
    public int onStartCommand(final Intent intent, int flags, int startId) {
        serviceRunning = true;
        Thread thread = new Thread() {
            public void run() {
                try {
                    this.setName("onServiceStart");
                    // Both worker threads need the socket, so they start only if it could be
                    // bound.
                    if (connectToServer())
                    {
                        isConnected = true;
                        if(msgReceiverThread == null)
                            msgReceiverThread = new Thread(null, receiver_Runnable,
                                    "msg_reciver_thread");

                        if(msgSenderThread == null)
                            msgSenderThread = new Thread(null, sender_Runnable,
                                    "msg_sender_thread");

                        if(!msgReceiverThread.isAlive())
                            msgReceiverThread.start();

                        if(!msgSenderThread.isAlive())
                            msgSenderThread.start();

                            // Joining Wi-Fi is tried only when a network name has been stored.
                            if(!AppSharedPreferences.getWifiName(mContext).isEmpty())
                            {
                                findFrontSeatWifiAndConnect();
                            }
                    }
                    else
                    {
                        isConnected = false;
                    }

                } catch (Exception ex) {
                    String exceptionMessage = "[Exception in BackSeatService:onStartCommand] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("BackSeatService", exceptionMessage + "\n");
                    Log.d("Backseat", exceptionMessage);
                }
            }
        };
        thread.start();
        return START_STICKY;
    }

    /**
     * Turns Wi-Fi on, starts a scan and registers a receiver for scan results and network state.
     * The receiver is built once and reused on later calls, such as message code 200004, and is
     * then registered through ReceiverManager.
     */
    private void findFrontSeatWifiAndConnect()
    {
        try {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiManager != null) {
                wifiManager.setWifiEnabled(true);
                wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
                wifiManager.startScan();
            }

            IntentFilter wifiFilter = new IntentFilter();
            wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

            if(wifiFinderReceiver == null)
            {
                wifiFinderReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        // Quoted SSID and password of the front seat network
                        final String newSSID = "\"" + AppSharedPreferences.getWifiName(context) + "\"";
                        final String newPassword = "\"" + AppSharedPreferences.getWifiPassword(context) + "\"";

                        String actionType = intent.getAction();
                        // Reading scan results needs a location permission. If neither coarse nor
                        // fine is granted, MainActivity, when present, is asked to request them;
                        // otherwise only a log line is written.
                        if (actionType.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                if (MainActivity.getInstance() != null)
                                    MainActivity.getInstance().requestMultiplePermissionsAndContinue();
                                else
                                    Log.d("Backseat", "BackSeatService please allow ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
                            }
                            else {
                                List<ScanResult> results = wifiManager.getScanResults();
                                // WifiInfo.getSSID returns the name wrapped in double quotes, so
                                // the current network is compared with the quoted name. Scan
                                // results carry the bare name, so they are compared with the
                                // quotes removed. A WPA-PSK configuration is added only when the
                                // stored network is visible and not already connected.
                                for (ScanResult result : results) {
                                    String currentSSID = wifiManager.getConnectionInfo().getSSID();
                                    if (result.SSID.equalsIgnoreCase(newSSID.replace("\"", "")) && !currentSSID.equalsIgnoreCase(newSSID))
                                    {
                                        WifiConfiguration conf = new WifiConfiguration();
                                        conf.SSID = newSSID;
                                        conf.preSharedKey = newPassword;
                                        conf.status = WifiConfiguration.Status.ENABLED;
                                        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                                        wifiManager.setWifiEnabled(true);
                                        int networkId = wifiManager.addNetwork(conf);
                                        if (networkId == -1) {
                                            // Network already exists, so retrieve its ID
                                            networkId = getExistingNetworkId(conf.SSID);
                                        }
                                        // Disconnecting first and then enabling the chosen network
                                        // with disableOthers set to true makes the device switch
                                        // to it, not stay on the current network.
                                        wifiManager.disconnect();
                                        wifiManager.enableNetwork(networkId, true);
                                        wifiManager.reconnect();
                                    }
                                }
                            }
                        } else if (actionType.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                            try {
                                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                                if (networkInfo.getExtraInfo().equalsIgnoreCase(newSSID)) {
                                    if (networkInfo.getDetailedState().toString().equals("CONNECTED")) {
                                        if (StaticDeclarations.wifiLock == null || !StaticDeclarations.wifiLock.isHeld()) {
                                            StaticDeclarations.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, newSSID);
                                            StaticDeclarations.wifiLock.acquire();
                                        }
                                    }
                                }
                                StaticFunctions.showToast("WiFi: " + networkInfo.getDetailedState().toString(), Toast.LENGTH_SHORT);
                            } catch (Exception e) {
                                String exceptionMessage = "[Exception in BackSeatService:findFrontSeatWifiAndConnect:NETWORK_STATE_CHANGED_ACTION] \nLine:  " + e.getStackTrace()[2].getLineNumber() + " \n[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("BackSeatService", exceptionMessage + "\n");
                            }
                        }
                    }
                };
            }
            // Registration goes through ReceiverManager, and onDestroy unregisters the same
            // receiver through it.
            ReceiverManager.init(BackSeatService.this).registerReceiver(wifiFinderReceiver, wifiFilter);

        }catch (Exception ex){
            String exceptionMessage      = "[Exception in BackSeatService:findFrontSeatWifiAndConnect] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BackSeatService",exceptionMessage + "\n");
        }
    }

    private BroadcastReceiver wifiFinderReceiver = null;
    /**
     * Searches the saved configurations by exact SSID, which includes the surrounding quotes. It
     * returns -1 when nothing matches, when the list is null, or on an exception.
     */
    private int getExistingNetworkId(String ssid) {
        try {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration existingConfig : configuredNetworks) {
                    if (existingConfig.SSID.equals(ssid)) {
                        return existingConfig.networkId;
                    }
                }
            }
        }catch (Exception ex){
                String exceptionMessage = "[Exception in BackSeatService:getExistingNetworkId] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("BackSeatService", exceptionMessage + "\n");
                Log.d("Backseat", exceptionMessage);
        }
        return -1;
    }

    /**
     * Binds the UDP socket to serverPort once; later calls reuse it. It returns false if the bind
     * fails, for example when the port is already in use, and then onStartCommand starts no worker
     * threads.
     */
    public boolean connectToServer() {
        try {
            if(socket == null)
                socket = new DatagramSocket(serverPort);
            isNetworkReachable = true;
            return true;
        } catch (Exception ex) {
            String exceptionMessage = "[Exception in BackSeatService:connectToServer] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BackSeatService", exceptionMessage + "\n");
            Log.d("Backseat", exceptionMessage);
        }
        return false;
    }

    /**
     * The ConnectivityManager is cached in StaticDeclarations on first use. The result is true
     * only when there is an active network and it is connected.
     */
    public boolean isNetworkConnected() {
        try {
            if (StaticDeclarations.connectivityManager == null)
                StaticDeclarations.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (StaticDeclarations.connectivityManager != null) {
                if ((StaticDeclarations.connectivityManager.getActiveNetworkInfo() != null) && StaticDeclarations.connectivityManager.getActiveNetworkInfo().isConnected()) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.d("Backseat", "[Exception in BackSeatService:isNetworkConnected] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]");
        }
        return false;
    }

    /**
     * Adds AckType 0, a MsgTag taken from System.nanoTime and the vehicle number, then queues the
     * packet under that MsgTag. The peer's AckType 2 reply with the same tag is what removes it.
     * If no peer address is known, the message is dropped without notice, and text that is not a
     * JSON object is only logged.
     */
    public void sendMessageToFrontSeat(String message) {
        try {
            JSONObject jsonObj = new JSONObject(message);
            jsonObj.put("AckType", 0);
            jsonObj.put("MsgTag", System.nanoTime());
            jsonObj.put("vehicleNumber", AppSharedPreferences.getVehicleNo(mContext));
            byte[] sending = (jsonObj.toString() + Character.toString((char) 4)).getBytes();
            if (AppConstants.ITC_DIM_ADDRESS != null) {
                DatagramPacket messageSending = new DatagramPacket(sending, sending.length, AppConstants.ITC_DIM_ADDRESS, serverPort);
                synchronized (msg_list) {
                    msg_list.put(jsonObj.getLong("MsgTag"), messageSending);
                    msg_list.notifyAll();
                }
                // Messages containing statusMsg are also written to a separate log.
                if(message.contains("statusMsg"))
                    StaticFunctions.WriteinLogFile("BannerStatus", "BackSeatService:sendMessageToFrontSeat: " + message + "\n");
            }
        } catch (Exception ex) {
            String exceptionMessage      = "[Exception in BackSeatService:sendMessageToFrontSeat] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BackSeatService",exceptionMessage + "\n");
            Log.d("Backseat",exceptionMessage);
        }
    }

    /**
     * Order matters: the queue is emptied, both threads are interrupted, and only then is the
     * socket closed, so the receiver blocked in receive wakes and sees its interrupt flag.
     */
    public void onDestroy() {
        try {
            serviceRunning = false;
            clearMsgQueues();
            if (msgReceiverThread != null)
                msgReceiverThread.interrupt();
            if (msgSenderThread != null)
                msgSenderThread.interrupt();
            if (socket != null)
                socket.close();
            ReceiverManager.init(this).unregisterReceiver(wifiFinderReceiver);
            super.onDestroy();
        } catch (Exception ex) {
            String exceptionMessage      = "[Exception in BackSeatService:onDestroy] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BackSeatService",exceptionMessage + "\n");
            Log.d("Backseat",exceptionMessage);
        }
    }

    /**
     * Empties the shared queue and wakes the sender. Packets waiting for an ack are lost.
     */
    public void clearMsgQueues() {
        try {
            synchronized (msg_list) {
                msg_list.clear();
                msg_list.notifyAll();
            }
        } catch (Exception ex) {
            String exceptionMessage      = "[Exception in BackSeatService:clearMsgQueues] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BackSeatService",exceptionMessage + "\n");
            Log.d("Backseat",exceptionMessage);
        }
    }

    /**
     * Handles client messages on the thread whose looper it was built with. Codes 2009 and the
     * listed 3000-range codes send msg.obj as a JSON string. Code 200002 adds the
     * CallbackResponseListener in msg.obj, 200003 removes it, and 200004 runs the Wi-Fi join
     * again. Other codes are ignored.
     */
    class MessageHandler extends Handler {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 2009:
                    case 3000:
                    case 3001:
                    case 3002:
                    case 3003:
                    case 3004:
                    case 3005:
                    case 3006:
                    case 3007:
                    case 3008:
                    case 3009:
                    case 3011:
                    case 3012:
                    case 3013:
                    case 3015:
                    case 3016:
                        sendMessageToFrontSeat((String)msg.obj);
                        break;
                    case 200002:
                        // The contains check keeps a listener from being registered twice and
                        // called twice per message.
                        if(!callbackResponseListenersList.contains(msg.obj))
                            callbackResponseListenersList.add((CallbackResponseListener)msg.obj);
                        break;
                    case 200003:
                        if(callbackResponseListenersList.contains(msg.obj))
                            callbackResponseListenersList.remove((CallbackResponseListener)msg.obj);
                        break;
                    case 200004:
                        findFrontSeatWifiAndConnect();
                        break;
                }
            } catch (Exception ex) {
                String exceptionMessage      = "[Exception in BackSeatService:MessageHandler:handleMessage] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("BackSeatService",exceptionMessage + "\n");
                Log.d("Backseat",exceptionMessage);
            }
        }
    }

    /**
     * Holds its working values in static fields, so getMessage is meant to be called from one
     * thread only; here that is the receiver thread.
     */
    public static class MessageReader {
        int messageId;
        static int bytesRead;
        static String messageRecieved;
        static String rcvdString;
        static String[] msgArray;
        protected static Map<String, String> msg_tag = new HashMap<String, String>();
        /**
         * Copies only the packet's valid length, decodes it with the platform charset and returns
         * the text before the first code 4. If there is no code 4, the whole text is returned. An
         * empty packet gives an empty string, which the receiver then fails to parse as JSON and
         * logs.
         */
        public static String getMessage(DatagramPacket recv) {
            try {
                byte[] rcvdBytes;
                bytesRead = recv.getLength();
                rcvdBytes = new byte[bytesRead];
                System.arraycopy(recv.getData(), 0, rcvdBytes, 0, bytesRead);
                messageRecieved = "";
                rcvdString = new String(rcvdBytes);
                msgArray = rcvdString.split(Character.toString((char) 4));
                messageRecieved = msgArray[0];
                rcvdString = null;
            } catch (Exception ex) {
                String exceptionMessage = "[Exception in BackSeatService:MessageReader:getMessage] \nLine:  " + ex.getStackTrace()[2].getLineNumber() + " \n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("BackSeatService",exceptionMessage + "\n");
                Log.d("Backseat",exceptionMessage);
            }
            return messageRecieved;
        }
    }
}
