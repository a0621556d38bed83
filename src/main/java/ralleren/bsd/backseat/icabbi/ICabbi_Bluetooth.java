/*
 * Maintains a client Bluetooth RFCOMM link to one device and exchanges framed JSON messages over
 * it. run connects on this thread and, on success, stays inside start_io. start_io pulls frames
 * through getMessage, acknowledges each non-ACK frame, parses its body as JSON and hands it to the
 * callback. Outgoing requests go through an ICabbiMessageSender that connect builds on the output
 * stream, so the send methods do nothing before a connection exists. The receive loop ends when
 * isreceive is cleared by cancel, a read error or a failed probe, and the socket is then closed.
 */
package ralleren.bsd.backseat.icabbi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.Backseat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ICabbi_Bluetooth extends Thread{

	private BluetoothDevice mmDevice;
	private BluetoothSocket iCabbiSocket;
	public final static int BUFFER_SIZE = 1024;
	private InputStream mmInStream;
	private OutputStream mmOutStream;
	/**
	 * Keeps the receive loop in start_io running; clearing it also cuts short a frame being read
	 * in getMessage.
	 */
	private boolean isreceive = true;
	private boolean isConnectionAlive = false;
	private String address;
	/**
	 * Must be set before run, since connect and start_io call it without a null check.
	 */
	public BluetoothConnectionCallback bt_callback;
	/**
	 * Created only after a successful connect; it is null until then, which the send wrappers
	 * check.
	 */
	private ICabbiMessageSender sender=null;
	
	/**
	 * Reused by every getMessage call; each frame is copied out, so returned arrays do not change
	 * on later reads.
	 */
	private final byte[] pendingBuffer = new byte[BUFFER_SIZE];
	
	public interface BluetoothConnectionCallback
	{
		public void onIcabbiMessage(JSONObject message);

		public void onConnectionStatusChange(boolean isSuccess,BluetoothDevice dev);
		
	}
	public ICabbi_Bluetooth(BluetoothDevice device)
	{		
		this.setName("ICabbi_Bluetooth");
		mmDevice=device;
	}

	public void setBluetoothConnectionCallback(
			BluetoothConnectionCallback callback) {
		this.bt_callback = callback;
		
	}
	
	public BluetoothDevice getConnectedDevice()
	{
		return mmDevice;
	}

	
	// Reads one frame: a packet starting with 0x01 is read byte by byte up to the 0x04 terminator
	public byte[] getMessage() throws IOException,
	IndexOutOfBoundsException {
		
		
				// If the first read yields no byte, the method returns null, and start_io simply
				// tries again.
				if((mmInStream.read(pendingBuffer, 0, 1)>0))
				{	
					
					int packetSize=1;
							// A first byte that is not SOH comes back as a one-byte array, which
							// start_io ignores.
							if (pendingBuffer[0] == ICabbiMessageId.SOH) {
								while (packetSize > 0) {
									
									if (mmInStream.read(pendingBuffer, packetSize, 1) < 0) {
										throw new IOException("Stream closed");
									}
									packetSize++;
									// After cancel, the partial frame read so far is returned.
									if (isreceive == false) {
										break;
									}
									if (pendingBuffer[packetSize - 1] == ICabbiMessageId.EOT) {
										break;
									}
									// A frame that fills all 1024 bytes without EOT is dropped.
									// The rest of it is drained up to the next EOT so the
									// following read starts on a fresh frame, and null is
									// returned.
									if (packetSize == BUFFER_SIZE) {
										int b;
										do {
											b = mmInStream.read();
											if (b < 0) {
												throw new IOException("Stream closed");
											}
										} while (b != ICabbiMessageId.EOT);
										return null;
									}

								}
							}
							byte[] bytePacket = new byte[packetSize];
							System.arraycopy(pendingBuffer, 0, bytePacket, 0,packetSize);
							return bytePacket;
				}
				return null;

	}
	
	
	public void connect() {
		try {
			// A failure here does not stop the connection attempt.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		try {
			try {
				// A socket left from an earlier attempt is closed before a new one is made.
				if(iCabbiSocket!=null){
					iCabbiSocket.close();
				}
				try {
				
					iCabbiSocket=mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					
				} catch (Exception e1){
					
					// If the service-record socket cannot be created, channel 1 is opened through
					// createRfcommSocket via reflection.
					iCabbiSocket=(BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket",
					        new Class[] { int.class }).invoke(mmDevice, 1);
					
				}
				
				iCabbiSocket.connect();
				mmInStream = iCabbiSocket.getInputStream();
				mmOutStream = iCabbiSocket.getOutputStream();

				address = mmDevice.getAddress();
				mmInStream.available();
				isreceive = true;
				isConnectionAlive = true;
				sender=new ICabbiMessageSender(mmOutStream);
				
				// start_io then blocks this thread until the link ends, so connect only returns
				// after disconnection.
				bt_callback.onConnectionStatusChange(true,mmDevice);
				start_io();
			} catch (IOException ex) {
				ex.printStackTrace();
				try {
					if (iCabbiSocket != null) {
						iCabbiSocket.close();
					}
				} catch (IOException closeEx) {
					closeEx.printStackTrace();
				}
				isreceive = false;
				isConnectionAlive = false;
				bt_callback.onConnectionStatusChange(false,mmDevice);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isreceive = false;
			isConnectionAlive = false;
		}

	}

	public void run() {
		currentThread().setName("iCabbi_Receiver");
		connect();

	}

	public void start_io() {
		while (isreceive) {

			try {
				byte[] temporaryBuffer;

				temporaryBuffer = getMessage();

				if (temporaryBuffer == null)
					continue;

				if (temporaryBuffer[0] == ICabbiMessageId.SOH) {
					// ACK frames from the peer are consumed silently. Any other frame is
					// acknowledged before parsing, so it is acked even if its JSON is malformed.
					if(temporaryBuffer[1]!=ICabbiMessageId.ACK)
					{
                        write(ICabbiMessageId.ICABBI_ACKNOWLEDGEMENT);
						// The body is bytes 1 to length-4, which drops SOH and the last three
						// bytes; a 10-byte frame yields 6 JSON bytes. Frames of two or three bytes
						// give a negative size and are skipped by the generic catch.
						byte[] jsonBytes = new byte[temporaryBuffer.length - 4];
						System.arraycopy(temporaryBuffer, 1, jsonBytes, 0,
								temporaryBuffer.length - 4);
						String temp = new String(jsonBytes);

						
						JSONObject data = new JSONObject(temp);
						
						

						bt_callback.onIcabbiMessage(data);
						StaticFunctions.WriteinLogFile("iCabbi", "Received: "+temp+"\n");
				
					}
				}

			} catch (IOException iOex) {
				isreceive=false;
				isConnectionAlive = false;
				bt_callback.onConnectionStatusChange(false,mmDevice);
				iOex.printStackTrace();

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}


		}
		try {
			if (iCabbiSocket != null) {
				iCabbiSocket.close();
				iCabbiSocket = null;
			}
			isreceive = false;
			isConnectionAlive = false;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void cancel() {
		isreceive = false;
        // Closing the socket makes a blocked read in getMessage throw, which lets the receive loop
        // exit.
        try{
            if(iCabbiSocket!=null){
                iCabbiSocket.close();
                iCabbiSocket=null;
            }
        }catch(Exception e){

        }

		interrupt();
		
	}
	
	public boolean isConnectionAlive() {
		try {
            // Pauses about 100 ms by waiting on the calling thread's own monitor, then writes an
            // ACK as a probe; a successful write marks the link alive.
            synchronized (Thread.currentThread()) {
                Thread.currentThread().wait(100);

            }
            Log.d(this.getClass().getSimpleName()," isConnectionAlive() "+Backseat.byteArrayToHexString(ICabbiMessageId.ICABBI_ACKNOWLEDGEMENT));
			mmOutStream.write(ICabbiMessageId.ICABBI_ACKNOWLEDGEMENT);
			isreceive = true;
			isConnectionAlive = true;

			return true;
		} catch (Exception e) {

			Log.e(this.getClass().getSimpleName(), "iCabbi OutPutStream is closed ");
			bt_callback.onConnectionStatusChange(false,mmDevice);
		    isreceive = false;
			isConnectionAlive = false;
			return false;
		}
	
	}
	
	public void getDimStats(){
		if(sender!=null){sender.driverStatusRequest();}
		
	}
	public void sendPaymentData(String session_id,String trans_id,double fare,double tip,String currency){
		if(sender!=null){
			sender.sendPaymentData(session_id, trans_id, fare, tip, currency);
		}
	}
	
	public void requestHelp(){
		if(sender!=null){
			sender.helpRequest();
		}
	}
	
	public void sendEmail(String session_id,String email){
		if(sender!=null){
			sender.sendEmail(session_id,email);
		}
	}
	
	public void sendSignature(String session_id,String signature) throws IOException, JSONException{
		if(sender!=null){sender.sendSignature(session_id,signature);}
	}
	
	public void sendGetResponse(String session_id,String signature){
		if(sender!=null){
			sender.sendGetResponse(session_id,signature);
		}
	}
	
	public Boolean write(byte[] packetBytes) {

		try {
			mmOutStream.write(packetBytes);
			// Only SOH frames are logged as text. An empty array is written, then fails on the
			// index check, so the method returns false.
			if (packetBytes[0] == ICabbiMessageId.SOH) {
                Log.d("PIM to iCabbi", new String(packetBytes,"utf-8"));
			}
			return true;
		} catch (IOException e) {
			Log.e(this.getClass().getSimpleName(), " iCabbi OutPutStream is closed ");
		    isConnectionAlive = false;
			return false;
		}
		catch (Exception e){
			Log.e(this.getClass().getSimpleName(), " iCabbi OutPutStream is closed ");
		    isConnectionAlive = false;
			return false;
		}
	}
}
