/*
 * Shows a list of card readers found by the SDK's device search and hands the user's choice to the
 * hosting MainActivity. Creating the view starts a search, but only when location permissions are
 * granted. Each discovered device flows through onDeviceDiscovered into two parallel lists: the
 * raw Device objects, and the display entries that back the adapter. A tap or long tap looks up
 * the row position in the raw list, then either speaks the name aloud or connects, depending on
 * accessibility mode. Audio-jack RP450c readers go through a one-shot status handler that starts
 * pairing on connect; other readers are passed to the activity for pairing or selection.
 */
package ralleren.bsd.backseat.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolix.mpos.sdk.Ingenico;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BluetoothDeviceInfo;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.ArrayList;

/**
 * Acts as its own search listener and list click handler, so the SDK and the ListView call
 * straight back into this instance.
 */
public class BluetoothFragment extends Fragment implements SearchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    // Publicly accessible variables and constants
    public static final String TAG = "Bluetooth Screen";

    // Variables
    private static BluetoothFragment selectDeviceFragment = null; // Store instance variable

    /**
     * Raw devices in discovery order; index i matches row i of availableDevices, which
     * bluetoothDevicesListClickEvent relies on.
     */
    private ArrayList<Device> allBluetoothDevices;
    /**
     * Display entries behind availableDeviceAdapter, one per distinct name after the
     * case-insensitive comparison in onDeviceDiscovered.
     */
    private ArrayList<BluetoothDeviceInfo> availableDevices;
    private ListView lvAvailableDevices;
    private ProgressBar progressBar;
    private CommunicationType commType;
    private ArrayAdapter<BluetoothDeviceInfo> availableDeviceAdapter;
    /**
     * Set only on the audio-jack RP450c path; the handler unregisters itself after its first
     * callback.
     */
    private AudioJackPairingConnectionStatusHandlerImpl mAudiojackPairingDeviceStatusHandler = null;
    private Device selectedDevice;
    private TextView tvBluetoothListTitle;

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static BluetoothFragment getInstance() {
        // Lazily creates the shared instance and returns that same fragment until onDestroy clears
        // it.
        if (null == selectDeviceFragment) {
            selectDeviceFragment = new BluetoothFragment();
        }

        return selectDeviceFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared reference only when it still points at this instance, so a newer
        // instance made by getInstance is not dropped.
        if (selectDeviceFragment == this) {
            selectDeviceFragment = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_device, container, false);

        // Any failure while wiring up the view is logged and shown as a toast; the inflated view
        // is still returned, possibly without listeners or a running search.
        try {
            // Initialization.
            lvAvailableDevices = (ListView) rootView.findViewById(R.id.fragment_select_device_lv_bluetooth_devices);
            tvBluetoothListTitle = (TextView) rootView.findViewById(R.id.tvBlueoothListTitle);
            progressBar = (ProgressBar) rootView.findViewById(R.id.fragment_select_device_progress_bar);
            allBluetoothDevices = new ArrayList<Device>();
            StaticDeclarations.GLOBAL_CONTEXT = getActivity();

            // Other functions calling
            clickListener();

            // Both a tap and a long tap on the title read it aloud; the long-click handler returns
            // true so the press is consumed.
            tvBluetoothListTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StaticFunctions.accessibilityTextToSpeech(tvBluetoothListTitle.getText().toString());
                }
            });

            tvBluetoothListTitle.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    StaticFunctions.accessibilityTextToSpeech(tvBluetoothListTitle.getText().toString());
                    return true;
                }
            });

            // Must run after lvAvailableDevices is bound, since it attaches the adapter and starts
            // the search.
            setupBluetoothDevicesListView();

        } catch (Exception ex) {
            String errorMsg = "[Exception in BluetoothFragment:onCreateView] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BluetoothFragment", errorMsg + "\n");
            StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
        }

        return rootView;
    }

    private void clickListener() {
        try {
            lvAvailableDevices.setOnItemClickListener(this);
            lvAvailableDevices.setOnItemLongClickListener(this);
        } catch (Exception ex) {
            String errorMsg = "[Exception in BluetoothFragment:clickListener] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BluetoothFragment", errorMsg + "\n");
            StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
        }
    }

    private void setupBluetoothDevicesListView() {
        try {
            // Initialization.
            availableDevices = new ArrayList<BluetoothDeviceInfo>();
            // The adapter wraps availableDevices directly, so adding to that list and calling
            // notifyDataSetChanged updates the rows; row text comes from
            // BluetoothDeviceInfo.toString.
            availableDeviceAdapter = new ArrayAdapter<BluetoothDeviceInfo>(getActivity(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, availableDevices);
            lvAvailableDevices.setAdapter(availableDeviceAdapter);
            lvAvailableDevices.setOnItemClickListener(this);

            // Searching for Bluetooth devices needs location permission; skip the search without it
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Both fine and coarse location must be granted; if either is missing the method
                // returns here, no search starts, the progress bar stays hidden and the list stays
                // empty.
                return;
            }

            // Results arrive through onDeviceDiscovered and onDiscoveryComplete on this fragment;
            // the progress bar is shown only once the search call returns without throwing.
            Ingenico.getInstance().device().search(getActivity(), true, 15000L, this);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            String errorMsg = "[Exception in BluetoothFragment:setupBluetoothDevicesListView] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BluetoothFragment", errorMsg + "\n");
            StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onDeviceDiscovered(Device device) {
        try {
            if (null != device) {
                String deviceNameWithoutPin = "";
                boolean deviceAlreadyDiscovered = false;
                // Keeps the segment after the first dash when the name has one, else the whole
                // name: "ab-cd" gives "cd", "ab-cd-ef" gives "cd" and "abcd" stays "abcd". A null
                // name throws and ends in the catch below.
                if (device.getName().split("-").length > 1) {
                    deviceNameWithoutPin = device.getName().split("-")[1];
                } else {
                    deviceNameWithoutPin = device.getName().split("-")[0];
                }


                BluetoothDeviceInfo bluetoothDeviceInfo = new BluetoothDeviceInfo(deviceNameWithoutPin, device.getConnectionType(), device.getIdentifier());
                // Checking if the discovered device is not already added in the list
                for (BluetoothDeviceInfo bluetoothDeviceInfoTemp : availableDevices) {
                    // Duplicates are judged by the stripped name, ignoring case, so "x-CD"
                    // arriving after "y-cd" is dropped and the first device with that name is the
                    // one kept.
                    if (bluetoothDeviceInfoTemp.getDeviceName().equalsIgnoreCase(bluetoothDeviceInfo.getDeviceName())) {
                        deviceAlreadyDiscovered = true;
                        break;
                    }
                }

                // Add the discovered device in list if not added already.
                if (!deviceAlreadyDiscovered) {
                    // Both lists grow together only here, which keeps their indices aligned with
                    // the list rows.
                    allBluetoothDevices.add(device);
                    // Add the discovered device in list
                    availableDevices.add(bluetoothDeviceInfo);
                    availableDeviceAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            String errorMsg = "[Exception in BluetoothFragment:onDeviceDiscovered] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BluetoothFragment", errorMsg + "\n");
            StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onDiscoveryComplete() {
        try {
            // Hides the spinner and stops the search; the list keeps whatever was found.
            progressBar.setVisibility(View.INVISIBLE);
            availableDeviceAdapter.notifyDataSetChanged();
            Ingenico.getInstance().device().stopSearch();
        } catch (Exception ex) {
            String errorMsg = "[Exception in BluetoothFragment:onDiscoveryComplete] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BluetoothFragment", errorMsg + "\n");
            StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Handles click event on available Bluetooth devices list.
     *
     * @param view      the clicked row
     * @param position  index of the clicked device
     * @param isConnect true to connect to the device, false to only announce its name
     */
    private void bluetoothDevicesListClickEvent(View view, int position, boolean isConnect) {
        try {
            view.setSelected(true);
            // The position indexes allBluetoothDevices, which is valid because that list is filled
            // in the same order as the adapter's list.
            selectedDevice = allBluetoothDevices.get(position);

            if (isConnect) {
                commType = selectedDevice.getConnectionType();

                // Audio-jack RP450c readers are initialized here instead of being handed to the
                // activity; the result arrives on the registered handler.
                if ((commType == CommunicationType.AudioJack) && (selectedDevice.getDeviceType() == DeviceType.RP450c)) {
                    // The handler is registered before initialize so that status updates produced
                    // by initialize reach it.
                    mAudiojackPairingDeviceStatusHandler = new AudioJackPairingConnectionStatusHandlerImpl();
                    // Subscribes to the device connection status updates.
                    Ingenico.getInstance().device().registerConnectionStatusUpdates(mAudiojackPairingDeviceStatusHandler);
                    // Initializes the earlier selected device.
                    Ingenico.getInstance().device().initialize(getActivity().getApplicationContext());
                } else {
                    // A 450-type reader on Bluetooth that is not yet paired goes to the activity's
                    // pairing flow; every other device is passed on as the selection. Both casts
                    // require the host to be MainActivity.
                    if (StaticDeclarations.IS_DEVICE_TYPE_450 && commType == CommunicationType.Bluetooth && !StaticDeclarations.ingenicoSdk.isPaired(selectedDevice)) {
                        ((MainActivity) getActivity()).onPairButtonClicked();
                    } else {
                        ((MainActivity) getActivity()).onDeviceSelected(selectedDevice);
                    }
                }
            } else {
                // Announce-only path: speaks the device name followed by a fixed hint, without
                // changing any connection.
                StaticFunctions.accessibilityTextToSpeech(selectedDevice.getName() + ", long click to activate");
            }
        } catch (Exception ex) {
            String errorMsg = "[Exception in BluetoothFragment:bluetoothDevicesListClickEvent] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BluetoothFragment", errorMsg + "\n");
            StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // In accessibility mode a tap only announces the device and a long tap connects;
            // otherwise a tap connects and a long tap announces, as onItemLongClick mirrors.
            if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
                bluetoothDevicesListClickEvent(view, position, false);
            } else {
                bluetoothDevicesListClickEvent(view, position, true);
            }
        } catch (Exception ex) {
            String errorMsg = "[Exception in BluetoothFragment:onItemClick] \n[" + ex.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BluetoothFragment", errorMsg + "\n");
            StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
        }
    }

    /**
     * One-shot listener for the audio-jack pairing attempt: each callback unregisters this
     * handler, so only the first status report takes effect.
     */
    private class AudioJackPairingConnectionStatusHandlerImpl implements DeviceStatusHandler {
        @Override
        public void onConnected() {
            try {
                ((MainActivity) getActivity()).pairWithDevice();
                Ingenico.getInstance().device().unregisterConnectionStatusUpdates(this);
            } catch (Exception ex) {
                String errorMsg = "[Exception in AudioJackPairingConnectionStatusHandlerImpl:onConnected] \n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("BluetoothFragment", errorMsg + "\n");
                StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onDisconnected() {
            try {
                // A disconnect here means the reader was not detected: the loading state is ended
                // and the user is asked to retry.
                StaticDeclarations.ingenicoSdk.onLoadingFinish();
                StaticFunctions.showToast("Could not detect Ingenico via AudioJack. Try again.", Toast.LENGTH_LONG);
                Ingenico.getInstance().device().unregisterConnectionStatusUpdates(this);
            } catch (Exception ex) {
                String errorMsg = "[Exception in AudioJackPairingConnectionStatusHandlerImpl:onDisconnected] \n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("BluetoothFragment", errorMsg + "\n");
                StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onError(String message) {
            try {
                // Errors are handled the same way as a disconnect, ending the loading state and
                // prompting a retry.
                StaticDeclarations.ingenicoSdk.onLoadingFinish();
                StaticFunctions.showToast("Couldn't detect Ingenico via AudioJack. Try again.", Toast.LENGTH_LONG);
                Ingenico.getInstance().device().unregisterConnectionStatusUpdates(this);
            } catch (Exception ex) {
                String errorMsg = "[Exception in AudioJackPairingConnectionStatusHandlerImpl:onError] \n[" + ex.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("BluetoothFragment", errorMsg + "\n");
                StaticFunctions.showToast(errorMsg, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // No try block here, since bluetoothDevicesListClickEvent catches and logs its own
        // exceptions.
        if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
            bluetoothDevicesListClickEvent(view, position, true);
        } else {
            bluetoothDevicesListClickEvent(view, position, false);
        }

        // Returning true consumes the long press so onItemClick does not also fire for it.
        return true;
    }

}
