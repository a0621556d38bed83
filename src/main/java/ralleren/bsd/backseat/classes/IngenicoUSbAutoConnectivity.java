/*
 * Finds a card reader through the Ingenico SDK and hands a USB or audio-jack one to MainActivity.
 * The constructor starts the search with this object as listener; onDeviceDiscovered collects
 * devices, skipping repeats by short name, and onDiscoveryComplete stops the search and picks the
 * device. If no discovered device qualifies, the device saved in AppSharedPreferences is used when
 * it passes the same test. Every failure is written to the IngenicoSdk log rather than thrown.
 */
package ralleren.bsd.backseat.classes;

import com.alnolix.mpos.sdk.Ingenico;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.data.Device;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.ArrayList;

public class IngenicoUSbAutoConnectivity implements SearchListener {
	/**
	 * availableDevices and allBluetoothDevices grow together, so the same index refers to the same
	 * reader in both.
	 */
	private ArrayList<BluetoothDeviceInfo> availableDevices;
	private ArrayList<Device> allBluetoothDevices;
	
	/**
	 * Package-private: only code in this package can start a search.
	 */
	IngenicoUSbAutoConnectivity(){
		try {
			availableDevices = new ArrayList<BluetoothDeviceInfo>();
			allBluetoothDevices = new ArrayList<Device>();
			// The below method will search the bluetooth devices
			searchBluetoothDevices();
		} catch (Exception e) {
			String errMessage="[Exception in IngenicoUSbAutoConnectivity:IngenicoUSbAutoConnectivity] \n"+"["+e.getLocalizedMessage()+"]";
			StaticFunctions.WriteinLogFile("IngenicoSdk",errMessage+"\n");
		}
	}
	
	// The below method will search the bluetooth devices
	private void searchBluetoothDevices() {
		try {
			Ingenico.getInstance()
					.device()
					.search(StaticDeclarations.GLOBAL_CONTEXT, true, 15000,
							this);
		} catch (Exception e) {
			String errMessage = "[Exception in IngenicoUSbAutoConnectivity:searchBluetoothDevices] "
					+ "\n" + "[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile("IngenicoSdk", errMessage + "\n");
		}
	}
	
	/**
	 * after search is started in searchBluetoothDevices() this method will call
	 * automatically depending on the number of devices discovered
	 */
	@Override
	public void onDeviceDiscovered(Device device) {

		if (device != null){
			try {
				/*
				 * Each discovered device is wrapped in a BluetoothDeviceInfo
				 * and added to availableDevices only if no device with the
				 * same name is already listed.
				 */
				String deviceNameArray[] = device.getName().split("-");
				// The short name is the second dash-separated part, or the whole name when there
				// is no dash: for example "AB-12" gives "12" and "A-B-C" gives "B".
				BluetoothDeviceInfo info = new BluetoothDeviceInfo(deviceNameArray.length > 1
						? deviceNameArray[1] : deviceNameArray[0],
						device.getConnectionType(), device.getIdentifier());
				boolean isAlreadyDeviceAvailable = false;
				// Matching ignores case and connection type, so a second reader with the same
				// short name is dropped.
				for (BluetoothDeviceInfo bluetoothDevices : availableDevices) {
					if (bluetoothDevices.getDeviceName()
							.equalsIgnoreCase(info.getDeviceName())) {
						isAlreadyDeviceAvailable = true;
						break;
					}
				}
				if (!isAlreadyDeviceAvailable) {
					allBluetoothDevices.add(device);
					availableDevices.add(info);
				}
			} catch (Exception e) {
				String errMessage = "[Exception in IngenicoUSbAutoConnectivity:onDeviceDiscovered] "
						+ "\n" + "[" + e.getLocalizedMessage() + "]";
				StaticFunctions.WriteinLogFile("IngenicoSdk", errMessage + "\n");
			}
		}
	}
	
	/**
	 * This method will call automatically when search stops
	 */
	@Override
	public void onDiscoveryComplete() {
		try {
			Ingenico.getInstance().device().stopSearch();
			searchAndConnectDevice();
		} catch (Exception e) {
			String errMessage = "[Exception in IngenicoUSbAutoConnectivity:onDiscoveryComplete] "
					+ "\n" + "[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile("IngenicoSdk", errMessage + "\n");
		}
	}
	
	// Connects to USB or audio jack readers among the discovered devices, else to the saved device
	private void searchAndConnectDevice() {
		try {
			Device bluetoothDevice = AppSharedPreferences.getBluetoothDeviceInfo(StaticDeclarations.GLOBAL_CONTEXT);
			if (allBluetoothDevices.size() > 0) {
				// The first qualifying device in discovery order wins and ends the method.
				for (int j = 0; j < allBluetoothDevices.size(); j++) {
					Device device = allBluetoothDevices.get(j);
					// The USB test is case-sensitive, while the audio-jack test lowercases the
					// name first.
					if (device.getName().contains("dev/bus/usb")||device.getName().toLowerCase().contains("audiojack")) {
						MainActivity.getInstance().onDeviceSelected(device);
						return;
					} 
				}
			} 
			// Reached when nothing discovered qualified, including when nothing was found at all.
			if(bluetoothDevice==null){
				StaticFunctions.WriteinLogFile("IngenicoSdk","No device found in searching\n");
				return;
			}
			else {
				// A saved device that is neither USB nor audio jack is ignored without logging.
				if (bluetoothDevice.getName().contains("dev/bus/usb")||bluetoothDevice.getName().toLowerCase().contains("audiojack")) {
					MainActivity.getInstance().onDeviceSelected(bluetoothDevice);
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			String errMessage = "[Exception in IngenicoUSbAutoConnectivity:searchAndConnectDevice] "
					+ "\n" + "[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile("IngenicoSdk", errMessage + "\n");
		}
	}
}
