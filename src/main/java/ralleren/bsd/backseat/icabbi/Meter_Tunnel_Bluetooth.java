/*
 * Listens as a Bluetooth RFCOMM server, accepts a single client and forwards each frame it sends
 * to the callback as raw bytes. run calls accept, which opens the listener, takes one connection,
 * closes the listener and enters start_io. When reading fails, start_io calls accept again unless
 * the thread was interrupted, so the thread waits for a new client after each disconnect. Replies
 * go out through write on the current connection's output stream, and cancel stops both the loop
 * and the listening.
 */
package ralleren.bsd.backseat.icabbi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.Backseat;
import ralleren.bsd.backseat.messages.MessageId;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Meter_Tunnel_Bluetooth extends Thread {

	private BluetoothServerSocket mmServerSocket;
	private BluetoothSocket mmSocket;
	private BluetoothDevice mmDevice = null;

	public final int BUFFER_SIZE = 1024;

	private InputStream mmInStream;
	private OutputStream mmOutStream;

	/**
	 * Keeps start_io looping; a read failure or cancel clears it.
	 */
	public boolean isreceive = true;
	public boolean isConnectionAlive = false;
	/**
	 * Set when accept starts listening; cleared on failure or cancel.
	 */
	public boolean isConnecting = false;
	private String address;
	private BluetoothConnectionCallback bt_callback;
	private Timer heartbeatTimer = new Timer();
	private TimerTask heartbeatTask;

	private final byte[] pendingBuffer = new byte[BUFFER_SIZE];

	public interface BluetoothConnectionCallback {

		public void onMeterMessage(byte[] message);

		public void onConnectionStatusChange(boolean isSuccess,
				BluetoothDevice dev);

	}

	public Meter_Tunnel_Bluetooth() {
		this.setName("Meter_Tunnel_Bluetooth");
	}

	public void setBluetoothConnectionCallback(
			BluetoothConnectionCallback callback) {
		this.bt_callback = callback;

	}

	public BluetoothDevice getConnectedDevice() {
		
		return mmDevice;
	}

	// Reads one frame: a packet starting with 0x02 is read byte by byte up to the 0x03 terminator
	public byte[] getMessage() throws IOException,
	IndexOutOfBoundsException {

		if ((mmInStream.read(pendingBuffer, 0, 1) > 0)) {

			int packetSize = 1;
			// Any other first byte comes back as a one-byte array, which start_io ignores.
			if (pendingBuffer[0] == 2) {
				while (packetSize > 0) {

					if (mmInStream.read(pendingBuffer, packetSize, 1) < 0) {
						throw new IOException("Stream closed");
					}
					packetSize++;
					if (isreceive == false) {
						break;
					}
					if (pendingBuffer[packetSize - 1] == 3) {
						break;
					}
					// An overlong frame is dropped without draining. Its remaining bytes are then
					// read as one-byte frames and ignored until a byte 2 starts a new frame.
					if (packetSize == BUFFER_SIZE) {
						return null;
					}

				}
			}
			byte[] bytePacket = new byte[packetSize];
			System.arraycopy(pendingBuffer, 0, bytePacket, 0, packetSize);
			return bytePacket;
		}

		return null;

	}

	public void accept() {

		try {
			// Any earlier connection and listener are closed, so only one client is served at a
			// time.
			if (mmSocket != null) {
				mmSocket.close();
				mmSocket = null;
			}
			if (mmServerSocket != null) {
				mmServerSocket.close();
				mmServerSocket = null;
			}
		} catch (IOException e2) {

			Log.e("Meter_Bluetooth", "mmSocket.close() method failed ", e2);
		}

		isConnecting = true;

		try {
			mmServerSocket = BluetoothAdapter.getDefaultAdapter()
					.listenUsingRfcommWithServiceRecord(
							"SPP",
							UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		}

		catch (Exception e) {

			try {

				// listenUsingRfcomm with a port number instead of uuid
				mmServerSocket = (BluetoothServerSocket) BluetoothAdapter
						.getDefaultAdapter()
						.getClass()
						.getMethod("listenUsingRfcommOn",
								new Class[] { int.class })
								.invoke(BluetoothAdapter.getDefaultAdapter(), 1);
			} catch (Exception e1) {
			}

		}

		try {
			// Blocks until a client connects or cancel closes the server socket.
			mmSocket = mmServerSocket.accept();
			if (mmSocket != null) {

				mmInStream = mmSocket.getInputStream();
				mmOutStream = mmSocket.getOutputStream();

				mmDevice = mmSocket.getRemoteDevice();
				address = mmDevice.getAddress();
				mmInStream.available();
				isConnectionAlive = true;
				isreceive = true;
				bt_callback.onConnectionStatusChange(true, mmDevice);
				// The listener is closed once a client is accepted, so no second client can
				// connect during this session.
				mmServerSocket.close();
				mmServerSocket = null;
				start_io();

			}
		} catch (Exception e) {
			isConnectionAlive = false;
			isreceive = false;
			isConnecting = false;
			bt_callback.onConnectionStatusChange(false, mmDevice);
			StaticFunctions.WriteinLogFile("Bluetooth", e.getMessage() + "\n");

		}
	}

	public void run() {
		currentThread().setName("Meter_Tunnel");
		accept();

	}

	private void start_io() {

		while (isreceive) {

			try {
				byte[] temporaryBuffer;

				temporaryBuffer = getMessage();

				if (temporaryBuffer == null)
					continue;

				if (temporaryBuffer[0] == 2) {

					Log.d("DIM to Meter", MessageId
							.getMessageId(temporaryBuffer[1]).toString()
							+ " - "
							+ Backseat.byteArrayToHexString(temporaryBuffer));
					bt_callback.onMeterMessage(temporaryBuffer);

				}

			} catch (IOException iOex) {
				isreceive = false;
				isConnectionAlive = false;
				iOex.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		// Wait for the next incoming connection unless the thread was stopped
		if (!currentThread().isInterrupted()) {

			// accept and start_io call each other, so each reconnection nests one level deeper on
			// this thread's stack.
			accept();

		}

	}

	public void cancel() {
		if (heartbeatTask != null) {
			heartbeatTask.cancel();
			heartbeatTimer.purge();
			heartbeatTask = null;
		}
		// A cancelled Timer cannot schedule tasks again, so heartbeats cannot resume on this
		// object after cancel.
		heartbeatTimer.cancel();

		isConnectionAlive = false;
		isreceive = false;
		isConnecting = false;

		try {
			if (mmSocket != null) {
				mmSocket.close();
				mmSocket = null;
			}
			
			if (mmServerSocket != null) {
				mmServerSocket.close();
				mmServerSocket = null;
			}
		} catch (Exception e) {

		}
		

		// The interrupt flag is what stops start_io from calling accept again after the socket
		// close breaks its read.
		interrupt();

	}
	public void getMeterRate(){
		
		if(bt_callback!=null){
			// Feeds a prebuilt request to the local callback as if it had arrived from the client;
			// nothing is sent on the socket.
			bt_callback.onMeterMessage(MessageId.GET_CURRENT_METER_RATE);
		}
	}

	public Boolean write(byte[] buffer) {

		try {
			mmOutStream.write(buffer);
			// Logging reads buffer[1], so a buffer needs at least two bytes. A shorter one is
			// written, then the log line throws and the write is reported as a failure.
			Log.d("Meter to DIM", MessageId.getMessageId(buffer[1]).toString()+" - "+Backseat.byteArrayToHexString(buffer));

			return true;
		} catch (Exception e) {
			isConnectionAlive = false;
			bt_callback.onConnectionStatusChange(false, mmDevice);
			return false;
		}
	}
}
