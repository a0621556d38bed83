package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

/**
 * Writes the reader API's messages to the Android log.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void write(String tag, String message) {
        Log.d(tag, message == null ? "" : message);
    }

    public static void write(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }
}
