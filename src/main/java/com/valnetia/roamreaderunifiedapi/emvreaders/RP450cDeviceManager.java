/*
 * Manages a card reader as a singleton on top of the base device manager, adding a USB-HID boot
 * step and a Bluetooth pairing flow that is driven over the audio jack. In USB-HID mode,
 * initialize opens the device with a boot handler, which sends a fixed command on a background
 * thread and then reopens the device. requestPairing stores a listener and starts a PairingTask on
 * the thread pool. The task reads the reader's Bluetooth address and name over audio and opens a
 * Bluetooth link. When a passkey arrives, it shows both passkeys to the app and waits for
 * confirmPairing before telling the reader whether they match. The outer fields pairingListener,
 * passkeyConfirmCondition, passkeysMatch and notifyPairFailedCondition are shared by the task
 * thread, the passkey callback thread and the app, and ConditionVariables hand control between
 * them.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final public class RP450cDeviceManager extends BaseDeviceManager {
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static DeviceManager instance = null;
    private static final String LOG_TAG = "RP450cDeviceManager";
    /**
     * Created at the start of each runPairing run and opened by pairFromAudio when the audio
     * passkey exchange ends. On failure, runPairing waits on it for up to 30 s; it is set to null
     * when the run ends.
     */
    private ConditionVariable notifyPairFailedCondition;
    /**
     * Holds either listener type, and the instanceof checks in the notify methods choose which
     * callback shape to call. While it is non-null, requestPairing ignores new requests; the
     * notify runnables clear it.
     */
    private Object pairingListener;
    /**
     * Created by startPairing and opened by confirmPairing. pairFromAudio blocks on it for up to
     * 30 s; pairFromAudio and notifyPairFailed set it back to null.
     */
    private ConditionVariable passkeyConfirmCondition;
    /**
     * Written by confirmPairing with the app's answer, read by pairFromAudio after its wait, and
     * reset to false at the end of pairFromAudio.
     */
    private boolean passkeysMatch;

    /**
     * Passed only to the USB-HID open in initialize. Connecting triggers the boot command and a
     * reopen; disconnects and errors are forwarded to currentDeviceStatusHandler, not handled
     * here.
     */
    class BootDeviceStatusHandler implements DeviceStatusHandler {
        @Override
        public void onConnected() {
            // Without a comm manager the boot command cannot be sent, so the connection is closed
            // instead.
            if (mCommManager == null) {
                LogUtils.write(LOG_TAG, "mCommManager is null, closing USB_HID connection");
                startCloseDeviceTask(null);
            } else {
                final List<Byte> bootCommand = ByteUtils.hexStringToBytes("F6000A8044DD5AA500FF0000001903");
                // exchangeData can block for up to 10 s, so it runs off the calling thread. The
                // reopen is started only after it returns, so it always comes after the boot
                // command.
                final Thread thread = new Thread() {
                    @Override
                    public void run() {
                        mCommManager.exchangeData(bootCommand, 10000L);
                        LogUtils.write(LOG_TAG, "Sent boot command to force the reader to enter the user mode");
                        // Reopen the device once the boot command was sent
                        startOpenDeviceTask(null, true);
                    }
                };
                thread.start();
            }
        }

        @Override
        public void onDisconnected() {
            // Reported as not connected, with no error text.
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, null);
        }

        @Override
        public void onError(String s) {
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, s);
        }

        private BootDeviceStatusHandler() {
        }
    }

    /**
     * One instance is made per pairing request. runPairing runs on the thread pool. The task
     * registers itself as the Bluetooth passkey callback only while setupBluetoothConnection runs,
     * and onPasskey continues the flow over audio.
     */
    class PairingTask extends AsyncTask implements BluetoothManager.PasskeyCallBack {
        private String btMacAddress;
        private String btName;
        private CommunicationManagerBase commManager = null;
        /**
         * Stays 0 unless onPasskey is called; setupBluetoothConnection reads 0 as meaning no
         * passkey step took place.
         */
        private int passkey = 0;
        private String passkeyText = "";
        private String formattedPasskey = "";
        /**
         * Set by setupBluetoothConnection, runPairing or pairFromAudio; runPairing reads it to
         * choose the success or failure notification.
         */
        private boolean pairSucceeded;
        /**
         * The exchanger used for the passkey exchange and later handed to notifyPairFailed. It is
         * separate from the short-lived exchanger in turnConnectedDeviceBluetoothOn.
         */
        AudioJackExchanger audioExchanger = new AudioJackExchanger();

        private PairingTask() {
        }

        /**
         * Sends a two-byte command over audio and parses the reply as a length-prefixed MAC
         * followed by a length-prefixed name. Example: reply [3,'A','B','C',2,'X','Y'] gives
         * macLen 3 and MAC "ABC"; the name length byte at index 4 is 2, so the name is "XY".
         * Returns true only when both are parsed.
         */
        private boolean turnConnectedDeviceBluetoothOn() {
            AudioJackExchanger exchanger = new AudioJackExchanger();
            int ret = exchanger.open();

            if (ret != 0) {
                LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--audio open failed,ret="
                                            + String.valueOf(ret));
                return false;
            }

            LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--audio open successful!");
            // Drops bytes left from earlier traffic, so the length read below counts only this
            // reply.
            exchanger.clearReceived();
            ret = exchanger.exchangeData(new byte[]{0x23, 0x31}, 10000);

            if (ret != 0) {
                LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--audio exchangeData failed,ret="
                                            + String.valueOf(ret));
                exchanger.close();
                return false;
            }

            LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--audio exchangeData successful!");
            final int rcvLen = exchanger.getReceivedLength();

            if (rcvLen == 0) {
                LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--no data receive");
                exchanger.close();
                return false;
            }

            final byte[] rcvData = exchanger.readReceived(rcvLen);
            LogUtils.write(LOG_TAG, "rcvData=" + ByteUtils.bytesToHex(rcvData) + " = "
                    + ByteUtils.bytesToString(rcvData));
            // Masking with 0xff reads the length byte as unsigned (0–255).
            final int macLen = rcvData[0] & 0xff;
            LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--macLen=" + String.valueOf(macLen));

            // The MAC bytes must fit after the length byte.
            if (macLen + 1 > rcvData.length) {
                LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--macLen+1>rcvData.length");
                exchanger.close();
                return false;
            }

            final byte[] macBuf = new byte[macLen];
            int j = 1;

            for (int i = 0; i < macBuf.length; i++) {
                macBuf[i] = rcvData[j];
                j++;
            }

            // The name length byte sits right after the MAC, at index macLen + 1.
            final int nameLen = rcvData[macLen + 1] & 0xff;
            LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--macLen=" + String.valueOf(macLen));

            // Bytes left after the MAC section (length byte plus MAC) must hold the name length
            // byte and the name. Example: length 7, macLen 3 leaves 3, enough for nameLen 2.
            if (nameLen + 1 > rcvData.length - macLen - 1) {
                LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON--nameLen+1>rcvData.length-macLen-1");
                exchanger.close();
                return false;
            }

            final byte[] nameBuf = new byte[nameLen];
            // The name starts after the MAC length byte, the MAC bytes and the name length byte.
            j = rcvData[0] + 1 + 1;

            for (int k = 0; k < nameBuf.length; k++) {
                nameBuf[k] = rcvData[j];
                j++;
            }

            // Both byte arrays are decoded with the platform default charset.
            btMacAddress = new String(macBuf, 0, macBuf.length);
            btName = new String(nameBuf, 0, nameBuf.length);
            LogUtils.write(LOG_TAG, "turnConnectedDeviceBluetoothON ok");
            LogUtils.write(LOG_TAG, ("btNameStr=" + btName) + ",btMacStr=" + btMacAddress);
            exchanger.close();
            return true;
        }

        // Returns 0 when paired, 1 when already paired, 2 on failure
        private int setupBluetoothConnection() {
            LogUtils.write(LOG_TAG,
                "setupConnectionViaBluetooth::setPasskeyCallback to " + String.valueOf(this));
            BluetoothManager.setPasskeyCallback(this);
                // Starts at 1. It stays 1, with pairSucceeded set here, when openDevice succeeds
                // and no passkey was ever delivered. It becomes 0 when a passkey arrived, and 2
                // when there is no manager or openDevice returns non-zero.
                int result = 1;
                this.commManager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, context);

                int i;

                if (this.commManager != null) {
                    final long startTimeMillis = System.currentTimeMillis();
                    // Opens the link by the MAC address that the reader reported over audio.
                    i = this.commManager.openDevice(this.btMacAddress);

                    if (i == 0) {
                        LogUtils.write(LOG_TAG, "openTime=" + (System.currentTimeMillis() - startTimeMillis));

                        if (this.passkey == 0) {
                            this.pairSucceeded = true;
                        } else {
                            result = 0;
                        }
                    } else {
                        result = 2;
                    }
                } else {
                    result = 2;
                }

            LogUtils.write(LOG_TAG, "setupConnectionViaBluetooth::setPasskeyCallback to NULL");
            // Unregistered whatever the result, so later passkey requests no longer reach this
            // task.
            BluetoothManager.setPasskeyCallback(null);
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // This is a raw AsyncTask, so params are cast to Void[]; startPairingTask passes an
            // empty Void array and the returned null is not used.
            return runPairing((Void[]) params);
        }

        /**
         * Returns 0 if a manager was released and 1 otherwise; runPairing ignores the value.
         */
        private int closeCommManager() {
            int result = 1;
            if (commManager != null) {
                commManager.closeResource();
                result = 0;
            }
            return result;
        }


        @SuppressLint("NewApi")
        protected void startPairingTask() {
            // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing on
            // AsyncTask's serial default executor; the lint suppression covers executeOnExecutor's
            // newer API level.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        private void startBluetoothDiscovery() {
            try {
                // Any exception is swallowed, including the NullPointerException thrown when
                // getDefaultAdapter returns null on a device without Bluetooth.
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            } catch (Exception e) {
            }
        }

        private void cancelBluetoothDiscovery() {
            try {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            } catch (Exception e) {
            }
        }

        protected Void runPairing(Void[] params) {
            int setupResult = 0;
            boolean isBluetoothOn;
            LogUtils.write(LOG_TAG, "PairTask.doInBackground entered");
            // A fresh condition per run keeps a previous run's opened state from releasing this
            // run's wait.
            notifyPairFailedCondition = new ConditionVariable();
            isBluetoothOn = turnConnectedDeviceBluetoothOn();
            LogUtils.write(LOG_TAG, "isBluetoothOn::" + String.valueOf(isBluetoothOn));

            if (isBluetoothOn) {
                startBluetoothDiscovery();
                setupResult = setupBluetoothConnection();
                LogUtils.write(LOG_TAG,
                               "setupConnectionViaBluetooth::" + String.valueOf(setupResult));

                // Codes 0 and 1 both count as success; only 2 counts as failure.
                if (setupResult == 0) {
                    LogUtils.write(LOG_TAG, "setupConnectionViaBluetooth::Pairing Success");
                    pairSucceeded = true;
                } else if (1 == setupResult) {
                    LogUtils.write(LOG_TAG, "setupConnectionViaBluetooth::Already Paired");
                    pairSucceeded = true;
                } else {
                    LogUtils.write(LOG_TAG, "setupConnectionViaBluetooth::Pairing Failed");
                    pairSucceeded = false;
                }

                // Discovery is cancelled and the Bluetooth manager is released and closed whatever
                // the outcome.
                cancelBluetoothDiscovery();
                closeCommManager();
                if (commManager != null) { commManager.closeDevice(); }
            }

            // Reopen so that the reader keeps monitoring the connection state changes
            if (isHeadsetPluggedIn()) {
                LogUtils.write(LOG_TAG,"Call openDevice so that landi reader can continue"
                                         + "monitoring the connection state changes");
                reopenDevice();
            }

            if (pairSucceeded) {
                notifyPairSuccess(btName, btMacAddress);
            } else {
                LogUtils.write(LOG_TAG,"PairTask.doInBackground block on notifyPairFailedCondition");
                // Waits for pairFromAudio to finish the passkey exchange. If onPasskey never
                // fires, the wait ends after 30 s, and notifyPairFailed then sends the failure
                // command through audioExchanger and closes it.
                notifyPairFailedCondition.block(30000L);
                notifyPairFailed(audioExchanger);

                // Close the device so that onDisconnected is invoked when the headset is not plugged in
                if (!isHeadsetPluggedIn() && isReady()) {
                    LogUtils.write(LOG_TAG, "Call to startCloseDeviceTask to make ensure that" +
                            "onDisconnected is invoked when headset is not plugged in" );
                    startCloseDeviceTask(null);
                }
            }

            // Reset at the end of every run; the next run creates its own.
            notifyPairFailedCondition = null;
            LogUtils.write(LOG_TAG, "PairTask.doInBackground exited");
            return null;
        }

        /**
         * Landi pairing workflow
         */
        private void pairFromAudio(AudioJackExchanger exchanger) {
            // Runs on the thread that called onPasskey. The reply to the second command is taken
            // as the reader's passkey text and shown to the app next to the Bluetooth passkey. The
            // confirm command is sent only if the app confirms a match within 30 s.
            int ret;
            int rcvLen;
            byte[] rcvData;
            LogUtils.write(LOG_TAG, "pairFromAudio::started");
            ret = exchanger.open();

            if (ret != 0) {
                LogUtils.write(LOG_TAG,
                               "pairFromAudio::cannot open audio channel, ret: "+ String
                                   .valueOf(ret));
            } else {
                LogUtils.write(LOG_TAG, "pairFromAudio::audio open successful!");
                exchanger.clearReceived();
                ret = exchanger.exchangeData(new byte[]{0x23, 0x32}, 10000);

                if (ret != 0) {
                    LogUtils.write(LOG_TAG,
                                   "pairFromAudio::audio exchangeData failed, ret:" + String.valueOf(ret));
                } else {
                    LogUtils.write(LOG_TAG, "pairFromAudio::audio exchangeData successful!");
                    rcvLen = exchanger.getReceivedLength();

                    if (rcvLen == 0) {
                        LogUtils.write(LOG_TAG, "pairFromAudio::no data received");
                    } else {
                        rcvData = exchanger.readReceived(rcvLen);
                        LogUtils.write(LOG_TAG,
                                       "pairFromAudio::rcvData: " + ByteUtils.bytesToHex(rcvData) + " = " + ByteUtils.bytesToString(rcvData));
                        passkeyText = new String(rcvData, 0, rcvData.length);
                        // Pads the Bluetooth passkey with leading zeros to the length of the
                        // reader's text. Example: passkeyText "012345" (6 characters) and passkey
                        // 12345 give format "%06d", which yields "012345".
                        formattedPasskey = String.format("%0" + passkeyText.length() + "d", passkey);
                        notifyPairConfirmation(passkeyText, formattedPasskey, btName, btMacAddress);

                        // block returns false on timeout, which is treated as a mismatch. If the
                        // condition is already null, for example after notifyPairFailed, the wait
                        // is skipped and the current passkeysMatch is used.
                        if (passkeyConfirmCondition != null && !passkeyConfirmCondition.block(30000)) {
                            passkeysMatch = false;
                            LogUtils.write(LOG_TAG, "pairFromAudio::passkeyConfirmCondition.block timeout");
                        } else if (passkeysMatch) {
                            LogUtils.write(LOG_TAG, "pairFromAudio::passkeys match");
                        } else {
                            LogUtils.write(LOG_TAG, "pairFromAudio::passkeys DON\'T match");
                        }

                        if (passkeyConfirmCondition != null) {
                            // Closing it makes any later block wait again, not return at once.
                            passkeyConfirmCondition.close();
                        }

                        // Clears the passkey reply so the confirm reply is read alone.
                        exchanger.clearReceived();

                        if (passkeysMatch) {
                            ret = exchanger.exchangeData(new byte[]{0x23, 0x33, 0x01}, 5000);

                            if (ret == 0) {
                                LogUtils.write(LOG_TAG, "pairFromAudio::audio exchangeData successful!");
                                rcvLen = exchanger.getReceivedLength();

                                // An empty reply to the confirm command still counts as success.
                                if (rcvLen == 0) {
                                    LogUtils.write(LOG_TAG, "pairFromAudio::no data receive::pairingSuccessful");
                                    pairSucceeded = true;
                                } else {
                                    rcvData = exchanger.readReceived(rcvLen);
                                    LogUtils.write(LOG_TAG, ("pairFromAudio::rcvData=" + ByteUtils.bytesToHex
                                        (rcvData)) + " = " + ByteUtils.bytesToString(rcvData));
                                    LogUtils.write(LOG_TAG, "pairFromAudio::audio help bt pair finish");

                                    if (passkeysMatch) {
                                        LogUtils.write(LOG_TAG, "pairFromAudio::passkeyMatch::pairingSuccessful");
                                        pairSucceeded = true;
                                    }
                                }
                            } else {
                                LogUtils.write(LOG_TAG, "pairFromAudio::audio exchangeData failed, ret: "
                                        + String.valueOf(ret));
                                LogUtils.write(LOG_TAG, "pairFromAudio::cannot exchange data over audio channel");
                            }
                        } else {
                            LogUtils.write(LOG_TAG, "pairFromAudio::passkeys do not match");
                        }
                    }
                }
            }

            // Audio is closed here only on success. On failure, runPairing passes this same
            // exchanger to notifyPairFailed, which sends the failure command and closes it.
            if (pairSucceeded) {
                exchanger.close();
            }

            passkeyConfirmCondition = null;
            passkeysMatch = false;
            LogUtils.write(LOG_TAG, "pairFromAudio:: call notifyPairFailedCondition.open()");
            // Releases runPairing's wait whether or not pairing succeeded.
            notifyPairFailedCondition.open();
            LogUtils.write(LOG_TAG, "pairFromAudio:: ended");
        }

        @Override
        public void onPasskey(int passkey) {
            // A non-zero value here makes setupBluetoothConnection return 0.
            this.passkey = passkey;
            LogUtils.write(LOG_TAG, "onPassKey:: " + passkey + ", now sleep for 3000ms");

            try {
                // Pauses 3 s before starting the audio exchange, then runs the whole exchange,
                // including up to 30 s of waiting for confirmation, on the thread that delivered
                // the passkey.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            pairFromAudio(audioExchanger);
        }
    }

    /**
     * Turns the callback-based audio channel into blocking calls. exchangeData starts an exchange
     * and waits on responseCondition, which the callback opens on data, error or timeout. Received
     * bytes build up in a lock-guarded list, which getReceivedLength and readReceived consume.
     */
    class AudioJackExchanger{
        public AudioJackExchanger(){
            // The cast relies on getInstance returning an AudioJackManager for the AUDIOJACK
            // channel.
            audioJackManager = (AudioJackManager)CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
            responseCondition = new ConditionVariable();
            exchangeStatus = 0;
            dataLock = new ReentrantLock();
            receivedBytes.clear();
        }

        private AudioJackManager audioJackManager = null;
        private ConditionVariable responseCondition = null;
        /**
         * 0 while normal, 1 after onError, 2 after onTimeout. exchangeData returns this value in
         * place of its own result whenever it is non-zero.
         */
        private int exchangeStatus = 0;
        private final List<Byte> receivedBytes = new ArrayList<Byte>();
        private Lock dataLock = null;
        final CommunicationCallBack audioCallback = new CommunicationCallBack(){
            private final String tag = "audioCommunicationCallback";

            @Override
            public void onError(final int errorCode, final String description){
                LogUtils.write(tag, "onError--code=" + errorCode + ", description:" + description);
                // These four codes also close the device, with the description as the reason.
                // Every error marks status 1 and wakes the waiting exchangeData.
                if(17 == errorCode
                        || 16 == errorCode
                        || 15 == errorCode
                        || 14 == errorCode)
                    startCloseDeviceTask(description);
                exchangeStatus = 1;
                responseCondition.open();
            }

            @Override
            public void onProgress(final byte[] data){
                LogUtils.write(tag, "onProgress--data len=" + data.length);
                LogUtils.write(tag, "onProgress--data=" + ByteUtils.bytesToHex(data));
            }

            @Override
            public void onReceive(final byte[] data) {
                LogUtils.write(tag, "audioUtil::onReceive--rcv data len=" + data.length);
                LogUtils.write(tag, "audioUtil::onReceive--rcv data="
                        + ByteUtils.bytesToHex(data));
                // The lock guards the list because onReceive may run on a different thread from
                // the callers of getReceivedLength and readReceived.
                dataLock.lock();
                for(final byte aByte : data){
                    receivedBytes.add(aByte);
                }
                dataLock.unlock();
                // Wakes exchangeData once data has arrived; more bytes from later calls are still
                // appended.
                responseCondition.open();
            }

            @Override
            public void onSendOK(){
                LogUtils.write(tag, "onSendOK");
            }

            @Override
            public void onTimeout() {
                LogUtils.write(tag, "onTimeout");
                exchangeStatus = 2;
                responseCondition.open();
            }
        };
        /**
         * Returns -999 when no audio manager was obtained. It resets the status and buffer, and
         * returns 0 without reopening when the channel is already connected.
         */
        public int open(){
            if(null == audioJackManager)
                return -999;

            exchangeStatus = 0;
            dataLock.lock();
            receivedBytes.clear();
            dataLock.unlock();
            if(audioJackManager.isConnected())
                return 0;
            final int ret = audioJackManager.openDevice("", audioCallback, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
            if(ret == 0)
                LogUtils.write(LOG_TAG , "AudioJackManagerUtil::audio open successful!");
            else
                LogUtils.write(LOG_TAG , "AudioJackManagerUtil::audio open failed,ret="
                        + String.valueOf(ret));
            return ret;
        }

        /**
         * The same timeout in ms goes to the library and to the wait. The result is -1 if no
         * callback fired in time, otherwise the library's return code, replaced by 1 or 2 from the
         * error or timeout callbacks. Example: library returns 0, then onTimeout fires, so the
         * result is 2.
         */
        public int exchangeData(final byte[] input, final int timeout){
            final List<Byte> inBuf = new ArrayList<Byte>();
            exchangeStatus = 0;
            for(final byte aByte : input){
                inBuf.add(aByte);
            }

            final int ret = audioJackManager.exchangeData(inBuf, timeout, audioCallback);
            int result = ret;
            if(!responseCondition.block(timeout)){
                result = -1;
            }
            // Closed after every wait so the next exchange blocks until its own callback.
            responseCondition.close();
            if(exchangeStatus != 0){
                result = exchangeStatus;
            }
            return result;
        }

        public int cancelExchange(){
            return audioJackManager.cancelExchange();
        }

        public void close(){
            if(null != audioJackManager){
                audioJackManager.closeResource();
                LogUtils.write(LOG_TAG , "AudioJackManagerUtil::audio close successful!");
            }
        }

        public int getReceivedLength(){
            int result;

            dataLock.lock();
            result = receivedBytes.size();
            dataLock.unlock();
            return result;
        }

        /**
         * If num is more than is buffered, returns everything buffered as a shorter array and
         * empties the list. Otherwise it removes the first num bytes and keeps the rest. Example:
         * 5 buffered, num 3, so 3 are returned and 2 remain.
         */
        public byte[] readReceived(final int num) {
            int i;
            final byte[] result;

            dataLock.lock();
            if(num > receivedBytes.size()){
                result = new byte[receivedBytes.size()];
                for (i = 0; i < receivedBytes.size(); i++) {
                    result[i] = receivedBytes.get(i);
                }
                receivedBytes.clear();
            }else{
                result = new byte[num];
                for (i = 0; i < num; i++) {
                    result[i] = receivedBytes.remove(0);
                }
            }
            dataLock.unlock();
            return result;
        }

        public void clearReceived() {
            dataLock.lock();
            receivedBytes.clear();
            dataLock.unlock();
        }
    }

    /**
     * Private, so instances are obtained only through getInstance.
     */
    private RP450cDeviceManager() {
    }

    @Override
    public final boolean initialize(final Context context, final DeviceStatusHandler statusHandler) {
        // The base initialize runs first, and its result is returned even when the USB-HID boot
        // open follows.
        final boolean result = super.initialize(context, statusHandler);

        // Only in USB-HID mode is the device opened with the boot handler, which sends the boot
        // command and reopens the device.
        if (commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
            openDeviceInUsbHidMode(new BootDeviceStatusHandler());
        }

        return result;
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP450cDeviceManager();
        }
        return instance;
    }

    @Override
    public final void requestPairing(final AudioJackPairingListener listener) {
        // A request made while another is pending is dropped without a callback; the first
        // listener still gets the result.
        if (pairingListener == null) {
            pairingListener = listener;
            startPairing();
        }
    }

    @Override
    public final void requestPairing(final AudioJackPairingListenerWithDevice listener) {
        if (pairingListener == null) {
            pairingListener = listener;
            startPairing();
        }
    }

    /**
     * Without a context, failure is reported at once, with no audio exchange because the exchanger
     * is null.
     */
    private void startPairing() {
        if (context != null) {
            // A fresh condition per request lets confirmPairing release pairFromAudio's wait.
            passkeyConfirmCondition = new ConditionVariable();
            new PairingTask().startPairingTask();
        } else {
            LogUtils.write(LOG_TAG, "notifyPairFailed::request pairing failed");
            notifyPairFailed((AudioJackExchanger) null);
        }
    }

    @Override
    public final void confirmPairing(final Boolean passkeyMatch) {
        // When no pairing is waiting, the condition is null and passkeysMatch is forced to false.
        if (passkeyConfirmCondition != null) {
            passkeysMatch = passkeyMatch;
            passkeyConfirmCondition.open();
        } else {
            passkeysMatch = false;
        }
    }

    private void notifyPairSuccess(final String btName, final String btMacAddress) {
        LogUtils.write(LOG_TAG, "notifyPairSuccess");
        // Posted to the main looper with a 100 ms delay, so the listener runs on the UI thread.
        // Clearing the listener there allows the next requestPairing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairSucceeded(
                            RP450cDeviceManager.this.createBluetoothDevice(btName, btMacAddress));
                } else if (pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairSucceeded();
                }

                pairingListener = null;
            }
        }, 100);
    }

    private void notifyPairFailed(final AudioJackExchanger exchanger) {
        LogUtils.write(LOG_TAG, "notifyPairFailed");
        // After this, a late confirmPairing only sets passkeysMatch to false, and pairFromAudio
        // skips its wait.
        passkeyConfirmCondition = null;
        if (exchanger != null) {
            // The same command that pairFromAudio sends on a match, but with last byte 0x00
            // instead of 0x01. A pending exchange is cancelled first, then audio is closed.
            final byte[] failData = {0x23, 0x33, (byte) 0x00};
            int ret = exchanger.cancelExchange();
            LogUtils.write(LOG_TAG, "notifyPairFailed::cancelExchange, ret: " + String.valueOf(ret));
            ret = exchanger.exchangeData(failData, 5000);
            LogUtils.write(LOG_TAG, "notifyPairFailed::exchangeData, ret: " + String.valueOf(ret));
            exchanger.close();
            LogUtils.write(LOG_TAG, "notifyPairFailed::close ");
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    LogUtils.write(LOG_TAG, "notifyPairConfirmation with AudioJackPairingListenerWithDevice");
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairFailed();
                    pairingListener = null;
                } else if (pairingListener instanceof AudioJackPairingListener) {
                    LogUtils.write(LOG_TAG, "notifyPairConfirmation with AudioJackPairingListener");
                    ((AudioJackPairingListener) pairingListener).onPairFailed();
                    pairingListener = null;
                } else {
                    // When the listener is already cleared, no callback is made.
                    LogUtils.write(LOG_TAG, "No pairingListener to call for onPairFailed");
                }
            }
        }, 100);
    }

    /**
     * Shows both passkeys on the UI thread after 100 ms. The listener is kept because the flow
     * continues with confirmPairing.
     */
    private void notifyPairConfirmation(final String passkeyText, final String formattedPasskey, final String btName, final String btMacAddress) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                LogUtils.write(LOG_TAG, "notifyPairConfirmation");
                if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairConfirmation(passkeyText, formattedPasskey, createBluetoothDevice(btName, btMacAddress));
                } else if (pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairConfirmation(passkeyText, formattedPasskey);
                }
            }
        }, 100);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.RP450c;
    }
    @Override
    public final DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }
    @Override
    public final KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    protected final boolean supportsRKI() {
        // Remote key injection is reported as supported on every channel except the audio jack.
        return (commChannel != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
    }
    @Override
    protected final boolean supportsUSBInterface() {
        return true;
    }
    @Override
    protected final boolean supportsBluetoothInterface() {
        return true;
    }
    @Override
    protected final boolean supportsAudioJackInterface() {
        return true;
    }
    @Override
    protected final boolean supportsNFC() {
        return true;
    }

    /**
     * Builds a Bluetooth-typed Device from the name and MAC read from the reader over audio.
     */
    private Device createBluetoothDevice(final String btName, final String btMacAddress) {
        return new Device(DeviceType.RP450c, CommunicationType.Bluetooth, btName, btMacAddress);
    }
}
