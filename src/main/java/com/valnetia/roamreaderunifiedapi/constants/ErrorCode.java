package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Why a reader command failed.
 */
public enum ErrorCode {
    InvalidCommandResponse,
    InvalidParameters,
    NOT_SUPPORTED_BY_READER;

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
