/*
 * Runs one reader command. It checks the reader's communication manager, optionally opens the
 * device first, converts the command hex into bytes and passes them to exchangeData with itself as
 * the CommunicationCallBack. The manager's replies then arrive on onReceive, onError, onTimeout
 * and onProgress, which translate them into CommandCallback calls tagged with this executor's
 * Command. The callback field is the shared state: sendCommand stores it just before exchangeData,
 * and the asynchronous handlers read it, so they rely on sendCommand having run first.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.List;

class CommandExecutor extends ProgressMessageMapper implements CommunicationCallBack {
    private static final String LOG_TAG = "g";

    protected CommandCallback callback;
    private final Command command;
    private final String commandHex;
    private final int timeoutMs;

    CommandExecutor(Command cmd, String commandHex, int commandTimeoutSeconds) {
        this.command = cmd;
        this.commandHex = commandHex;
        // Stored in milliseconds for exchangeData; for example, 30 seconds becomes 30000.
        this.timeoutMs = commandTimeoutSeconds * 1000;
    }

    /**
     * The checks run in order. A null command hex gives InvalidParameters, and a null reader or a
     * missing or disconnected manager gives CardReaderNotConnected, all reported before anything
     * is sent.
     */
    void execute(final boolean openDevice, final LandiReader reader, final CommandCallback callback) {
        if (this.commandHex != null) {
            CommunicationManagerBase manager = reader == null ? null : reader.mCommManager;
            if (manager != null && manager.isConnected()) {
                if (openDevice) {
                    LogUtils.write(LOG_TAG, "openDevice::".concat(String.valueOf(openDevice)));
                    // Opening runs asynchronously. The command is sent only on
                    // OPEN_DEVICE_SUCCESS; any other result reports CardReaderNotConnected and,
                    // when a status handler is present, tells it the reader disconnected.
                    reader.startOpenDeviceTask(new LandiReader.OpenDeviceListener() {
                        @Override
                        public void onOpenDeviceResult(OpenDeviceResult result) {
                            switch (result) {
                                case OPEN_DEVICE_SUCCESS:
                                    CommandExecutor.this.sendCommand(CommandExecutor.this.commandHex, manager, callback, reader.currentDeviceStatusHandler);
                                    break;
                                default:
                                    callback.onError(CommandExecutor.this.getCommand(), ErrorCode.CardReaderNotConnected, "", null);
                                    if (reader.currentDeviceStatusHandler != null)
                                        reader.currentDeviceStatusHandler.onDisconnected();
                            }
                        }
                    });
                } else
                    this.sendCommand(this.commandHex, manager, callback, reader.currentDeviceStatusHandler);
            } else
                callback.onError(this.getCommand(), ErrorCode.CardReaderNotConnected, "", null);
        } else
            callback.onError(this.getCommand(), ErrorCode.InvalidParameters, "", null);
    }

    public Command getCommand() {
        return this.command;
    }

    /**
     * Code 12 is logged and dropped without reaching the callback. Codes 20, 17, 16, 15 and 14,
     * and -10 when the message is exactly "usb device unpluged", become CardReaderNotConnected;
     * any other code keeps ErrorCode.getEnum's result.
     */
    @Override
    public void onError(int msgInt, String msg) {
        LogUtils.write(LOG_TAG, "onError::msgInt::" + msgInt + "::msg::" + msg);
        ErrorCode errorCode = ErrorCode.getEnum(msgInt);
        if (12 == msgInt)
            return;

        errorCode = 20 == msgInt
                || 17 == msgInt
                || 16 == msgInt
                || 15 == msgInt
                || 14 == msgInt
                || -10 == msgInt && msg.equals("usb device unpluged")
                ? ErrorCode.CardReaderNotConnected
                : errorCode;

        callback.onError(this.getCommand(), errorCode, msg, null);
    }

    /**
     * A reply shorter than two bytes makes ApduResponse throw, and the catch reports it as
     * InvalidCommandResponse. A success reply made only of a status word passes a null payload.
     */
    @Override
    public void onReceive(byte[] data) {
        LogUtils.write(LOG_TAG, "onReceive::data::" + ByteUtils.bytesToHex(data));
        try {
            ApduResponse responseObject = new ApduResponse(data);

            ErrorCode statusWord = responseObject.getErrorCode();
            switch (responseObject.getResponseCode()) {
                case Success:
                    this.callback.onSuccess(this.getCommand(), responseObject.getPayload());
                    break;
                case Suspended:
                    this.callback.onSuspended(this.getCommand());
                    break;
                case Error:
                    // These status words still carry a usable response and are reported as success.
                    if (statusWord == ErrorCode.CardNotYetValid || statusWord == ErrorCode.RSAKeyNotFound || statusWord == ErrorCode.CardExpired) {
                        callback.onSuccess(getCommand(), responseObject.getPayload());
                        break;
                    }

                    // The message carries the status word, for example "Error Message: 6A82", and
                    // the payload, which may be null, is passed along.
                    this.callback.onError(this.getCommand(), responseObject.getErrorCode(), "Error Message: " + responseObject.getStatusWord(), responseObject.getPayload());
            }
        } catch (Exception ex) {
            LogUtils.write(LOG_TAG, ex);
            this.callback.onError(this.getCommand(), ErrorCode.InvalidCommandResponse, "received empty response", null);
        }
    }

    @Override
    public void onSendOK() {
        LogUtils.write(LOG_TAG, "Send OK");
    }

    @Override
    public void onTimeout() {
        LogUtils.write(LOG_TAG, "onTimeout");
        callback.onTimeout(this.getCommand(), "Timeout exceeded");
    }

    private void sendCommand(String cmdHex, CommunicationManagerBase manager, CommandCallback callback, DeviceStatusHandler deviceStatusHandler) {
        if (manager == null) {
            callback.onError(this.getCommand(), ErrorCode.CardReaderNotConnected, "", null);
            return;
        }

        // Spaces are removed before conversion, so "00 A4 04 00" becomes four bytes. Odd length, a
        // non-hex character or an empty string ends in InvalidParameters.
        List<Byte> cmd = ByteUtils.hexStringToBytes(cmdHex.replaceAll(" ", ""));
        if (cmd != null && cmd.size() > 0) {
            callback.onCommandSent(this.getCommand(), cmdHex);

            // Must be stored before exchangeData, because the manager calls back into this object
            // and its handlers read this field.
            this.callback = callback;
            LogUtils.write(LOG_TAG, "sendCmd::timeout" + this.timeoutMs);
            int result = manager.exchangeData(cmd, this.timeoutMs, this);
            // A result of 0 means the exchange started and the outcome comes later through the
            // callbacks. A result of -2 notifies the status handler of a disconnect and reports
            // CardReaderNotConnected; -4, -3, -1 and every other value report DeviceBusy progress
            // followed by CardReaderBusy.
            switch (result) {
                case -4:
                case -3:
                case -1:
                    this.callback.onProgress(this.command, ProgressMessage.DeviceBusy, null);
                    callback.onError(this.getCommand(), ErrorCode.CardReaderBusy, "", null);
                    break;
                case -2:
                    if (deviceStatusHandler != null)
                        deviceStatusHandler.onDisconnected();

                    callback.onError(this.getCommand(), ErrorCode.CardReaderNotConnected, "", null);
                    break;
                case 0:
                    break;
                default:
                    this.callback.onProgress(this.command, ProgressMessage.DeviceBusy, null);
                    callback.onError(this.getCommand(), ErrorCode.CardReaderBusy, "", null);
            }
        } else
            callback.onError(this.getCommand(), ErrorCode.InvalidParameters, "", null);
    }

    @Override
    public String toString() {
        return this.command.toString();
    }

    /**
     * Two executors are equal when they are of the same class and hold the same Command by ==,
     * whatever their command hex or timeout.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null) {
            return false;
        } else if (this.getClass() != o.getClass()) {
            return false;
        } else {
            CommandExecutor that = (CommandExecutor) o;
            return this.getCommand() == that.getCommand();
        }
    }

    /**
     * Progress bytes become upper-case hex, which toProgressMessage matches without regard to
     * case; bytes C0 00 give "C000" and CardInserted. Both the mapped message and the hex are
     * passed on.
     */
    @Override
    public void onProgress(byte[] data) {
        String messageHex = ByteUtils.bytesToHex(data);
        LogUtils.write(LOG_TAG, "onProgress: ".concat(String.valueOf(messageHex)));
        this.callback.onProgress(this.command, this.toProgressMessage(messageHex), messageHex);
    }
}
