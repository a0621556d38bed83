/*
 * Stand-in for the vendor's PCL utilities, the companion side of the vendor service that talks to
 * a payment terminal. It offers as companions the Bluetooth devices Android reports as bonded and
 * the attached USB devices whose vendor and product ids were authorised; the activated companion
 * is kept in the pairing file in the app's files directory, where PclService reads it.
 */
package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class PclUtilities {

    private static final String TAG = "PclUtilities";

    /** Authorised USB terminals, as "vid:pid". */
    private static final Set<String> authorizedVidPids = new HashSet<>();

    private final Context context;
    private final File pairingFile;

    public PclUtilities(Context context, String packageName, String pairingFileName) {
        this.context = context;
        this.pairingFile = new File(context.getFilesDir(), pairingFileName);
    }

    public void AddAuthorizedVidPid(int vendorId, int productId) {
        synchronized (authorizedVidPids) {
            authorizedVidPids.add(vendorId + ":" + productId);
        }
    }

    public static boolean isIngenicoUsbDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        synchronized (authorizedVidPids) {
            return authorizedVidPids.contains(device.getVendorId() + ":" + device.getProductId());
        }
    }

    /** The activated companion: a Bluetooth address or a USB companion's name; "" when none. */
    public String getActivatedCompanion() {
        try {
            return pairingFile.exists() ? new String(Files.readAllBytes(pairingFile.toPath()), StandardCharsets.UTF_8).trim() : "";
        } catch (IOException e) {
            Log.w(TAG, "getActivatedCompanion: " + e.getMessage());
            return "";
        }
    }

    public boolean ActivateCompanion(String companion) {
        try {
            Files.write(pairingFile.toPath(), companion.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.w(TAG, "ActivateCompanion: " + e.getMessage());
            return false;
        }
    }

    public boolean activateUsbCompanion(String name) {
        return ActivateCompanion(name);
    }

    public Set<UsbDevice> getUsbDevices() {
        Set<UsbDevice> devices = new HashSet<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (isIngenicoUsbDevice(device)) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    public UsbCompanion getUsbCompanion(UsbDevice device) {
        return isIngenicoUsbDevice(device) ? new UsbCompanion(device, "USB") : null;
    }

    public Set<BluetoothCompanion> GetPairedCompanions() {
        Set<BluetoothCompanion> companions = new HashSet<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled() && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                companions.add(new BluetoothCompanion(device));
            }
        }
        return companions;
    }

    /** A terminal attached over USB; its name is the connection kind and the device's path. */
    public class UsbCompanion {
        private final String name;

        public UsbCompanion(UsbDevice device, String kind) {
            this.name = kind + "_" + device.getDeviceName();
        }

        public String getName() {
            return name;
        }

        public boolean activate() {
            return activateUsbCompanion(name);
        }
    }

    /** A terminal paired over Bluetooth. */
    public static class BluetoothCompanion {
        private final BluetoothDevice device;

        BluetoothCompanion(BluetoothDevice device) {
            this.device = device;
        }

        public BluetoothDevice getBluetoothDevice() {
            return device;
        }
    }
}
