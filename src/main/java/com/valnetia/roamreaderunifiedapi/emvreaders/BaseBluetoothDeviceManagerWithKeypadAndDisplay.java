/*
 * Adds display, keypad and application-selection control to device managers whose readers have a
 * screen and PIN pad. Each operation builds a hex command string, wraps the caller's
 * DeviceResponseHandler in a ResponseCallback, and hands both to a CommandExecutor along with the
 * shared mTimeout and the result of shouldSetupConnection(). The display and keypad helpers are
 * inner classes, so they read mTimeout and call shouldSetupConnection() and
 * postResponseOnUiThread() on the enclosing manager. They send their commands through the
 * LandiReader they were created with. When arguments are invalid, no command is sent; instead an
 * InvalidParameters error is posted on the UI thread.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.EnumMap;

/**
 * Subclasses get display and keypad support by extending this class, and the manager passes itself
 * as the LandiReader for both inner controls.
 */
abstract class BaseBluetoothDeviceManagerWithKeypadAndDisplay extends BaseDeviceManager {

    @Override
    public DisplayControl getDisplayControl() {
        // Created on first request and kept in mDisplayControl, so later calls return the same
        // control bound to this manager.
        if (mDisplayControl == null) {
            mDisplayControl = new BaseDisplayControl(this);
        }
        return mDisplayControl;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        // Uses the same lazy caching as the display control, kept in mKeyPadControl.
        if (mKeyPadControl == null) {
            mKeyPadControl = new BaseKeypadControl(this);
        }
        return mKeyPadControl;
    }

