package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Why a reader command failed.
 */
public enum ErrorCode {
    CardExpired,
    CardNotYetValid,
    RSAKeyNotFound,
    CardReaderBusy,
    CardReaderNotConnected,
    InvalidCommandResponse,
    InvalidParameters,
    NOT_SUPPORTED_BY_READER,
    ReaderNotInitialized,
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE,
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS,
    DOWNLOAD_ERROR_HANDSHAKE_FAILED,
    DOWNLOAD_ERROR_FILEPATH_WRONG,
    DOWNLOAD_ERROR_FILE_OPERATE_FAILED,
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN,
    DOWNLOAD_ERROR_IS_DOWNLOADING_STATE,
    DOWNLOAD_ERROR_NO_RESPOND_ACK,
    DOWNLOAD_ERROR_WRONG_FRAM,
    DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE,
    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED,
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT,
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR,
    DOWNLOAD_ERROR_SUSPEND_OK,
    DOWNLOAD_ERROR_SUSPEND_FAILED,
    DOWNLOAD_ERROR_UNKNOWN_ERROR;

    /**
     * Maps the status word (4 hex digits) that ends a reader's answer to an error, by the ISO 7816-4
     * meaning of the word: wrong length or parameters, an instruction or class the reader lacks;
     * any other word is an answer the reader should not give.
     *
     * @param statusWord the status word, e.g. "6A86"
     * @return the error it stands for
     */
    public static ErrorCode getEnum(String statusWord) {
        String word = statusWord == null ? "" : statusWord.toUpperCase();
        switch (word) {
            case "6700":
            case "6A86":
            case "6B00":
                return InvalidParameters;
            case "6D00":
            case "6E00":
                return NOT_SUPPORTED_BY_READER;
            default:
                return InvalidCommandResponse;
        }
    }
}
