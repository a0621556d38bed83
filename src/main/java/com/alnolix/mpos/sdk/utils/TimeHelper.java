package com.alnolix.mpos.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time stamps for requests.
 */
public final class TimeHelper {

    private TimeHelper() {
    }

    /**
     * @return the current time in UTC, as yyyy-MM-dd'T'HH:mm:ss'Z'
     */
    public static String getUTCTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
