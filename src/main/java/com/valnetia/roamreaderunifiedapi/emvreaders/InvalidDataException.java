/*
 * Checked exception that ApduResponse throws for null or under-two-byte input.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

final class InvalidDataException extends Exception {
    public InvalidDataException() {
    }

    InvalidDataException(String message) {
        super(message);
    }
}
