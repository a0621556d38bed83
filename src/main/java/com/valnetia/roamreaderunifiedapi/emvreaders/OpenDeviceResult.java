/*
 * Outcomes of opening the reader, each tied to an integer code; CommandExecutor treats every value
 * except OPEN_DEVICE_SUCCESS as a failure.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

enum OpenDeviceResult {
    OPEN_DEVICE_AUDIO_RECORDFAILED(2),
    OPEN_DEVICE_AUDIO_TRACK_FAILED(1),
    OPEN_DEVICE_FAILED(-1),
    OPEN_DEVICE_FAILED_2(-2),
    OPEN_DEVICE_FAILED_3(-3),
    OPEN_DEVICE_SHAKE_FAILED(3),
    OPEN_DEVICE_SUCCESS(0),
    UNKNOWN(99);

    private final int code;

    private OpenDeviceResult(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * Scans all values in turn; a code with no match, such as 5, gives UNKNOWN.
     */
    static OpenDeviceResult fromCode(int code) {
        OpenDeviceResult[] values = values();

        for (OpenDeviceResult value : values) {
            if (code == value.getCode()) {
                return value;
            }
        }

        return UNKNOWN;
    }
}
