/*
 * Runs a native file-sharing server through a JNI library and offers asynchronous operations to
 * start and stop it and to upload, list, download and delete files on a connected terminal. Every
 * public operation first reads the native server state. It then either schedules an AsyncTask on
 * the thread pool (the do-update start runs its two in turn on a thread of their own) or reports a
 * result to the callback on a new thread. Each transfer task stops
 * the native echo before its native call, and the last one to finish restarts it, so the echo and
 * a transfer never run at the same time. The LLT and do-update start paths first bind PclService and block a
 * worker thread on syncPclState until the binding callback notifies it.
 */
package com.alnolix.pclservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.IBinder;

import com.alnolix.pclservice.PclService.PclLog;
import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.PclUtilities.UsbCompanion;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * class used for File Sharing with Telium device
 * 
 */
public class PCLFileSharing {
	/**
	 * Single instance, created lazily by getSharedInstance; the constructor reads it to refuse a
	 * second construction.
	 */
	private static volatile PCLFileSharing sharedInstance;
	
	private static final String TAG = "PCL_FILE_SHARING";

	/**
	 * Passed to NTPT3StartEcho each time a task finishes; the native side decides how it is
	 * interpreted.
	 */
	private static final int ECHODELAY = 5000;

	 /**
	  * Set in onServiceConnected and cleared in onServiceDisconnected and releasePclService; the LLT and do-update start
	  * paths test it for null to decide whether they must bind and wait first.
	  */
	 private PclService mPclService = null;
	 private PclServiceConnection mServiceConnection;
	 private Context mContext;
	 /**
	  * Non-null only after startAndLaunchDoUpdate has saved the terminal's TMS settings; StopTask
	  * writes them back when this is set. The other start paths reset it to null so a later stop
	  * does not restore stale values.
	  */
	 private TmsSaveParameters mTmsSaveParameters = null;
	 
	 /**
	  * Monitor that start worker threads wait on; onServiceConnected calls notify on it once the
	  * binder is available.
	  */
	 private final Object syncPclState = new Object();
	 /**
	  * True while a bindService call has succeeded and has not yet been undone; it stops
	  * initPclService from binding twice and releasePclService from unbinding twice.
	  */
	 private boolean mBound = false;
	 /**
	  * Context that mUsbReceiver is currently registered with, or null when it is not registered.
	  */
	 private Context mUsbReceiverContext = null;
	 /**
	  * Number of transfer tasks between beginTransfer and endTransfer.
	  */
	 private int mTransfersInProgress = 0;
	
	/**
	 * private constructor
	 */
	private PCLFileSharing() {
		// Throws once the instance exists, so any construction after the first fails instead of
		// creating a second object.
		if (sharedInstance != null) {
			throw new RuntimeException(
					"Use getSharedInstance() method to get the single instance of this class.");
		}
	}

