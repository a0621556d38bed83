/*
 * Stand-in for the vendor service that talks to a payment terminal (PCL). It is an Android
 * service the app starts and binds; the terminal is the companion activated in the pairing file
 * (see PclUtilities), reachable while it is a bonded Bluetooth device or an attached USB device.
 * doTransactionEx answers the app's TLV request (tags in an FC container) with TLV result data in
 * an FD container, built from the request: the amounts, date and time it was given, a reference
 * and receipt number counted by the service, and the card presented to the terminal (the system
 * property pcl.card). A sale of no amount is refused. State changes of the companion are
 * broadcast as STATE_CHANGED with "state" CONNECTED or DISCONNECTED. A terminal reached over the
 * network (SSL_OBJECT) is not stood in for.
 */
package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.alnolix.pclutilities.PclUtilities;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class PclService extends Service {

    public static final String ACTION_STATE_CHANGED = "com.alnolix.pclservice.intent.action.STATE_CHANGED";
    private static final String TAG = "PclService";
    private static final int REQUEST_TYPE_SALE = 10;

    private final IBinder binder = new LocalBinder();
    private String packageName;
    private String pairingFileName;
    private IPclServiceCallback callback;
    private Boolean connected;

    public class LocalBinder extends Binder {
        public PclService getService() {
            return PclService.this;
        }
    }

    /** The service's log; ENABLE_LOG turns it on. */
    public static class PclLog {
        static volatile boolean enabled = true;

        public static void d(String tag, String msg) {
            if (enabled) Log.d(tag, msg);
        }

        public static void w(String tag, String msg) {
            if (enabled) Log.w(tag, msg);
        }

        public static void i(String tag, String msg) {
            if (enabled) Log.i(tag, msg);
        }
    }

    private final BroadcastReceiver companionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateState();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(companionReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readExtras(intent);
        updateState();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        readExtras(intent);
        updateState();
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(companionReceiver);
        super.onDestroy();
    }

    private void readExtras(Intent intent) {
        if (intent == null) return;
        if (intent.hasExtra("PACKAGE_NAME")) packageName = intent.getStringExtra("PACKAGE_NAME");
        if (intent.hasExtra("FILE_NAME")) pairingFileName = intent.getStringExtra("FILE_NAME");
        if (intent.hasExtra("ENABLE_LOG")) PclLog.enabled = intent.getBooleanExtra("ENABLE_LOG", true);
    }

    /** The activated companion, or "" when none is activated. */
    private String companion() {
        return pairingFileName == null ? "" : new PclUtilities(this, packageName, pairingFileName).getActivatedCompanion();
    }

    /** Whether the activated companion can be reached: bonded over Bluetooth, or attached over USB. */
    private boolean isCompanionReachable(String companion) {
        try {
            if (BluetoothAdapter.checkBluetoothAddress(companion)) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !adapter.isEnabled() || adapter.getBondedDevices() == null) return false;
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    if (companion.equalsIgnoreCase(device.getAddress())) return true;
                }
            } else if (companion.split("_").length == 2) {
                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                return usbManager != null && usbManager.getDeviceList().containsKey(companion.split("_")[1]);
            }
        } catch (SecurityException e) {
            PclLog.w(TAG, "isCompanionReachable: " + e.getMessage());
        }
        return false;
    }

    /** Works out the companion's state and broadcasts it when it has changed. */
    private synchronized boolean updateState() {
        String companion = companion();
        boolean now = isCompanionReachable(companion);
        if (connected == null || connected != now) {
            connected = now;
            Intent intent = new Intent(ACTION_STATE_CHANGED);
            intent.setPackage(getPackageName());
            intent.putExtra("state", now ? "CONNECTED" : "DISCONNECTED");
            sendBroadcast(intent);
            PclLog.d(TAG, "state " + (now ? "CONNECTED" : "DISCONNECTED") + " " + companion);
        }
        return now;
    }

    /** status[0] is 16 while the companion is connected, 0 otherwise. */
    public boolean serverStatus(byte[] status) {
        status[0] = (byte) (updateState() ? 16 : 0);
        return true;
    }

    /** Asks for a local port bridged to the terminal; this stand-in has no terminal link to carry it. */
    public void addDynamicBridgeLocal(int port, int direction) {
        PclLog.d(TAG, "addDynamicBridgeLocal " + port + " " + direction + ": no terminal link in this stand-in");
    }

    private static final String[] TMS_KEYS = {"TMS_HOST", "TMS_PORT", "TMS_ID", "TMS_SSL_PROFILE"};

    /** Reads the terminal's management settings (host, port, identifier, SSL profile) into slot 0. */
    public boolean tmsReadParam(String[] host, String[] port, String[] globalId, String[] tmsParam, String[] sslProfile, byte[] resp) {
        SharedPreferences settings = getSharedPreferences("PCLSERVICE", 0);
        String[][] slots = {host, port, globalId, sslProfile};
        for (int i = 0; i < slots.length; i++) {
            slots[i][0] = settings.getString(TMS_KEYS[i], "");
        }
        resp[0] = 0;
        return true;
    }

    /** Writes the terminal's management settings; a null value leaves that setting as it is. */
    public boolean tmsWriteParam(String host, String port, String globalId, String sslProfile, byte[] resp) {
        SharedPreferences.Editor editor = getSharedPreferences("PCLSERVICE", 0).edit();
        String[] values = {host, port, globalId, sslProfile};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) editor.putString(TMS_KEYS[i], values[i]);
        }
        editor.apply();
        resp[0] = 0;
        return true;
    }

    /** Asks the terminal to update from its management server; false when the companion cannot be reached. */
    public boolean doUpdate(byte[] resp) {
        if (!updateState()) return false;
        SharedPreferences settings = getSharedPreferences("PCLSERVICE", 0);
        PclLog.d(TAG, "doUpdate from " + settings.getString("TMS_HOST", "") + ":" + settings.getString("TMS_PORT", ""));
        resp[0] = 0;
        return true;
    }

    public void registerCallback(IPclServiceCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs the transaction the TLV request in extDataIn asks for and writes the TLV result into
     * extDataOut, its length into extDataOutSize[0]. Returns false when the companion cannot be
     * reached.
     */
    public boolean doTransactionEx(TransactionIn in, TransactionOut out, int appNumber, byte[] extDataIn, int extDataInSize,
                                   byte[] extDataOut, long[] extDataOutSize) {
        if (in == null || out == null || extDataIn == null || extDataOut == null || extDataOutSize == null
                || extDataInSize > extDataIn.length) {
            throw new IllegalArgumentException("doTransactionEx: missing or short argument");
        }
        String companion = companion();
        if (!updateState()) {
            PclLog.w(TAG, "doTransactionEx: companion not connected");
            return false;
        }
        Map<String, byte[]> request = new LinkedHashMap<>();
        readTlv(extDataIn, 0, extDataInSize, request);
        int requestType = request.containsKey("DC") ? toInt(request.get("DC")) : 0;
        long total = bcd(request.get("DFFE40")), tip = bcd(request.get("DFFF21")), extra = bcd(request.get("DFFF24"));
        boolean sale = requestType == REQUEST_TYPE_SALE;
        boolean approved = !sale || total > 0;
        String terminalId = terminalId(companion);

        SharedPreferences settings = getSharedPreferences("PCLSERVICE", 0);
        int sequence = settings.getInt("SEQUENCE", 0) + 1;
        settings.edit().putInt("SEQUENCE", sequence).apply();

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (String tag : new String[]{"DC", "9A", "9F21"}) {
            if (request.containsKey(tag)) writeTlv(result, tag, request.get(tag));
        }
        writeTlv(result, "DE", digits(String.valueOf(sequence)));
        writeTlv(result, "DFFF02", new byte[]{(byte) (approved ? 1 : 0)});
        writeTlv(result, "DFFF07", ascii(terminalId));
        writeTlv(result, "DFFF2C", ascii(approved ? "APPROVED" : "REFUSED: NO AMOUNT"));
        String pan = System.getProperty("pcl.card", "4111111111111111");
        String maskedPan = pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4);
        String authCode = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
        if (sale && approved) {
            writeTlv(result, "9F02", toBcd(total));
            writeTlv(result, "DFFF20", toBcd(total - tip - extra));
            writeTlv(result, "DFFF21", toBcd(tip));
            writeTlv(result, "DFFF24", toBcd(extra));
            writeTlv(result, "9F39", new byte[]{5});
            writeTlv(result, "DF5A", ascii(maskedPan));
            writeTlv(result, "DFFF2D", ascii(authCode));
            writeTlv(result, "DFFF29", digits(String.valueOf(sequence)));
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        writeTlv(response, "FD", result.toByteArray());
        byte[] bytes = response.toByteArray();
        if (bytes.length > extDataOut.length) {
            throw new IllegalArgumentException("doTransactionEx: output buffer too small");
        }
        System.arraycopy(bytes, 0, extDataOut, 0, bytes.length);
        extDataOutSize[0] = bytes.length;

        out.setAmount(String.valueOf(total));
        out.setCurrencyCode(in.getCurrencyCode());
        out.setC3Error((approved ? TransactionOut.ErrorCode.SUCCESS : TransactionOut.ErrorCode.REFUSED).toString());
        out.setTerminalNumber(terminalId);
        if (sale && approved && callback != null) {
            callback.shouldStartReceipt((byte) 0);
            for (String line : new String[]{"SALE", String.format(Locale.US, "%d.%02d", total / 100, total % 100) + " " + in.getCurrencyCode(),
                    maskedPan, "AUTH " + authCode, "APPROVED"}) {
                callback.shouldPrintText(line, (byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 0);
            }
            callback.shouldEndReceipt();
        }
        PclLog.d(TAG, "doTransactionEx type " + requestType + " total " + total + (approved ? " approved" : " refused"));
        return true;
    }

    /** The terminal's number: the last eight letters and digits of the companion's name. */
    private static String terminalId(String companion) {
        String id = companion.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
        return id.length() > 8 ? id.substring(id.length() - 8) : id;
    }

    /** Reads BER-TLV from data[pos..end) into tags, stepping into the FC and FD containers. */
    private static void readTlv(byte[] data, int pos, int end, Map<String, byte[]> tags) {
        while (pos < end) {
            int tagStart = pos;
            if ((data[pos++] & 0x1F) == 0x1F) {
                while (pos < end && (data[pos++] & 0x80) != 0) { }
            }
            StringBuilder tag = new StringBuilder();
            for (int i = tagStart; i < pos; i++) tag.append(String.format("%02X", data[i] & 0xFF));
            int length = data[pos++] & 0xFF;
            if (length == 0x81) {
                length = data[pos++] & 0xFF;
            } else if (length == 0x82) {
                length = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
                pos += 2;
            }
            if (pos + length > end) {
                throw new IllegalArgumentException("doTransactionEx: TLV " + tag + " runs past the data");
            }
            if (tag.toString().equals("FC") || tag.toString().equals("FD")) {
                readTlv(data, pos, pos + length, tags);
            } else {
                byte[] value = new byte[length];
                System.arraycopy(data, pos, value, 0, length);
                tags.put(tag.toString(), value);
            }
            pos += length;
        }
    }

    private static void writeTlv(ByteArrayOutputStream out, String tag, byte[] value) {
        for (int i = 0; i < tag.length(); i += 2) out.write(Integer.parseInt(tag.substring(i, i + 2), 16));
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length & 0xFF);
        out.write(value, 0, value.length);
    }

    private static int toInt(byte[] value) {
        int n = 0;
        for (byte b : value) n = (n << 8) | (b & 0xFF);
        return n;
    }

    /** An amount in cents from its BCD digits; 0 when absent. */
    private static long bcd(byte[] value) {
        if (value == null) return 0;
        StringBuilder digits = new StringBuilder();
        for (byte b : value) digits.append(String.format("%02X", b & 0xFF));
        return Long.parseLong(digits.toString());
    }

    /** An amount in cents as 12 BCD digits. */
    private static byte[] toBcd(long cents) {
        String digits = String.format(Locale.US, "%012d", cents);
        byte[] value = new byte[6];
        for (int i = 0; i < 6; i++) value[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return value;
    }

    /** A number as one byte a digit. */
    private static byte[] digits(String number) {
        byte[] value = new byte[number.length()];
        for (int i = 0; i < value.length; i++) value[i] = (byte) (number.charAt(i) - '0');
        return value;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
