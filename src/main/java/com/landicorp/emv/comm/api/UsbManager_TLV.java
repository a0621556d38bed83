/*
 * Reuses the HID manager's open, send, cancel and close logic, but opens the USB layer in TLV mode
 * and wraps each outgoing payload as command 17. Incoming frames are split by command byte into
 * responses and progress reports. Its static getInstance methods hide the parent's and return a
 * separate TLV singleton, which shares the parent's static context.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.parser.ParserThread;

public class UsbManager_TLV extends UsbManager_HID implements UsbCallback {
	private static String libVersion = "1.1.6.1008";
	private static UsbManager_TLV instance = null;
	
	/**
	 * Returns null until getInstance_2 has created the TLV instance.
	 */
	public static UsbManager_HID getInstance() {		
		return getInstance_3();
	}
	/**
	 * Follows the same caching rule as the parent: an existing instance is returned and the
	 * context is ignored.
	 */
	public static UsbManager_HID getInstance( Context context ) {
		return getInstance_2( context );
	}
	public static String getLibVersion() {
		return libVersion;
	}
	
	protected UsbManager_TLV(Context context) {
		super(context);
	}

	/**
     * 提供实例的方法
     * 传入参数:app的全局上下文
     */
	public static synchronized UsbManager_TLV getInstance_2( Context context ) {  
		Log.d("UsbManager_TLV", "UsbManager_TLV version="+libVersion);
		
		if(instance != null)
			return  instance;
		else {
			if (context != null) {
			
				instance = new UsbManager_TLV( context );
				return instance;
			}   else {
				return null;
			}
		}			 
	}
	
	/**
     * 提供实例的方法
     */
	public static synchronized UsbManager_TLV getInstance_3() {  
		
		if(instance != null)
			return  instance;
		else {
				return null;
		}			 
	}
	

	@Override
	protected int openDevice(CommunicationCallBack callBack, CommunicationMode commMode) {
		/**open device**/
	    int ret = mUsbManager.openDevice( this, ParserThread.UsbMode.MODE_TLV );
	    
		if (ret == FRAME_SUCCESS ) {
			mOpenFlag = true;
			if (callBack != null) {
				this.mCallBack = callBack;
			}
			this.mCommMode = commMode;
			Log.d("UsbManager_TLV", "TLV OpenDevice: success");
			this.mbIsconnected = true;
		} else {
			Log.e("UsbManager_TLV", "TLV OpenDevice: fail, ret=" + ret);
			return ret;
		}
		return FRAME_SUCCESS;
	}
	
	@Override
	protected int WriteDevice( byte[] sendData ) {

		// 17: TLV数据发送指令
		int ret = mUsbManager.writeDevice((byte) 17, sendData.length, sendData, TIME_OUT);
        if (ret < 0) {
           Log.e("UsbManager_TLV", "TLV exchangeData: fail, ret=" + ret);
           return ret;
        }
        Log.d("UsbManager_TLV", "TLV exchangeData: success");
        mCallBack.onSendOK();
        return FRAME_SUCCESS;	    
	}
    
    /**
     * 收到数据回调函数
     */
	@Override
	public void onReceive(byte Cmd, int nLen, byte[] nParam) {
		Log.d("UsbManager_TLV", "TLV onReceive: suceess! type:[" + Cmd + "]len:[" + nLen + "]data:[" + nParam + "]");
		
		if (mCallBack == null) {
			Log.e("UsbManager_TLV", "TLV onReceive: fail, CallBack is null");
			return;
		}
		
		// Command 17 carries response data and command 18 carries progress data; any other command
		// byte is dropped after the log line above.
		if ( Cmd == 17 ) {
			// 接收响应数据
			int i = 0;
			
			// Copies only the first nLen bytes, so nParam must hold at least nLen bytes; for
			// example, nLen 3 with a 64-byte buffer delivers a 3-byte array.
			byte[] recvData = new byte[nLen];
			for ( i = 0; i < nLen; i++ ) {
				recvData[i] = nParam[i];
			}
			
			mCallBack.onReceive(recvData);
			Log.d("UsbManager_TLV", "TLV onReceive recvData=" + recvData);
		} else if ( Cmd == 18 ) {
			// 进度数据
			int i = 0;
			
			byte[] recvData = new byte[nLen];
			for ( i = 0; i < nLen; i++ ) {
				recvData[i] = nParam[i];
			}
			
			// Progress goes to onProgress rather than onReceive, so progress data never reaches
			// the response handler.
			mCallBack.onProgress( recvData );
			Log.d("UsbManager_TLV", "TLV onProgress recvData=" + recvData);	
		}
	}
	
	/**
	 * @brief getDeviceCommunicationChannel
	 * 	设备通信通道
	 * @return
	 */
	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {

		return DeviceCommunicationChannel.USB_TLV;
	}

}
