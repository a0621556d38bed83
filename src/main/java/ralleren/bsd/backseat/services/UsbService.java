/*
 * Runs an Android bound service that finds an attached USB device, gets permission for it, opens
 * it as a 9600-baud serial port and exchanges framed byte messages with a meter. onCreate
 * registers usbReceiver. onBind calls findSerialPortDevice, which either broadcasts
 * ACTION_USB_PERMISSION itself or asks the user, and the receiver then opens the device and starts
 * ConnectionThread to configure the port and attach mCallback. mCallback assembles incoming
 * STX…ETX frames in pendingBuffer and hands each one to every listener that clients registered
 * through MessageHandler. The static serialPort, connection and device are shared by the receiver,
 * the thread and the command methods, and serialPort is also the lock that keeps multi-step
 * command sequences from interleaving.
 */
package ralleren.bsd.backseat.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.ReceiverManager;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.Backseat;
import ralleren.bsd.backseat.messages.MessageId;
import ralleren.bsd.backseat.usbserial.UsbSerialDevice;
import ralleren.bsd.backseat.usbserial.UsbSerialInterface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class UsbService extends Service {

	/**
	 * The two attach and detach values equal the system's UsbManager action strings, so
	 * usbReceiver's switch matches the platform broadcasts; the remaining actions are app-defined
	 * broadcasts this service sends to report its state.
	 */
	public static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
	public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
	public static final String ACTION_USB_READY = "ralleren.bsd.backseat.connectivityservices.USB_READY";
	public static final String ACTION_USB_DEVICE_NOT_WORKING = "ralleren.bsd.backseat.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING";
	public static final String ACTION_CDC_DRIVER_NOT_WORKING = "ralleren.bsd.backseat.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING";
	public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "ralleren.bsd.backseat.usbservice.USB_PERMISSION_NOT_GRANTED";
	public static final String ACTION_USB_PERMISSION_GRANTED = "ralleren.bsd.backseat.usbservice.USB_PERMISSION_GRANTED";
	public static final String ACTION_NO_USB = "ralleren.bsd.backseat.usbservice.NO_USB";
	public static final String ACTION_USB_DISCONNECTED = "ralleren.bsd.backseat.usbservice.USB_DISCONNECTED";
	public static final String ACTION_USB_CONNECTED = "ralleren.bsd.backseat.usbservice.USB_CONNECTED";
	public static final String ACTION_USB_NOT_SUPPORTED = "ralleren.bsd.backseat.usbservice.USB_NOT_SUPPORTED";
	
	/**
	 * ConnectionThread applies this together with 8 data bits, 1 stop bit, no parity and no flow
	 * control.
	 */
	private static final int BAUD_RATE = 9600; // BaudRate. Change this value if needed.
	/**
	 * This is both the PendingIntent action given to requestPermission and the broadcast
	 * findSerialPortDevice sends when permission is already held, so both paths end in the same
	 * receiver case.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	
	/**
	 * These are Message.what codes for MessageHandler; msg.obj carries the
	 * UsbServiceConnectionCallback to add or remove.
	 */
	public static final int ADD_CALLBACK_LISTNER = 1111;
	public static final int REMOVE_CALLBACK_LISTNER = 2222;
	/**
	 * These are the what codes posted to mHandler by ctsCallback and dsrCallback.
	 */
	public static final int CTS_CHANGE = 1;
	public static final int DSR_CHANGE = 2;
	
	/**
	 * The command methods lock on serialPort, so it must be non-null when they are entered;
	 * otherwise synchronized throws NullPointerException, which their catch logs before they
	 * return false.
	 */
	private static UsbSerialDevice serialPort;
	private static UsbDeviceConnection connection;
	private static UsbDevice device;
	
	private static boolean isMeterON = false;
	private static boolean meterSupportsAutoFareUpdate = false;
	
	private UsbManager usbManager;
	private Messenger usbMessenger;
	
	private static Timer queryTripDataTimer = new Timer();
	private static TimerTask meter_tt;
	
	private Context context;

	/**
	 * Only MessageHandler changes this list, and mCallback walks it once for every complete frame.
	 */
	private ArrayList<UsbServiceConnectionCallback> service_callback = new ArrayList<UsbServiceConnectionCallback>();
	/**
	 * Set true in the permission case before the port is opened, and false on detach and destroy;
	 * ACTION_USB_ATTACHED rescans only while it is false.
	 */
	private boolean serialPortConnected;
	
	
	private static int offset = 0;

	/**
	 * This counts consecutive failed opens and is reset by a successful open; the restart alert
	 * fires only when it reaches exactly 4.
	 */
	private static int restartAppRecommendedCounter = 0;
	
	// Run Scheduled Tasks
	ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	
	// bytes of the meter frame being assembled
		ByteBuffer pendingBuffer = ByteBuffer.allocate(1024);
	
	/**
	 * Waits 100 ms, then sends the trip-data request while holding the serialPort lock, so it
	 * cannot land between the steps of lockMeter or unlockMeter.
	 */
	public void queryMeterTripData()
	{
		try {
			synchronized(serialPort)
			{
				wait_for_miliseconds(100);
				write(MessageId.REQUEST_METER_TRIP_DATA);
			}	
		} catch (Exception e) {
			String exception = "[Exception in UsbService:queryMeterTripData:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
		}
		
	}
	
	
	/*
	 * Meter Callback when recieved data is available for application to use
	 */
	private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
		@Override
		public void onReceivedData(byte[] data) {
			try {
				byte[] actualPostData = null;
								
				// Bytes that arrive before any STX are dropped because position is 0. A new STX in
				// the middle of a frame discards the partial frame and starts over.
				for (byte b : data) {
				    if (b == 2) // STX starts a frame
				    {
				    	pendingBuffer.clear();
				    	pendingBuffer.put(b);
				    } else if (pendingBuffer.position() > 0) {
				    	pendingBuffer.put(b);
				    	// The position check needs at least four bytes. For [02 41 03], position
				    	// is 3 when the 03 is stored, so it is kept as data. For [02 41 42]
				    	// followed by [43 03] in the next read, position reaches 5 at the 03 and a
				    	// 5-byte frame is emitted.
				    	if(pendingBuffer.position() > 3 && b == 3) // ETX is end of text
				    	{
				    		actualPostData = new byte[pendingBuffer.position()];
				    		// Rewinding to 0 before get copies the frame from its STX up to the
				    		// ETX just written.
				    		pendingBuffer.position(0);
				    		pendingBuffer.get(actualPostData);
				    		pendingBuffer.clear();
				    	}
				    }
				    
				    if (actualPostData != null)
				    {
				    	final String tmpString = Backseat.byteArrayToHexString(actualPostData);
				    	
				    	// Log Receive Bytes
				    	Log.d(this.getClass().getSimpleName(), "Bytes from Meter <-- " + tmpString + "  -  " + new String(actualPostData, "utf-8") );
				    	// The byte after STX is passed to MessageId.getMessageId as the message
				    	// identifier.
				    	StaticFunctions.WriteinLogFile("USB", "Bytes From Meter: " + tmpString + "  -  " + MessageId.getMessageId(actualPostData[1]).toString() + "\n");
				    		
				    	for(UsbServiceConnectionCallback callback: service_callback)
				    	{
				    		callback.meterMessageReceived(actualPostData);
				    	}
				    	// Clearing this per frame means each completed frame is delivered once,
				    	// and several frames in one chunk are each delivered in order.
				    	actualPostData = null;
				    }
				}
		} catch (Exception e) {
			String exception = "[Exception in UsbService:UsbReadCallback mCallback:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
		}
		}
	};
	
	private void go_Vacant()
	{
		try {
			synchronized(serialPort)
			{
				wait_for_miliseconds(100);
				write(new byte[] {});
			}
		} catch (Exception e) {
			String exception = "[Exception in UsbService:go_Vacant:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
		}
	}
	
	
	/**
	 * The result only reflects exceptions raised here, such as a null serialPort in synchronized.
	 * write catches its own errors, so a failed transfer still returns true.
	 */
	public Boolean enable_MDT_validation()
	{
		try {
				synchronized(serialPort)
				{
					
						write(MessageId.ENABLE_MDT_VALIDATION);
					
						
					Log.d(this.getClass().getSimpleName(), "Bytes To Meter --> " + Backseat.byteArrayToHexString(MessageId.ENABLE_MDT_VALIDATION));
				}
		} catch (Exception e) {
			String exception = "[Exception in UsbService:enable_MDT_validation:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
			return false;
		}
		return true;
	}
	
	/**
	 * Unlike the other senders, this checks for null first, so with no port it sends nothing and
	 * still returns true. It waits 300 ms before writing.
	 */
	public Boolean Request_Meter_Status()
	{
		try {
				if (serialPort != null)
				{
					synchronized(serialPort)
					{
						wait_for_miliseconds(300);
						write(MessageId.REQUEST_METER_STATUS);
						Log.d(this.getClass().getSimpleName(), "Bytes To Meter --> " + Backseat.byteArrayToHexString(MessageId.REQUEST_METER_STATUS));
					}
				}
		} catch (Exception e) {
			String exception = "[Exception in UsbService:Request_Meter_Status:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
			return false;
		}
		return true;
	}
	
	/**
	 * This takes no lock of its own; unlockMeter calls it while already holding the serialPort
	 * monitor.
	 */
	public Boolean disable_MDT_validation()
	{
		try {
				write(MessageId.DISABLE_MDT_VALIDATION);
				Log.d(this.getClass().getSimpleName(), "Bytes To Meter --> " + Backseat.byteArrayToHexString(MessageId.DISABLE_MDT_VALIDATION));
		} catch (Exception e) {
			String exception = "[Exception in UsbService:disable_MDT_validation:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
			return false; 
		}
		return true;
	}
	
	/**
	 * The UNLOCK_METER write, the 300 ms pause and the validation-disable write all run under one
	 * lock, so no other synchronized sender can slip between them.
	 */
	public Boolean unlockMeter()
	{
		try {
				synchronized(serialPort)
				{
							write(MessageId.UNLOCK_METER);
							Log.d(this.getClass().getSimpleName(), "Bytes To Meter --> " + Backseat.byteArrayToHexString(MessageId.UNLOCK_METER));
							wait_for_miliseconds(300);
							disable_MDT_validation();
				}
		} catch (Exception e) {
			String exception = "[Exception in UsbService:unlockMeter:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
			return false;
		}
		return true;
	}
	
	/**
	 * This mirrors unlockMeter. enable_MDT_validation locks serialPort again, which is allowed
	 * because Java monitors are reentrant for the thread that already holds them.
	 */
	public Boolean lockMeter()
	{
		try {
				synchronized(serialPort)
				{							
							write(MessageId.LOCK_METER);
							Log.d(this.getClass().getSimpleName(), "Bytes To Meter --> " + Backseat.byteArrayToHexString(MessageId.LOCK_METER));
							wait_for_miliseconds(300);
							enable_MDT_validation();
				}
		} catch (Exception e) {
			String exception = "[Exception in UsbService:lockMeter:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
			return false;
		}
		return true;
	}
	
	
	 /**
	  * Each byte is sign-extended to int before the XOR, so bytes of 0x80 and above can set the
	  * high bits and make the result negative; mask with 0xFF to get the single-byte value. For
	  * [02 41 03], 02^41 = 43 and 43^03 = 40, giving 0x40.
	  */
	 protected int calculateBlockChecksum(byte[] data) 
	 {
		int rslt = 0x00;
		try {
				Log.d(this.getClass().getSimpleName(), "Calculating - Block Checksum Data: " + Backseat.byteArrayToHexString(data));
				
				// block check character: XOR of all bytes
				for (int i = 0; i < data.length; i++) {
				rslt ^=  data[i];
				}
				
				
		} catch (Exception e) {
			String exception = "[Exception in UsbService:calculateBlockChecksum:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
		}
		return rslt;  
	 }

	 @Override
	 public void onCreate() {
		
		 try {
			 	context = this;
			 	serialPortConnected = false;
			 
				// The receiver is registered first so that permission and attach broadcasts are
				// heard before any device search starts.
				this.setFilter();
			 	usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			 	// The Messenger wraps MessageHandler. Its binder is what onBind hands to clients,
			 	// so their Message objects arrive in handleMessage.
			 	usbMessenger = new Messenger(new MessageHandler());
            	StaticDeclarations.PUT_DEVICE_IN_LOCK_MODE = false;
            	StaticFunctions.WriteinLogFile("PIM Lock Status", "Screen Unlocked in USB service onCreate\n");
				StaticFunctions.WriteinLogFile("USB Exception", "Usb Service onCreate\n");
				
				// Setting System Bar as visible anyhow
				StaticFunctions.showSystemBar(StaticDeclarations.GLOBAL_CONTEXT);
				
		} catch (Exception e) {
			String exception = "[Exception in UsbService:onCreate:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
		}
	 }

	@Override
	public IBinder onBind(Intent intent) {
		try {
			
			StaticFunctions.WriteinLogFile("USB Exception", "Usb Service onBind\n");

			// These rebuild the manager and Messenger if onCreate threw before creating them.
			if(usbManager == null) usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			if(usbMessenger == null) usbMessenger = new Messenger(new MessageHandler());
			
				// Every bind starts a fresh device search. Its outcome arrives later through
				// broadcasts, not through the returned binder.
				this.findSerialPortDevice();
		
			return usbMessenger.getBinder();
		} catch (Exception e) {
			String exception = "[Exception in UsbService:onBind:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
			return null;
		}
	}
	 
	@Override
	public void onRebind(Intent intent) {
		StaticFunctions.WriteinLogFile("USB Exception", "Usb Service onRebind\n");
		super.onRebind(intent);
	}
	 
	 @Override
	public boolean onUnbind(Intent intent) {
			StaticFunctions.WriteinLogFile("USB Exception", "Usb Service onUnbind\n");
		return super.onUnbind(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		StaticFunctions.WriteinLogFile("USB Exception", "Usb Service onStartCommand\n");
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;   
	}
	 
	 @Override
	 public void onDestroy() {
		 try {
			 
			 StaticFunctions.WriteinLogFile("USB Exception", "Usb Service Destroyed\n");
			 this.serialPortConnected = false;

			 // This undoes setFilter's registration through the same ReceiverManager.
			 ReceiverManager.init(this).unregisterReceiver(usbReceiver);
			 if (serialPort != null)
			 {
				 serialPort.close();
				 serialPort = null;
			 }
		} catch (Exception e) {
			String exception = "[Exception in UsbService:onDestroy:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
		}
		  
		 // Check if Main Activity is null
		if(MainActivity.getInstance() != null)
		MainActivity.getInstance().isRequestToStartService = true;
	        
		super.onDestroy();
	 }

	/**
	 * Sends nothing when no port is open, and logs exceptions instead of throwing, so callers
	 * never see a write failure.
	 */
	public void write(byte[] data) {
		try {
			if (serialPort != null)
				serialPort.write(data);
			} 
		catch (Exception e)
			{
			String exception = "[Exception in UsbService:write] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
			}
			
		}

	private void findSerialPortDevice() {
		try {	
					boolean found = false;
					// Devices are visited in HashMap iteration order, and the first one accepted
					// by the ID check is the one used.
					HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
					if (!usbDevices.isEmpty()) {
						Iterator<Map.Entry<String, UsbDevice>> deviceIterator = usbDevices.entrySet().iterator();
						while (deviceIterator.hasNext()) {
							UsbDevice usbDevice = deviceIterator.next().getValue();
							int deviceVID = usbDevice.getVendorId();
							int devicePID = usbDevice.getProductId();
							
							if ( (deviceVID != 0x1d6b) && (devicePID != 0x0001 || devicePID != 0x0002 || devicePID != 0x0003) ) {
								if (usbManager.hasPermission(usbDevice)) {
									try {
										// Any previously opened port and connection are closed
										// before the new device is recorded, because the receiver
										// will open a fresh connection.
										if (serialPort != null) 
										{
											serialPort.close();
											serialPort = null;
											if(connection != null)
												connection.close();
										}
									} catch (Exception e) {
										String exception = "[Exception in UsbService:findSerialPortDevice:connection.close()] \n[" + e.getLocalizedMessage()+"]"; 
										StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
									}
									device = usbDevice;
									Intent intent = new Intent(ACTION_USB_PERMISSION);
									// The key "permission" is the same as
									// UsbManager.EXTRA_PERMISSION_GRANTED, the extra the system
									// puts on a real permission result, so the receiver reads both
									// kinds of broadcast the same way.
									intent.putExtra("permission", true);
									context.sendBroadcast(intent);
								} 
								else 
								{
									device = usbDevice;
									requestUserPermission();
								}
								found = true;
							} else 
							{
								if (serialPort != null) 
								{
									try {
										serialPort.close();
										serialPort = null;
										if(connection != null)
											connection.close();
									} catch (Exception e) {
										String exception = "[Exception in UsbService:findSerialPortDevice:connection.close()] \n[" + e.getLocalizedMessage()+"]"; 
										StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
									}
								}
							}
							
							// The search stops at the first accepted device, so ACTION_NO_USB is
							// sent only when none is accepted or the list is empty.
							if (found)
							break;
						}
					
					if (!found)
						{
							Intent intent = new Intent(ACTION_NO_USB);
							context.sendBroadcast(intent);
						}
					}
					else 
					{
						Intent intent = new Intent(ACTION_NO_USB);
						context.sendBroadcast(intent);
					}
		} catch (Exception e) {
			String exception = "[Exception in UsbService:findSerialPortDevice:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
		}
	}

	/*
	 * Broadcast Receiver to handle USB permission, attach and detach actions.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				switch (action) {
				case ACTION_USB_PERMISSION:
					try {
					// A missing extras bundle throws here, and the catch below logs it.
					if (intent.getExtras().getBoolean("permission")) 
					{
						if (serialPort != null) 
						{
							try {
								serialPort.close();
								serialPort = null;
							} catch (Exception e) {
								String exception = "[Exception in UsbService:usbReceiver:ACTION_USB_PERMISSION:connection.close()] \n[" + e.getLocalizedMessage()+"]"; 
								StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
							}
						}
						Intent i = new Intent(ACTION_USB_PERMISSION_GRANTED);
						context.sendBroadcast(i);
						
						// openDevice returns null when the device cannot be opened. In that case
						// no thread is started, although serialPortConnected has already been set
						// true.
						connection = usbManager.openDevice(device);
						serialPortConnected = true;
						// This busy-waits 500 ms on the thread delivering the broadcast before the
						// connection thread starts.
						wait_for_miliseconds(500);
						if (connection != null) 
						{
							new ConnectionThread().start();
						}
					} 
					else 
					{
						Intent i = new Intent(ACTION_USB_PERMISSION_NOT_GRANTED);
						context.sendBroadcast(i);
						
						//TODO implementation to request user permission, there might be conditions when this should be avoided
						//because of seeing request user permission dialog again and agian and again 
						requestUserPermission();
					}
					} catch (Exception e) {
						String exception = "[Exception in UsbService:usbReceiver ACTION_USB_PERMISSION:] \n[" + e.getLocalizedMessage()+"]"; 
						StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
						Log.d("Backseat", exception);
					}
					break;
				case ACTION_USB_ATTACHED:
					// While a port is marked connected, further attach events do not trigger a
					// rescan.
					if (!serialPortConnected) 
					{
						Intent i = new Intent(ACTION_USB_CONNECTED);
						// This uses the service's own sendBroadcast rather than the receiver's
						// context argument; both reach the same app-wide receivers.
						sendBroadcast(i);
						findSerialPortDevice();
					}
					break;
				case ACTION_USB_DETACHED:
					try {
						Intent i = new Intent(ACTION_USB_DISCONNECTED);
						context.sendBroadcast(i);
						
						// Clearing the flag lets the next ACTION_USB_ATTACHED start a new search.
						serialPortConnected = false;
						if (serialPort != null)
						{
							serialPort.close();
							serialPort = null;
						}
					} catch (Exception e) {
						String exception = "[Exception in UsbService:usbReceiver ACTION_USB_DETACHED:] \n[" + e.getLocalizedMessage()+"]"; 
						StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
						Log.d("Backseat", exception);
					}
					break;

				default:
					break;
				}
		}
	};
	
	/**
	 * Runs driver creation, opening and configuration outside onReceive, using the static device
	 * and connection that the permission case set just before starting it.
	 */
	private class ConnectionThread extends Thread {
		@Override
		public void run() {	
			try {
					// createUsbSerialDevice returns null when no driver matches, which leads to
					// ACTION_USB_NOT_SUPPORTED below.
					serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
					if (serialPort != null) 
					{	
						if (serialPort.open()) 
						{
							restartAppRecommendedCounter = 0;
							
							serialPort.setBaudRate(BAUD_RATE);
							serialPort.setDataBits(8);
							serialPort.setStopBits(1);
							serialPort.setParity(0); // no parity
							serialPort.setFlowControl(0); // no flow control
							// From here on, every chunk read from the port goes to mCallback.
							serialPort.read(mCallback);
							
							serialPort.getCTS(ctsCallback);
							serialPort.getDSR(dsrCallback);

							// Port is open and configured. Send an intent
							Intent intent = new Intent(ACTION_USB_READY);
							// The extras are formatted as "id - name", for example the vendor ID
							// followed by the manufacturer name.
							intent.putExtra("Manufacturer", device.getVendorId()+" - " + device.getManufacturerName());
							intent.putExtra("Product", device.getProductId()+" - " + device.getProductName());
							context.sendBroadcast(intent);
							
							// The first command sent on a newly ready port is the unlock sequence.
							unlockMeter();
							
						} else {
							
							restartAppRecommendedCounter++;
							
							Intent intent = new Intent(ACTION_USB_DEVICE_NOT_WORKING);
							context.sendBroadcast(intent);
							if(MainActivity.getInstance() != null)
							{
								// Using == means the alert is sent once per run of failures, on
								// the fourth, and not again until a successful open resets the
								// counter.
								if(restartAppRecommendedCounter == 4)
									MainActivity.getInstance().sendBackOfficeAlert("Device RESTART Recommended at " + StaticFunctions.getTimeinHour());
							}
						}
					} else {
						// No driver for given device
						
						Intent intent = new Intent(ACTION_USB_NOT_SUPPORTED);
						context.sendBroadcast(intent);
					}
			} catch (Exception e) {
				String exception = "[Exception in UsbService:ConnectionThread:] \n[" + e.getLocalizedMessage()+"]"; 
				StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
				Log.d("Backseat", exception);
			}
		}
	};
	
	/*
	 * CTS and DSR callbacks for flow control
	 */
	private UsbSerialInterface.UsbCTSCallback ctsCallback = new UsbSerialInterface.UsbCTSCallback() {
		@Override
		public void onCTSChanged(boolean state) {
			// Only the fact of a change is posted; the state argument is not passed on.
			if(mHandler != null)
				mHandler.obtainMessage(CTS_CHANGE).sendToTarget();
		}
	};
	private UsbSerialInterface.UsbDSRCallback dsrCallback = new UsbSerialInterface.UsbDSRCallback() {
		@Override
		public void onDSRChanged(boolean state) {
			if(mHandler != null)
				mHandler.obtainMessage(DSR_CHANGE).sendToTarget();
		}
	};

	/*
	 * Registers usbReceiver for USB permission, attached and detached notifications.
	 */
	private void setFilter() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(ACTION_USB_ATTACHED);
			filter.addAction(ACTION_USB_DETACHED);
			ReceiverManager.init(this).registerReceiver(usbReceiver, filter);
		} catch (Exception e) {
			String exception = "[Exception in UsbService:setFilter:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
		}
	}

	/*
	 * Request user permission. The response will be received in the
	 * BroadcastReceiver
	 */
	public void requestUserPermission() {
		try {
			// The system delivers the user's answer as an ACTION_USB_PERMISSION broadcast carrying
			// the grant extra, which usbReceiver handles. If device is null, nothing is requested.
			PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
			if (device != null) {
				usbManager.requestPermission(device, mPendingIntent);
			}
		} catch (Exception e) {
			String exception = "[Exception in UsbService:requestUserPermission:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
		}
	}

	// busy-waits for the given number of milliseconds
	public void wait_for_miliseconds(long milis) {
		try {
				Date d1 = new Date(System.currentTimeMillis());
				while (true) {
						Date d2 = new Date(System.currentTimeMillis());
						
						if( (d2.getTime() - d1.getTime()) > milis)
									break;
				}//end of while loop
		} catch (Exception e) {
			String exception = "[Exception in UsbService:wait_for_miliseconds:] \n[" + e.getLocalizedMessage()+"]"; 
			StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
			Log.d("Backseat", exception);
		}
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates it, here
	 * the service's main thread in onCreate or onBind, so every client message is handled there in
	 * order.
	 */
	class MessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			try {
				switch (msg.what)
				{
					case ADD_CALLBACK_LISTNER:
						// contains and remove use equals, so the same listener is never added
						// twice, and removing an unknown one does nothing.
						if(!service_callback.contains(msg.obj))
						{
							service_callback.add((UsbServiceConnectionCallback)msg.obj);
						}
						break;
					case REMOVE_CALLBACK_LISTNER:
						if(service_callback.contains(msg.obj))
						{
							service_callback.remove(msg.obj);
						}
						break;
					// msg.obj must be a byte[]. Any other type throws ClassCastException, which
					// the catch logs, and nothing is sent.
					case 1000: // raw bytes to send to the meter
						wait_for_miliseconds(100);
                        UsbService.this.write((byte[])msg.obj);
						break;
					
					// Request_Meter_Status waits 300 ms and sends nothing if no port is open.
					case 73: // meter status request
							Request_Meter_Status();
						break;
				}
			} catch (Exception e) {
				String exception = "[Exception in UsbService:MessageHandler:handleMessage] \n[" + e.getLocalizedMessage()+"]"; 
				StaticFunctions.WriteinLogFile("USB Exception", exception + "\n");
				Log.d("Backseat", exception);
			}
		}
	}
	
	 /*
     * Target for CTS and DSR change notifications
     */
    private  Handler mHandler;

}