	public static PCLFileSharing getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new PCLFileSharing();
		}
		return sharedInstance;
	}

	/**
	 * Does nothing.
	 * @param context
	 *            : Context
	 */
	@Deprecated
	public void init(Context context) {
	}

	static {
        // Loads the native library when the class is initialised, before any native method below
        // can be called; if loading fails, the class cannot be initialised.
        System.loadLibrary("ntpt3");
    }

    // JNI

	private native int NTPT3StartServer(final int port, boolean Usb);

	private native int NTPT3StopServer();

	/**
	 * Returns a raw code from 0 to 3, which currentState maps to ServerState; isStarted treats
	 * only 2 as started.
	 */
	private native int NTPT3ServerState();

	private native int NTPT3StartEcho(final int delay);

	private native int NTPT3StopEcho();
	
	private native int NTPT3DeleteFileFromTelium(String filepath);
	private native int NTPT3DeletePackageFromTelium(String filepath);

	private native int NTPT3SendFileToTelium(String filepath, String toDirectory);

	private native TeliumFile[] NTPT3GetFileListFromTelium(String path);

	private native int NTPT3GetFileFromTelium(String path, String toDirectory);

	/**
	 * Walks every network interface and address, skips loopback, and returns the first address of
	 * the requested family. An address counts as IPv4 when its text has no ':'. For IPv6 the zone
	 * after '%' is dropped and the rest is upper-cased, so "fe80::1%wlan0" becomes "FE80::1".
	 * Returns "" when nothing matches or when enumeration throws.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						boolean isIPv4 = (sAddr.indexOf(':') < 0);

						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
								return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

    /**
	 * Open the connection with the telium
	 * @param port
     *            : the tcp port of the Server
     * @param isNotNetwork
     * 			  : passed to the native server start
     * @param tmpCallback
     *            : the callback that will be call to notify the UI at the end of the task
	 */
	public void start(Integer port, final Boolean isNotNetwork, final PCLFileSharingOnStart tmpCallback) {
		// A start that is already in progress returns without calling the callback. A running
		// server reports Ok on a new thread, so the callback never runs on the caller's stack.
		ServerState state = currentState();
		if (state == ServerState.connecting) {
			PclLog.d(TAG, "start connection in progress, wait...");
			return;
		} else if (state == ServerState.connected) {
			PclLog.w(TAG, "start already disconnected");
			new Thread(new Runnable() {
	            public void run() {
	            	tmpCallback.onStart(PCLFileSharingResult.PCLFileSharingResultOk);
	            }
	        }).start();
            return;
		}

		// Only the port is overridden; the default host is used here just for the log line.
		final Server server = new Server();
		server.port = port;
		// Clears any saved TMS settings so that a later stop does not write them back.
		mTmsSaveParameters = null;
		PclLog.d(TAG, "Starting server at " + server.host + ":" + server.port);
		new StartTask(server, isNotNetwork, tmpCallback)
		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
    /**
	 * Open the connection with the telium in LLT mode over USB
	 * @param tmpcontext
     *            : Context
     * @param tmpPairingFileName
     * 			  : the pairing file name
     * @param tmpCallback
     *            : the callback that will be call to notify the UI at the end of the task
	 */
	public void startAsLLTMode(final Context tmpcontext, final String tmpPairingFileName, final PCLFileSharingOnStart tmpCallback) {
		// Same state guard as start: a connecting server gets no callback, and a connected one
		// gets Ok on a new thread.
		ServerState state = currentState();
		if (state == ServerState.connecting) {
			PclLog.d(TAG, "start connection in progress, wait...");
			return;
		} else if (state == ServerState.connected) {
			PclLog.w(TAG, "start already disconnected");
			new Thread(new Runnable() {
	            public void run() {
	            	tmpCallback.onStart(PCLFileSharingResult.PCLFileSharingResultOk);
	            }
	        }).start();
            return;
		}

		// The work runs on its own thread because it may block while waiting for the service
		// binding, whose callback the platform delivers on the main thread.
		new Thread(new Runnable() {
            public void run() {
            	// Binds only if no service is held yet; the wait ends when onServiceConnected
            	// calls notify, and an interrupt abandons the start without a callback.
            	if(mPclService == null){
					initPclService(tmpcontext);
					if (!mBound) {
						tmpCallback.onStart(PCLFileSharingResult.PCLFileSharingResultConnectionError);
						return;
					}
					try {
							synchronized (syncPclState) {
								while (mPclService == null) {
									syncPclState.wait();
								}
							}
					} catch (InterruptedException e) {
							PclLog.w(TAG, "start InterruptedException");
							return;
					}
				}

				PclLog.d(TAG, "Starting File Sharing Server as LLT mode");

				// Registers mUsbReceiver for the permission action and for attach and detach
				// broadcasts, so that detaching the device stops the server.
				UsbManager mUsbManager = (UsbManager) tmpcontext.getSystemService(Context.USB_SERVICE);
				PclLog.d(TAG, String.valueOf(mUsbManager));
				if (mUsbManager != null) {
					// register USB receiver
					String ACTION_USB_PERMISSION = tmpcontext.getApplicationContext().getPackageName() + ".USB_PERMISSION";
					PendingIntent.getBroadcast(tmpcontext, 0, new Intent(ACTION_USB_PERMISSION), 0);
					IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
					filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
					filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
					unregisterUsbReceiver();
					tmpcontext.registerReceiver(mUsbReceiver, filter); 
					mUsbReceiverContext = tmpcontext;
				}

		        final PclUtilities mPclUtilities = new PclUtilities(tmpcontext, tmpcontext
		    			.getApplicationInfo().packageName, tmpPairingFileName);
				
		        /*
				 * LLT usb flow
				 */
				if (mPclUtilities.getUsbDevices().size() > 0) {
			            final UsbDevice d = mPclUtilities.getUsbDevices()
			        			.toArray(new UsbDevice[mPclUtilities.getUsbDevices().size()])[0];
			            // The result of activate is only logged; the server is started whether or
			            // not activation succeeded.
			            UsbCompanion mUsbCompanion = mPclUtilities.new UsbCompanion(d, "LLT");
			            PclLog.d(TAG, "Trying to activate " + mUsbCompanion.getName());
			            if (mUsbCompanion.activate()) {
			                PclLog.d(TAG, mUsbCompanion.getName() + " activated");
			            }
			            Server server = new Server();
						// Uses a fixed port of 6000 and passes true for isNotNetwork.
						server.port = 6000;
						mTmsSaveParameters = null;
						new StartTask(server, true, tmpCallback)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						
	             } else {
	            	 tmpCallback.onStart(PCLFileSharingResult.PCLFileSharingResultConnectionError);
	             }
	        }
        }).start();
	}
	
	/**
	 * Open the connection with the telium and launch a do update
	 * @param tmpcontext
     *            : Context
     * @param tmpPairingFileName
     * 			  : the pairing file name
	 * @param tmpPort
     *            : the tcp port of the Server
     * @param tmpCallback
     *            : the callback that will be call to notify the UI at the end of the task
	 */
	public void startAndLaunchDoUpdate(final Context tmpcontext, final String tmpPairingFileName, final int tmpPort, final PCLFileSharingOnStart tmpCallback) {
		ServerState state = currentState();
		if (state == ServerState.connecting) {
			PclLog.d(TAG, "start connection in progress, wait...");
			return;
		} else if (state == ServerState.connected) {
			PclLog.w(TAG, "start already disconnected");
			new Thread(new Runnable() {
	            public void run() {
	            	tmpCallback.onStart(PCLFileSharingResult.PCLFileSharingResultOk);
	            }
	        }).start();
            return;
		}

		// Follows the same binding sequence as startAsLLTMode, on a worker thread so the wait does
		// not block the caller.
		new Thread(new Runnable() {
            public void run() {
            	if(mPclService == null){
					initPclService(tmpcontext);
					if (!mBound) {
						tmpCallback.onStart(PCLFileSharingResult.PCLFileSharingResultConnectionError);
						return;
					}
					try {
							synchronized (syncPclState) {
								while (mPclService == null) {
									syncPclState.wait();
								}
							}
					} catch (InterruptedException e) {
							PclLog.w(TAG, "start InterruptedException");
							return;
					}
				}
				PclUtilities mPclUtilities = new PclUtilities(tmpcontext, tmpcontext
		    			.getApplicationInfo().packageName, tmpPairingFileName);
				
				/*
 				 * not in LLT mode we need to set the local IP as ncsi tmsHost and tmsPort
 				 * modify tms parameter to target the servers, start the servers then send do_update
 				 */
				final String activated = mPclUtilities.getActivatedCompanion();
				Server server = new Server();
				server.host = "1.1.1.1";
				server.port = tmpPort;
				boolean rndis = true;

				if (!activated.isEmpty()) {
					if (activated.split("_").length > 2) {
						server.host = getIPAddress(true);
						rndis = false;
					}
				}
				
				PclLog.d(TAG, "Starting server at " + server.host + ":" + server.port);
				
				// Each single-slot array is an out-parameter filled by tmsReadParam. p_tmsParam
				// has 20 slots but is not saved.
				byte[] resp = new byte[4];
				String[] p_tmsHost=new String[1]; 
				String[] p_tmsPort=new String[1]; 
				String[] p_globalIdentifier=new String[1]; 
				String[] p_tmsParam=new String[20]; 
				String[] p_currentSSLProfile=new String[1]; 
				mPclService.tmsReadParam(p_tmsHost, p_tmsPort, p_globalIdentifier, p_tmsParam, p_currentSSLProfile, resp);
				
				// Saves the current settings before overwriting them, so that StopTask can write
				// them back later.
				mTmsSaveParameters = new TmsSaveParameters();
				mTmsSaveParameters.addr = p_tmsHost[0];
				mTmsSaveParameters.port = p_tmsPort[0];
				mTmsSaveParameters.identifier = p_globalIdentifier[0];
				mTmsSaveParameters.current_ssl_profile = p_currentSSLProfile[0];
				// Points the terminal's TMS host and port at this server; null is passed for the
				// identifier and the SSL profile.
				mPclService.tmsWriteParam(server.host, String.valueOf(server.port), null, null, resp);

				// rndis is passed as the isNotNetwork flag of the native start.
				ExecutorService inOrder = Executors.newSingleThreadExecutor();
				new StartTask(server, rndis, tmpCallback)
				.executeOnExecutor(inOrder);
				
				// Runs on the same single thread after StartTask, so the terminal is told to update
				// only once the server is started.
				new DoUpdateTask()
				.executeOnExecutor(inOrder);
				inOrder.shutdown();
            }
        }).start();
	}

	/**
	 * Close the connection with the telium
	 * 
	 * @param tmpCallback
	 *            : the callback that will be call to notify the UI at the end
	 *            of the stop method execution
	 */
	public void stop(final PCLFileSharingOnStop tmpCallback) {
		// A stop that is already in progress returns without a callback, and an already stopped
		// server reports Ok on a new thread.
		ServerState state = currentState();
		if (state == ServerState.disconnecting) {
			PclLog.d(TAG, "stop disconnection in progress, wait...");
			return;
		} else if (state == ServerState.disconnected) {
			PclLog.w(TAG, "stop already disconnected");
			 new Thread(new Runnable() {
		            public void run() {
		            	tmpCallback.onStop(PCLFileSharingResult.PCLFileSharingResultOk);
		            }
		        }).start();
	                return;
		}
		
		new StopTask(tmpCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void upload(File file, String toDirectory,
			final PCLFileSharingOnUpload tmpCallback) {
		// Works only when the native state is 2; otherwise ConnectionError is reported on a new
		// thread.
		if (isStarted()) {
			new SendTask(file, toDirectory, tmpCallback)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			PclLog.w(TAG, "upload error not connected to server");
			new Thread(new Runnable() {
				public void run() {
					tmpCallback
							.onUpload(PCLFileSharingResult.PCLFileSharingResultConnectionError);
				}
			}).start();
		}
	}

	public void upload(List<File> files, String toDirectory,
			final PCLFileSharingOnUploads tmpCallback) {
		if (isStarted()) {
			new SendMultipleTask(files, toDirectory, tmpCallback)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			PclLog.w(TAG, "upload error not connected to server");
			new Thread(new Runnable() {
				public void run() {
					// When the server is not started, zero sent and zero total are reported
					// together with the error.
					tmpCallback.onUpload(
							0,
							0,
							PCLFileSharingResult.PCLFileSharingResultConnectionError);
				}
			}).start();
		}
	}

	public void list(String path, final PCLFileSharingOnList tmpCallback) {
		if (isStarted()) {
			new ListTask(path, tmpCallback)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			PclLog.w(TAG, "list error not connected to server");
			new Thread(new Runnable() {
				public void run() {
					// The not-started case reports an empty array, because the list callback
					// carries no result code.
					tmpCallback.onList(new TeliumFile[0]);
				}
			}).start();
		}
	}

	public void download(String filepath, String toDirectory,
			final PCLFileSharingOnDownload tmpCallback) {
		if (isStarted()) {
			new DownloadTask(filepath, toDirectory, tmpCallback)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			PclLog.w(TAG, "download error not connected to server");
			new Thread(new Runnable() {
				public void run() {
					tmpCallback
							.onDownload(PCLFileSharingResult.PCLFileSharingResultConnectionError);
				}
			}).start();
		}
	}

	public void delete(String filepath, final PCLFileSharingOnDelete tmpCallback) {
		if (isStarted()) {
			new DeleteFileTask(filepath, tmpCallback)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			PclLog.w(TAG, "delete error not connected to server");
			new Thread(new Runnable() {
				public void run() {
					tmpCallback
							.onDelete(PCLFileSharingResult.PCLFileSharingResultConnectionError);
				}
			}).start();
		}
	}
	
	public void deletePackage(String filepath, final PCLFileSharingOnDelete tmpCallback) {
		if (isStarted()) {
			new DeletePackageTask(filepath, tmpCallback)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			PclLog.w(TAG, "deletePackage error not connected to server");
			new Thread(new Runnable() {
				public void run() {
					tmpCallback
							.onDelete(PCLFileSharingResult.PCLFileSharingResultConnectionError);
				}
			}).start();
		}
	}

	public boolean isStarted() {
		return NTPT3ServerState() == 2;
	}

	/**
	 * Maps the native codes 0 to 3 onto ServerState in order; any other code is treated as
	 * disconnected.
	 */
	public ServerState currentState() {
		int value = NTPT3ServerState();

		if (value == 0) {
			return ServerState.disconnected;
		} else if (value == 1) {
			return ServerState.connecting;
		} else if (value == 2) {
			return ServerState.connected;
		} else if (value == 3) {
			return ServerState.disconnecting;
		} else {
			return ServerState.disconnected;
		}
	}

	// Callback interfaces
	public interface PCLFileSharingOnStart {
		public void onStart(PCLFileSharingResult result);
	}

	public interface PCLFileSharingOnStop {
		public void onStop(PCLFileSharingResult result);
	}

	public interface PCLFileSharingOnUpload {
		public void onUpload(PCLFileSharingResult result);
	}

	public interface PCLFileSharingOnUploads {
		public void onUpload(Integer sent, Integer total,
				PCLFileSharingResult result);
	}

	public interface PCLFileSharingOnList {
		public void onList(TeliumFile[] files);
	}

	public interface PCLFileSharingOnDownload {
		public void onDownload(PCLFileSharingResult result);
	}

	public interface PCLFileSharingOnDelete {
		public void onDelete(PCLFileSharingResult result);
	}

	// classes

	enum ServerState {
		disconnected, connecting, connected, disconnecting
	}

	// PRIVATE
	private class Server {
		String host;
		Integer port;

		public Server() {
			// default server
			host = "1.1.1.1";
			port = 6000;
		}
	}
	
	private class TmsSaveParameters {
		String addr;
		String port;
		String identifier;
		String current_ssl_profile;
	}
	
	/**
	 * The native start runs on a pool thread. onPostExecute then runs on the main thread, where it
	 * starts the echo and maps the native code through PCLFileSharingResult.get.
	 */
	private class StartTask extends AsyncTask<Void, Integer, Integer> {
		private Server server;
		private Boolean isNotNetwork;
		private PCLFileSharingOnStart callback;

		public StartTask(Server server, Boolean isNotNetwork, PCLFileSharingOnStart callback) {
			this.server = server;
			this.isNotNetwork = isNotNetwork;
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return NTPT3StartServer(server.port, isNotNetwork);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The echo is started whatever code the native start returned.
			NTPT3StartEcho(ECHODELAY);

			callback.onStart(PCLFileSharingResult.get(result));
		}
	}

	/**
	 * Stops the echo before the server. Afterwards it restores any saved TMS settings, unbinds the
	 * service, and notifies the callback, which may be null when the stop comes from USB detach.
	 */
	private class StopTask extends AsyncTask<Void, Integer, Integer> {

		private PCLFileSharingOnStop callback;

		public StopTask(PCLFileSharingOnStop callback) {
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			NTPT3StopEcho();

			return NTPT3StopServer();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(mTmsSaveParameters != null) {
				byte[] resp = new byte[4];
				// mTmsSaveParameters is not cleared here; the next start path resets or replaces
				// it.
				mPclService.tmsWriteParam(mTmsSaveParameters.addr, String.valueOf(mTmsSaveParameters.port), mTmsSaveParameters.identifier, mTmsSaveParameters.current_ssl_profile, resp);
			}
			releasePclService();
			unregisterUsbReceiver();

			if (callback != null) {
				callback.onStop(PCLFileSharingResult.get(result));
			}
		}
	}

	/**
	 * Uploads one file by its absolute path into toDirectory, pausing the echo for the transfer
	 * and reporting the mapped native code.
	 */
	private class SendTask extends AsyncTask<Void, Integer, Integer> {

		private File file;
		private String toDirectory;
		private PCLFileSharingOnUpload callback;

		public SendTask(File file, String toDirectory,
				PCLFileSharingOnUpload callback) {
			this.file = file;
			this.toDirectory = toDirectory;
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			beginTransfer();

			return NTPT3SendFileToTelium(file.getAbsolutePath(), toDirectory);
		}

		@Override
		protected void onPostExecute(Integer result) {
			endTransfer();

			if (callback != null) {
				callback.onUpload(PCLFileSharingResult.get(result));
			}
		}
	}

	/**
	 * Sends the files one after another and stops at the first non-zero native code. result keeps
	 * the last native code and sent counts the files that were transferred. For example, with 3
	 * files where the second fails, the final callback gets sent 1, total 3 and the failing code.
	 */
	private class SendMultipleTask extends AsyncTask<Void, Integer, Boolean> {

		private List<File> files;
		private String toDirectory;
		private PCLFileSharingOnUploads callback;
		private Integer result = 0;
		private Integer sent = 0;
		private Integer total = 0;

		public SendMultipleTask(List<File> files, String toDirectory,
				PCLFileSharingOnUploads callback) {
			this.files = files;
			this.toDirectory = toDirectory;
			this.callback = callback;
			// total is fixed when the task is built, so later changes to the list are not
			// reflected in it.
			this.total = files.size();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			beginTransfer();

			for (File file : files) {
				result = NTPT3SendFileToTelium(file.getAbsolutePath(),
						toDirectory);
				if (result != 0) {
					return false;
				}

				// Cancellation is checked only after the current file has been sent, so a transfer
				// in progress is never interrupted.
				if (isCancelled()) {
					return false;
				}

				sent++;
				publishProgress(sent / files.size() * 100);
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (callback != null) {
				callback.onUpload(sent, total, PCLFileSharingResult.get(result));
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			endTransfer();

			if (callback != null) {
				callback.onUpload(sent, total, PCLFileSharingResult.get(result));
			}
		}
	}

	/**
	 * Fetches the remote directory listing. The native call gives no status code, so
	 * doInBackground always returns 0 and the callback receives the array as returned.
	 */
	private class ListTask extends AsyncTask<Void, Integer, Integer> {

		private String path;
		private PCLFileSharingOnList callback;
		private TeliumFile[] files;

		public ListTask(String path, PCLFileSharingOnList callback) {
			this.path = path;
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			beginTransfer();

			files = NTPT3GetFileListFromTelium(path);

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			endTransfer();

			if (callback != null) {
				callback.onList(files);
			}
		}
	}

	/**
	 * Copies a remote file into a local directory, pausing the echo for the transfer.
	 */
	private class DownloadTask extends AsyncTask<Void, Integer, Integer> {

		private String filepath;
		private String toDirectory;
		private PCLFileSharingOnDownload callback;

		public DownloadTask(String filepath, String toDirectory,
				PCLFileSharingOnDownload callback) {
			this.filepath = filepath;
			this.toDirectory = toDirectory;
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			beginTransfer();

			return NTPT3GetFileFromTelium(filepath, toDirectory);
		}

		@Override
		protected void onPostExecute(Integer result) {
			endTransfer();

			if (callback != null) {
				callback.onDownload(PCLFileSharingResult.get(result));
			}
		}
	}

	/**
	 * Deletes one remote file, pausing the echo for the call.
	 */
	private class DeleteFileTask extends AsyncTask<Void, Integer, Integer> {

		private String filepath;
		private PCLFileSharingOnDelete callback;


		public DeleteFileTask(String filepath, PCLFileSharingOnDelete callback) {
			this.filepath = filepath;
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			beginTransfer();

			return NTPT3DeleteFileFromTelium(filepath);
		}

		@Override
		protected void onPostExecute(Integer result) {
			endTransfer();

			if (callback != null) {
				callback.onDelete(PCLFileSharingResult.get(result));
			}
		}
	}
	
	/**
	 * Follows the same pattern as DeleteFileTask but calls the native package deletion.
	 */
	private class DeletePackageTask extends AsyncTask<Void, Integer, Integer> {

		private String filepath;
		private PCLFileSharingOnDelete callback;


		public DeletePackageTask(String filepath, PCLFileSharingOnDelete callback) {
			this.filepath = filepath;
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			beginTransfer();

			return NTPT3DeletePackageFromTelium(filepath);
		}

		@Override
		protected void onPostExecute(Integer result) {
			endTransfer();

			if (callback != null) {
				callback.onDelete(PCLFileSharingResult.get(result));
			}
		}
	}
	
	
	/**
	 * Asks the bound service to run a do-update and only logs the outcome. A false return logs
	 * "N/A"; otherwise resp[0] equal to 0 logs OK and any other value logs KO.
	 */
	private class DoUpdateTask extends AsyncTask<Void, Void, Boolean> {
		private byte[] resp;
		
		public DoUpdateTask() {
			super();
			PclLog.d(TAG, "DoUpdateTask");
			resp = new byte[4];
		}
		
		@Override
		protected Boolean doInBackground(Void... args) {
			// Relies on mPclService having been bound by startAndLaunchDoUpdate before this task
			// was scheduled.
			return mPclService.doUpdate(resp);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			String errorCodeDoUpdate = "N/A";
			if (result) {
				errorCodeDoUpdate = (resp[0] == 0 ? "OK" : "KO");
			}
			PclLog.d(TAG, "doUpdate result: " + errorCodeDoUpdate);
		}
	}
	
	class PclServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// The cast expects the local binder that PclService returns when the service runs in
			// the same process.
			PclService.LocalBinder binder = (PclService.LocalBinder) arg1;
			mPclService = binder.getService();
			PclLog.d(TAG, "onServiceConnected");
			synchronized (syncPclState) {
				// Wakes every start thread that is blocked on syncPclState.
				syncPclState.notifyAll();
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			mPclService = null;
			PclLog.d(TAG, "onServiceDisconnected");
		}
	}
	
	/**
	 * Keeps the context so that releasePclService can unbind with it later; mBound records whether
	 * bindService accepted the request.
	 */
	private void initPclService(Context context) {
        if (!mBound) {
        	this.mContext = context;
        	PclLog.d(TAG, "initPclService");
            mServiceConnection = new PclServiceConnection();
            final Intent service = new Intent(mContext, PclService.class);
            mBound = mContext.bindService(service, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
         }
    }
    
    /**
     * Unbinds only when a bind succeeded and then resets mBound, so a repeated release does
     * nothing.
     */
    private void releasePclService() {
        if (mBound) {
        	PclLog.d(TAG, "releaseService");
            mContext.unbindService(mServiceConnection);
            mBound = false;
            mPclService = null;
        }
    }

    private void unregisterUsbReceiver() {
        if (mUsbReceiverContext != null) {
            mUsbReceiverContext.unregisterReceiver(mUsbReceiver);
            mUsbReceiverContext = null;
        }
    }

    private synchronized void beginTransfer() {
        mTransfersInProgress++;
        NTPT3StopEcho();
    }

    private synchronized void endTransfer() {
        if (--mTransfersInProgress == 0) {
            NTPT3StartEcho(ECHODELAY);
        }
    }
    
    /**
     * Stops the server with no callback when a detach broadcast carries a device that PclUtilities
     * recognises. Permission broadcasts for such devices are only logged.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            PclLog.d(TAG, action);
            if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            	UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && PclUtilities.isIngenicoUsbDevice(device)){
                	stop(null);
                }
               
            } else {
            	// Builds the permission action from the package name, in the same form that
            	// startAsLLTMode registered.
            	String ACTION_USB_PERMISSION = context.getApplicationInfo().packageName + ".USB_PERMISSION";
	            if (ACTION_USB_PERMISSION.equals(action)) {
	                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	                if (PclUtilities.isIngenicoUsbDevice(device)) {
	                	if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                		PclLog.i(TAG, "Permission granted for device\n" + device);
		                }
		                else {
		                	PclLog.w(TAG, "Permission refused for device\n" + device);
		                }
	                }
	            }
            }
        }
    };
}
