/*
 * Splits a raw reader reply into a payload and a two-byte status word, both held as upper-case
 * hex, and classifies that status word for CommandExecutor.onReceive.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

final class ApduResponse {
    private static final String logTag = "j";
    private byte[] payload;
    private String payloadHex;
    private String statusWord;

    /**
     * Null input or fewer than two bytes throws InvalidDataException, and exactly two bytes leave
     * payload and payloadHex null. For example, bytes 01 90 00 give payload {0x01}, payloadHex
     * "01" and status word "9000".
     */
    public ApduResponse(byte[] data) throws InvalidDataException {
        if (data != null && data.length >= 2) {
            // The last two bytes are the status word, everything before them is the payload.
            byte[] statusWord = new byte[2];

            if (data.length > 2) {
                this.payload = new byte[data.length - 2];
                System.arraycopy(data, 0, this.payload, 0, data.length - 2);
                this.payloadHex = ByteUtils.bytesToHex(this.payload);
            }

            statusWord[0] = data[data.length - 2];
            statusWord[1] = data[data.length - 1];
            this.statusWord = ByteUtils.bytesToHex(statusWord);
        } else {
            LogUtils.write(logTag, "");
            throw new InvalidDataException("Invalid data");
        }
    }

    public final String getStatusWord() {
        return this.statusWord;
    }

    public final byte[] getPayload() {
        return this.payload;
    }

    public final String getPayloadHex() {
        return this.payloadHex;
    }

    /**
     * Only "9000" gives Success and only "63F2" gives Suspended; every other status word is Error.
     * The literals are upper-case, which matches what bytesToHex produces.
     */
    public final ResponseCode getResponseCode() {
        return "9000".equals(this.getStatusWord()) ? ResponseCode.Success : ("63F2".equals(this.getStatusWord()) ? ResponseCode.Suspended : ResponseCode.Error);
    }

    public final ErrorCode getErrorCode() {
        return ErrorCode.getEnum(this.getStatusWord());
    }
}
