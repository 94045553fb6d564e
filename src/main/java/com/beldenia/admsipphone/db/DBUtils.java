package com.beldenia.admsipphone.db;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBUtils {
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * A duration as hours, minutes and seconds: 3,725,000 ms gives "01:02:05".
     */
    public static String formatMillis(long millis) {
        long seconds = millis / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * A point in time in the given SimpleDateFormat pattern.
     */
    public static String formatMillis(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
