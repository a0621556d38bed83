/*
 * Adapts a USB link, opened through UsbManagerAPI in HID mode, to the shared communication-manager
 * interface. Callers get a process-wide instance, open the device, send byte lists, and receive
 * replies and errors asynchronously through a CommunicationCallBack. The instance registers itself
 * as the UsbCallback, so incoming frames and error codes arrive in onReceive and onError and are
 * passed on to whichever callback was stored last. Calls must go open, then exchange or cancel,
 * then close; exchangeData and cancelExchange both refuse to run unless mOpenFlag and
 * mbIsconnected are set. Operations meant for other channels, such as pairing, calibration and
 * download, are no-ops or fixed results here.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;
import com.landicorp.usb.parser.ParserThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UsbManager_HID extends CommunicationManagerBase implements UsbCallback {

    public static final int MAX_SEND_LENGTH = 2048;

    //设定超时时间 3s
    public static final int TIME_OUT = 3000;

    // 错误码-1, 协议数据帧STX不匹配
    public static final int FRAME_STX_ERROR = -1;
    // 错误码-2, 由于协议版本不匹配产生的错误
    public static final int FRAME_VERSION_ERROR = -2;
    // 错误码-3, 协议数据帧长度错误
    public static final int FRAME_LENGTH_ERROR = -3;
    // 错误码-4, 协议数据帧LRC不匹配
    public static final int FRAME_LRC_ERROR = -4;
    // 错误码-5, 协议数据帧ETX不匹配
    public static final int FRAME_ETX_ERROR = -5;
    // 错误码-6, 协议数据帧长度错误
    public static final int FRAME_DATA_LENGTH_ERROR = -6;
    //USB 设备断开连接
    public static final int FRAME_USB_UNPLUG_ERROR = -10;

    // 接收端丢包
    public static final int FRAME_LOST_PACKAGE = -11;

    // 表示数据接收帧正确
    public static final int FRAME_SUCCESS = 0;

    //12:判断指令被取消成功
    public static final int CANCEL_SUCCESS = 12;
    /**
     * Only duplex is accepted by openDevice; the send and cancel paths check this field again and
     * refuse with -2 otherwise.
     */
    protected CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;

    // 状态回显接口实例对象
    protected CommunicationCallBack mCallBack = null;

    /**
     * Obtained from UsbManagerAPI.getInstance either lazily in startDiscovery or on every open
     * attempt; closeDevice only uses it after a successful open has set mOpenFlag.
     */
    protected UsbManagerAPI mUsbManager = null;
    /**
     * Static, so it is shared with subclasses and every instance; each constructor call overwrites
     * it with the context given last.
     */
    protected static Context mContext = null;
    /* 表示设备是否open,初始为false */
    protected boolean mOpenFlag = false;

    /**
     * Set true only by a successful open and cleared by closeDevice, including the close triggered
     * by an unplug error; isConnected reports it directly.
     */
    protected boolean mbIsconnected = false;

    // 版本信息
    private static String libVersion = "1.1.7.0815";
    /**
     * Holds only the HID singleton; the TLV subclass keeps its own separate instance field.
     */
    private static UsbManager_HID instance = null;

    protected UsbManager_HID(Context context) {
        mContext = context;
    }

    @Override
    public void setCallBack(CommunicationCallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    @Override
    public CommunicationCallBack getCallBack() {
        return mCallBack;
    }

    public static String getLibVersion() {
        return libVersion;
    }

    /**
     * 提供实例的方法 传入参数:app的全局上下文
     */
    public static synchronized UsbManager_HID getInstance(Context context) {
        // Logs the version on every call, even when the cached instance is returned.
        Log.d("UsbManager_HID", "UsbManager_HID version="+libVersion);

        // Once created, the same object is returned and any new context argument is ignored;
        // before the first creation, a null context yields null rather than an instance.
        if (instance != null) {
            return instance;
        } else {
            if (context != null) {
                instance = new UsbManager_HID(context);
                return instance;
            } else {
                return null;
            }
        }
    }

    /**
     * 提供实例的方法
     */
    public static synchronized UsbManager_HID getInstance() {

        // Never creates an instance, so it returns null until getInstance(Context) has succeeded.
        if (instance != null) {
            return instance;
        } else {
            return null;
        }
    }

    /**
     * 检索可用的USB设备
     * @brief startDiscovery
     * @param context 未使用，使用构造时传入的上下文
     * */
    public synchronized Map<String, String> startDiscovery(Context context) {
        Log.d("UsbManager_HID", "USB startDiscovery...");
        // The context argument is not used; the manager is built from the context captured at
        // construction.
        if(mUsbManager == null) {
            mUsbManager = UsbManagerAPI.getInstance(mContext);
        }
        return mUsbManager.StartDiscovery( );
    }

    /**
     * open 设备为HID模式, 不需设置CommParameter对象
     *
     * @param deviceName
     * @return
     */
    @Override
    public int openDevice(String deviceName) {

        // Delegates down the overload chain with null parameters and no callback, so a callback
        // stored earlier through setCallBack stays in effect.
        return openDevice(deviceName, (CommParameter) null);
    }

    /**
     * open 设备为HID模式
     *
     * @param commParameter CommParameter对象
     * @param deviceName    String 设备名
     * @return int 返回值
     */
    @Override
    public int openDevice(String deviceName, CommParameter commParameter) {

        // Fixes the mode to duplex; deviceName and commParameter are not read anywhere along this
        // chain.
        return openDevice(deviceName, commParameter, null, CommunicationMode.MODE_DUPLEX);
    }

    /**
     * 不支持
     */
    @Override
    public synchronized int openDeviceWithSetpin(String deviceName, String pin,
                                                 CommunicationCallBack callback) {
        // Returns 0, the same value as FRAME_SUCCESS, without opening anything.
        return 0;
    }

    /**
     * 不支持
     */
    @Override
    public synchronized int openDeviceWithSetpin(String deviceName, String pin,
                                                 CommunicationCallBack callback, CommunicationMode commMode) {
        return 0;
    }

    /**
     * @param commParameter 通讯参数对象，未使用
     * @param callBack      状态回显接口对象
     * @param commMode      通信方式双工（CommunicationMode.MODE_DUPLEX）
     * @param deviceName    设备名
     * @return int 返回值
     */
    @Override
    public int openDevice(String deviceName, CommParameter commParameter,
                          CommunicationCallBack callBack, CommunicationMode commMode) {
        Log.d("UsbManager_HID", "OpenDevice");
        // 设备已经打开，重复打开不返回错误
        if (mOpenFlag) {
            // A repeated open returns success without touching the callback or mode, so a
            // different callback passed here is not installed.
            Log.e("UsbManager_HID", "OpenDevice: already open");
            return FRAME_SUCCESS;
        }

        // Any non-duplex mode is refused with FRAME_ETX_ERROR (-5) before the USB manager is
        // fetched.
        if (commMode != CommunicationMode.MODE_DUPLEX) {
            Log.e("UsbManager_HID", "OpenDevice: fail, the communication mode is not duplex");
            return FRAME_ETX_ERROR;
        }
        // Fetched again on each open attempt, before the mode-specific open below that subclasses
        // override.
        mUsbManager = UsbManagerAPI.getInstance(mContext);
        return openDevice(callBack, commMode);
    }

    /**
     * 中断打开过程，HID通道不需要
     */
    @Override
    public void breakOpenProcess() {
    }

    /**
     * 获取当前通信模式
     * @return int 返回值
     */
    @Override
    public int getCommunicationMode() {
        // Maps the stored mode to 1 for duplex and 0 for anything else.
        int result = 0;
        if (CommunicationMode.MODE_DUPLEX == this.mCommMode) {
            result = 1;
        } else {
            Log.e("UsbManager_HID", "getCommunicationMode: the communication mode is not duplex");
            result = 0;
        }

        return result;
    }

    /**
     * 数据写入设备
     * @brief exchangeData
     * @param dataToSend 待发送的数据
     * @param timeout 不需要
     * @param callBack 状态回显接口对象，不可以为NULL
     * @return int 返回值
     */
    @Override
    public synchronized int exchangeData(List<Byte> dataToSend, long timeout, CommunicationCallBack callBack) {
        // Checks run in a fixed order: disconnected or unopened returns -1, and a wrong mode or
        // null callback returns -2; only then is the given callback stored and the data sent.
        Log.d("UsbManager_HID", "exchangeData data:" + dataToSend + ", timeout:" + timeout);
        /** USB设备拔出 **/
        if (!this.mbIsconnected) {
            Log.e("UsbManager_HID", "usb device is not connected!");
            return -1;
        }
        /** 是否OPEN **/
        if (mOpenFlag == false) {
            Log.e("UsbManager_HID", "exchangeData: fail, is not open");
            return -1;
        }
        /** 通信模式是否正确 **/
        if (CommunicationMode.MODE_DUPLEX != this.mCommMode
                || null == callBack ) {
            Log.e("UsbManager_HID", "exchangeData: fail, the communication mode is not duplex, or the CallBack parameter is null");
            return -2;
        }
        // Stored before sending so that WriteDevice's onSendOK and the later asynchronous
        // onReceive and onError calls reach this callback.
        this.mCallBack = callBack;
        /** dataToSend写为byte[] **/
        int size = dataToSend.size();
        //data-to-send
        byte[] sendData = new byte[size];
        // Unboxes the list into a plain array; for example, a list [0x02, 0x10] becomes
        // byte[]{0x02, 0x10} of length 2.
        int i = 0;
        for (i = 0; i < size; i++) {
            sendData[i] = dataToSend.get(i);
        }

        //数据写入
        return WriteDevice(sendData);
    }

    /**
     * Hook for the send format. The HID version passes the raw bytes straight to writeDevice_hid
     * with the 3000 ms timeout, and subclasses replace it with their own framing.
     */
    protected int WriteDevice(byte[] sendData) {

        int ret = mUsbManager.writeDevice_hid(sendData, TIME_OUT);
        // A negative driver result is returned unchanged to the caller, and no onSendOK is fired.
        if (ret < 0) {
            Log.e("UsbManager_HID", "HID exchangeData: fail, ret=" + ret);
            return ret;
        }
        Log.d("UsbManager_HID", "HID exchangeData: success");
        // When reached from exchangeData, mCallBack is non-null here, because that method rejects
        // a null callback and stores it just before.
        mCallBack.onSendOK();
        return FRAME_SUCCESS;
    }

    /**
     * 使用当前回调交换数据
     * @param dataToSend 待发送的数据
     * @param timeout 不需要
     * @return int
     */
    @Override
    public synchronized int exchangeData(List<Byte> dataToSend, long timeout) {
        // Reuses the stored callback; if none has been set, the call fails with -2.
        return exchangeData(dataToSend, timeout, mCallBack);
    }


    /**
     * 取消当前交互指令
     *
     * @return int
     */
    @Override
    public synchronized int cancelExchange() {
        // Uses the same -1/-2 gate as exchangeData, but no callback is required.
        Log.d("UsbManager_HID", "cancelExchange()");
        if (!this.mbIsconnected) {
            Log.e("UsbManager_HID", "cancelExchange: usb device is not connected!");
            return -1;
        }
        //设备是否打开
        if (mOpenFlag == false) {
            Log.e("UsbManager_HID", "cancelExchange: fail, is not open");
            return -1;
        }

        // 通信模式是否正确
        if (CommunicationMode.MODE_DUPLEX != this.mCommMode) {
            Log.e("UsbManager_HID", "cancelExchange: fail, the communication mode is not duplex");
            return -2;
        }
        // Cancel is sent as command code 0x16 with an empty payload through the framed writeDevice
        // rather than writeDevice_hid.
        byte cmdcode = (byte) (0x16 & 0xff);

        int ret = mUsbManager.writeDevice(cmdcode, 0, null, TIME_OUT);
        if (ret < 0) {
            Log.e("UsbManager_HID", "cancelExchange: send fail, ret=" + ret);
            return ret;
        }
        Log.d("UsbManager_HID", "cancelExchange: success");
        // A successful cancel is reported through onError with code CANCEL_SUCCESS (12), not
        // through a separate success callback.
        if (mCallBack != null) {
            mCallBack.onError(CANCEL_SUCCESS, "Cancel success.");
        }
        // Returns the driver's non-negative result as is, which need not equal FRAME_SUCCESS.
        return ret;
    }

    /**
     * 关闭设备
     */
    @Override
    public synchronized void closeDevice() {

        // Does nothing unless the device is open, so repeated closes return without calling the
        // USB manager.
        if (mOpenFlag == true) {
            mUsbManager.closeDevice();
            mOpenFlag = false;
            Log.d("UsbManager_HID", "closeDevice: success");
            // Clearing both flags makes later exchanges and cancels fail with -1 until the next
            // open.
            this.mbIsconnected = false;
        }
    }

    @Override
    public synchronized void closeResource() {
    }

    /**
     * HID通道不需设置，蓝牙通道用
     *
     * @param deviceName 指定设备
     * @param calibrateParamCallback 回调接口
     * @return boolean
     */
    @Override
    public synchronized boolean calibrateCommParameter(String deviceName,
                                                       CalibrateParamCallback calibrateParamCallback) {
        // Always reports success without doing any calibration.
        return true;
    }

    /**
     * HID通道不需设置，蓝牙通道用
     */
    @Override
    public synchronized void stopCalibrate() {
    }

    @Override
    public synchronized boolean isConnected() {
        return mbIsconnected;
    }

    /**
     * HID通道不需设置，设备下载
     *
     * @param deviceName
     * @param downloadCallback
     */
    @Override
    public void downLoad(String deviceName,
                         DownloadCallback downloadCallback) {
    }

    /**
     * HID通道不需设置，取消下载
     */
    @Override
    public void cancelDownload() {
    }

    /**
     * HID通道不支持获取已配对设备
     *
     * @return null
     */
    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        // Callers get null here, not an empty list.
        return null;
    }

    /**
     * 消息回调函数
     */
    @Override
    public void onError(int nErrorNO) {
        // Called by the USB layer. It passes on the protocol codes -1 to -5, -10 and -11 with a
        // text message; any other code, including -6, is only logged.
        Log.d("UsbManager_HID", "onError! " + nErrorNO);

        // Without a callback the error is dropped after logging, and for -10 the device is then
        // not closed either.
        if (mCallBack == null) {
            Log.e("UsbManager_HID", "onError: fail, CallBack is null");
            return;
        }

        if (nErrorNO == -1) {// 错误码-1, 协议数据帧STX不匹配
            mCallBack.onError(nErrorNO, "protocol stx error");
            Log.d("UsbManager_HID", "onError: code[" + nErrorNO + "] protocol stx error");
        } else if (nErrorNO == -2) {// 错误码-2, 由于协议版本不匹配产生的错误
            mCallBack.onError(nErrorNO, "protocol version error");
            Log.d("UsbManager_HID", "onError: code[" + nErrorNO + "] protocol version error");
        } else if (nErrorNO == -3) {// 错误码-3, 协议数据帧长度错误
            mCallBack.onError(nErrorNO, "protocol length error");
            Log.d("UsbManager_HID", "onError: code[" + nErrorNO + "] protocol length error");
        } else if (nErrorNO == -4) {// 错误码-4, 协议数据帧LRC不匹配
            mCallBack.onError(nErrorNO, "protocol lrc error");
            Log.d("UsbManager_HID", "onError: code[" + nErrorNO + "] protocol lrc error");
        } else if (nErrorNO == -5) {// 错误码-5, 协议数据帧ETX不匹配
            mCallBack.onError(nErrorNO, "protocol etx error");
            Log.d("UsbManager_HID", "onError: code[" + nErrorNO + "] protocol etx error");
        } else if (nErrorNO == FRAME_USB_UNPLUG_ERROR) {// -10 usb device unplug.
            // Closing first means isConnected already reports false when the callback learns of
            // the unplug.
            this.closeDevice(); //Device unplug后关闭Usb Device
            mCallBack.onError(nErrorNO, "usb device unpluged");
            Log.d("UsbManager_HID", "onError: code[" + nErrorNO + "] usb device unpluged");
        } else if (nErrorNO == FRAME_LOST_PACKAGE) {
            // 接收端丢包
            mCallBack.onError(nErrorNO, "package lost");
            Log.d("UsbManager_HID", "onError: code[" + nErrorNO + "] package lost");
        }
    }

    /**
     * 收到数据回调函数
     */
    @Override
    public void onReceive(byte Cmd, int nLen, byte[] nParam) {
        // Hands the payload array to the callback as received; in this HID version the command
        // byte and length are only logged.
        Log.i("UsbManager_HID", "HID onReceive: suceess! type:[" + Cmd + "]len:[" + nLen + "]data:[" + nParam + "]");

        if (mCallBack == null) {
            Log.e("UsbManager_HID", "HID onReceive: fail, CallBack is null");
            return;
        }

        mCallBack.onReceive(nParam);
        Log.i("UsbManager_HID", "HID onReceive recvData=" + nParam);
    }

    /**
     * 打开USB设备
     */
    protected int openDevice(CommunicationCallBack callBack, CommunicationMode commMode) {
        /**open device**/
        int ret = mUsbManager.openDevice(this, ParserThread.UsbMode.MODE_HID);

        // Only FRAME_SUCCESS (0) counts as success; any other driver result is returned as is and
        // leaves the flags unchanged.
        if (ret == FRAME_SUCCESS) {
            mOpenFlag = true;
            // A null callback keeps whatever was stored before, for example by setCallBack.
            if (callBack != null) {
                this.mCallBack = callBack;
            }
            this.mCommMode = commMode;
            Log.d("UsbManager_HID", "HID OpenDevice: success");
            this.mbIsconnected = true;
        } else {
            Log.e("UsbManager_HID", "HID OpenDevice: fail, ret=" + ret);
            return ret;
        }
        return FRAME_SUCCESS;
    }

    /**
     * @return
     * @brief getDeviceCommunicationChannel 设备通信通道
     */
    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {

        // Identifies this channel as USB_HID; the TLV subclass reports its own value.
        return DeviceCommunicationChannel.USB_HID;
    }

    /**
     * 新下载，HID通道不需要
     */
    @Override
    public void newDownload(String deviceName,
                            DownloadCallback downloadCallback) {
    }
}