    /**
     * The command is sent with this manager as the reader, and its outcome reaches responseHandler
     * through the ResponseCallback.
     */
    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption option,
                                            DeviceResponseHandler responseHandler) {
        //aid selection option
        new CommandExecutor(Command.SetApplicationSelectionFlag, buildSelectionFlagCommand(option), mTimeout)
                .execute(shouldSetupConnection(), this, new ResponseCallback(responseHandler));
    }

    /**
     * Builds the fixed prefix, one option byte (01 for PinPad, 00 for External) and the fixed
     * trailer, so PinPad gives FF810501000000. Any other option adds no option byte, and a null
     * option makes the switch throw NullPointerException.
     */
    private String buildSelectionFlagCommand(ApplicationSelectionOption option) {
        StringBuilder sb = new StringBuilder();
        sb.append("FF8105");
        switch (option) {
            case PinPad:
                sb.append("01");
                break;
            case External:
                sb.append("00");
                break;
        }
        sb.append("0000");
        sb.append("00");
        return sb.toString();
    }

    /**
     * Sends every command through the LandiReader given at construction, while the timeout and
     * connection setup come from the enclosing manager.
     */
    protected class BaseDisplayControl implements DisplayControl {

        private LandiReader reader;

        public BaseDisplayControl(LandiReader reader) {
            this.reader = reader;
        }

        @Override
        public void enableBackLight(boolean isEnabled,
                                    DeviceResponseHandler responseHandler) {
            ResponseCallback callback = new ResponseCallback(responseHandler);
            // The two backlight commands differ in a single byte, chosen by isEnabled.
            String command = isEnabled ? "FF04000300" : "FF04000200";
            new CommandExecutor(Command.DisplayControl, command, mTimeout)
                    .execute(shouldSetupConnection(), reader, callback);
        }

        @Override
        public void clearDisplay(DeviceResponseHandler responseHandler) {
            ResponseCallback callback = new ResponseCallback(responseHandler);
            new CommandExecutor(Command.DisplayControl, "FF04000000", mTimeout)
                    .execute(shouldSetupConnection(), reader, callback);
        }

        @Override
        public void returnToHomeScreen(DeviceResponseHandler responseHandler) {
            ResponseCallback callback = new ResponseCallback(responseHandler);
            String command = "FF0400FE0000";
            new CommandExecutor(Command.DisplayControl, command, mTimeout)
                    .execute(shouldSetupConnection(), reader, callback);
        }

        /**
         * The text is treated as a hex string, since its length is halved to count bytes. Both
         * line and col must be non-null, otherwise no command is sent.
         */
        @Override
        public void writeText(Integer line, Integer col, DisplayTextCharset charSet,
                              String text, DeviceResponseHandler responseHandler) {
            ResponseCallback callback = new ResponseCallback(responseHandler);

            if (line != null && col != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("FF0500");
                // Only EMVL1 (00) and EMVL2 (01) add a charset byte; any other charset, including
                // null, leaves it out.
                if (charSet == DisplayTextCharset.EMVL1) {
                    sb.append("00");
                } else if (charSet == DisplayTextCharset.EMVL2) {
                    sb.append("01");
                }
                // The length covers the text bytes plus the two position bytes: six hex characters
                // of text give 3 + 2 = 5, written as 05.
                sb.append(String.format("%02X", (text.length() / 2) + 2)); //data length
                sb.append(String.format("%02X%02X", col, line));
                sb.append(text);//data
                sb.append("00"); //end of field
                new CommandExecutor(Command.DisplayText, sb.toString(), mTimeout).execute(
                        shouldSetupConnection(), reader, callback);
            } else {
                // The error is tagged as Command.DisplayControl and posted on the UI thread, so
                // the caller still gets a response.
                EnumMap<Parameter, Object> extras = new EnumMap<Parameter, Object>(Parameter.class);
                extras.put(Parameter.Command, Command.DisplayControl);
                extras.put(Parameter.ResponseCode, ResponseCode.Error);
                extras.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(responseHandler, extras);
            }
        }
    }

    /**
     * Builds PIN-entry, keyed-card-data and prompt commands and sends them through the LandiReader
     * given at construction.
     */
    protected class BaseKeypadControl extends KeyPadControl {

        private final LandiReader reader;

        BaseKeypadControl(LandiReader reader) {
            this.reader = reader;
        }

        /**
         * The PIN prompt data holds, in order, the language code, masked PAN, last four digits, 18
         * zero bytes, the expiry, a one-byte re-entry flag and the two-byte inter-character
         * timeout. After these comes either the clear PIN block with its byte length, or two zero
         * bytes when there is no block.
         */
        @Override
        public void promptPinTDESBlockWithEncryptedPAN(
                LanguageCode langCode,
                String maskedPan,
                String lastFourDigits,
                String cardExpiry,
                String unencryptedPinBlock,
                Boolean reEnterPinIsEnabled,
                Integer interCharacterTimeout,
                DeviceResponseHandler responseHandler) {

            // the timeout is sent in two bytes, so 65535 is the maximum
            if (interCharacterTimeout > 65535 ||
                    TextUtils.isEmpty(maskedPan) || TextUtils.isEmpty(maskedPan) ||
                    TextUtils.isEmpty(
                        lastFourDigits) || TextUtils.isEmpty(cardExpiry)) {
                // If any check fails, InvalidParameters for KeyPadControl is posted on the UI
                // thread and the method returns before anything is sent.
                EnumMap<Parameter, Object> extras = new EnumMap<Parameter, Object>(Parameter.class);
                extras.put(Parameter.Command, Command.KeyPadControl);
                extras.put(Parameter.ResponseCode, ResponseCode.Error);
                extras.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(responseHandler, extras);
                return;
            }

            StringBuilder builder = new StringBuilder();
            // FF08 - command
            builder.append("FF080008");

            String data = "";
            // add unencrypted pin if not empty
            if (!TextUtils.isEmpty(unencryptedPinBlock)) {
                // With a PIN block, the timeout takes four hex digits and the block length one
                // byte: timeout 30 and a 16-hex-digit block add 001E08 just before the block.
                data = String.format("%s%s%s%s%s%02X%04X%02X",
                        langCode.getISO689CodeInHex(), maskedPan, lastFourDigits, "000000000000000000000000000000000000",
                        cardExpiry,
                        (reEnterPinIsEnabled ? (byte) 0x1 : (byte) 0x0),
                        interCharacterTimeout,
                        (unencryptedPinBlock.length() / 2)
                );
                data += unencryptedPinBlock;
            } else {
                // Without a PIN block, the same fields are followed by 0000 in place of the length
                // byte and block.
                data = String.format("%s%s%s%s%s%02X%04X%04X",
                        langCode.getISO689CodeInHex(), maskedPan, lastFourDigits, "000000000000000000000000000000000000",
                        cardExpiry,
                        (reEnterPinIsEnabled ? (byte) 0x1 : (byte) 0x0),
                        interCharacterTimeout, 0);
            }

            // data length in bytes, then the data and the end of field
            builder.append(String.format("%02X%s00", (data.length() / 2), data));

            // send TDES
            ResponseCallback callback = new ResponseCallback(responseHandler);
            setPinType(PIN_TYPE.TDES_BLOCK_PIN);
            canCallCancelWait = true;
            new CommandExecutor(Command.KeyPadControl, builder.toString(), mTimeout)
                            .execute(shouldSetupConnection(), reader, callback);
        }

        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(
                LanguageCode langCode,
                String maskedPan,
                String lastFourDigits,
                String cardExpiry,
                Boolean reEnterPinIsEnabled,
                Integer interCharacterTimeout,
                DeviceResponseHandler responseHandler) {
            // Carries the same fields as the TDES prompt but has no PIN block section, and it is
            // sent under the prefix FF080009 instead of FF080008.
            String data = String.format("%s%s%s%s%s%02X%04X",
                    langCode.getISO689CodeInHex(), maskedPan, lastFourDigits, "000000000000000000000000000000000000",
                    cardExpiry,
                    (reEnterPinIsEnabled ? (byte) 0x1 : (byte) 0x0),
                    interCharacterTimeout);
            // The length byte is half the hex length, so data of 60 hex characters gives 1E,
            // followed by the data and a trailing 00 end of field.
            String back5 = String.format("%02X%s00", (data.length() / 2), data);
            String completeCMD = "FF080009" + back5;
            ResponseCallback callback = new ResponseCallback(responseHandler);
            setPinType(PIN_TYPE.MASTER_SESSION_PIN);
            new CommandExecutor(Command.KeyPadControl, completeCMD, mTimeout)
                    .execute(shouldSetupConnection(), reader, callback);
            // Here canCallCancelWait is set only after execute has been called, whereas the TDES
            // prompt sets it before.
            canCallCancelWait = true;
        }

        @Override
        public void collectKeyedCardData(DeviceResponseHandler responseHandler) {
            // Sends a fixed keyed-data command and, unlike the overload taking KeyedData, leaves
            // canCallCancelWait unchanged.
            String completeCMD = "FF84010000";
            new CommandExecutor(Command.CollectKeyedCardData, completeCMD, mTimeout)
                    .execute(shouldSetupConnection(), reader, new ResponseCallback(responseHandler));
        }

        @Override
        public void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler responseHandler) {
            canCallCancelWait = true;
            // <FF84> <01>  <00 - Enter all card data allowed - swiped, swiped fallback, manual, manual fallback>
            StringBuilder sb = new StringBuilder();
            sb.append("FF8401");
            // Each KeyedData value maps to one option byte from 00 to 06; for example,
            // ExceptCVVKeyedOnly gives FF84010600. A null or unmatched value adds no option byte,
            // so the command is only FF840100.
            if (keyedData == KeyedData.AllDataSwipeOrKeyed) {
                sb.append("00");
            } else if (keyedData == KeyedData.ExceptCVVSwipeOrKeyed) {
                sb.append("01");
            } else if (keyedData == KeyedData.ExceptCVVChipOrSwipeOrKeyed) {
                sb.append("02");
            } else if (keyedData == KeyedData.OnlyCVV) {
                sb.append("03");
            } else if (keyedData == KeyedData.OnlyCVVFourDigitsAllowed) {
                sb.append("04");
            } else if (keyedData == KeyedData.AllDataKeyedOnly) {
                sb.append("05");
            } else if (keyedData == KeyedData.ExceptCVVKeyedOnly) {
                sb.append("06");
            }
            sb.append("00");
            new CommandExecutor(Command.CollectKeyedCardData, sb.toString(), mTimeout)
                    .execute(shouldSetupConnection(), reader, new ResponseCallback(responseHandler));
        }

        @Override
        public void collectZipCode(DeviceResponseHandler responseHandler) {
            // The zip code and tip prompts differ only in the Command passed to
            // buildPromptCommand, which chooses the prompt text.
            new CommandExecutor(Command.CollectZipCode, buildPromptCommand(Command.CollectZipCode), mTimeout)
                    .execute(shouldSetupConnection(), reader, new ResponseCallback(responseHandler));
        }

        @Override
        public void collectTipAmount(DeviceResponseHandler responseHandler) {
            new CommandExecutor(Command.CollectTipAmount, buildPromptCommand(Command.CollectTipAmount), mTimeout)
                    .execute(shouldSetupConnection(), reader, new ResponseCallback(responseHandler));
        }

        /**
         * This method returns a String representation of the given {@code command} with various attributes
         *
         * @param command {@link Command} to format the output message
         * @return a formatted string to be used to send to the reader
         */
        private String buildPromptCommand(Command command) {
            StringBuilder sb = new StringBuilder();
            // FF88 - command
            // 03 - Configuration type
            // 00 - Prompt 1 - delimiter
            sb.append("FF880300");

            // The prompt name is sent as the hex of its ASCII text. Any command other than the two
            // handled falls back to the literal Unknown.
            String asciiPrompt;
            switch (command) {
                case CollectZipCode:
                    asciiPrompt = HexUtils.convertASCII2HexaDecimal("ENTER_INFO_ZIPCODE");
                    break;
                case CollectTipAmount:
                    asciiPrompt = HexUtils.convertASCII2HexaDecimal("ENTER_TIP_AMOUNT");
                    break;
                default:
                    asciiPrompt = "Unknown";
                    break;
            }

            // The timeout is sent in milliseconds as hex, padded to an even digit count: mTimeout
            // 1 gives 3e8, padded to 03e8. Integer.toHexString gives lowercase digits.
            String timeout = Integer.toHexString(mTimeout * 1000);
            if (timeout.length() % 2 != 0) {
                timeout = "0" + timeout;
            }
            // The length counts timeout bytes plus prompt bytes, so a two-byte timeout and a
            // 16-byte prompt give 18, written as 12.
            sb.append(Integer.toHexString((timeout.length() / 2) + (asciiPrompt.length() / 2)));
            sb.append(timeout);
            sb.append(asciiPrompt);
            sb.append("00"); // End of field
            return sb.toString();
        }
    }
}
