/*
 * Formats an epoch-millisecond time in the device's default time zone and locale, using a new
 * SimpleDateFormat on each call so that no formatter instance is shared between threads.
 */
package com.sytenix.janussdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormat {

    /**
     * @return 如 "2024-01-31 13:05:09.123"
     */
    public static String formatWithMillis(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(time));
    }
}
