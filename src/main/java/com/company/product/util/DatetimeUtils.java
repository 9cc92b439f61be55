package com.company.product.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Times are kept and printed in UTC.
 */
public final class DatetimeUtils {

    private DatetimeUtils() {
    }

    /**
     * A copy of the instant for a row column; null stays null.
     */
    public static Timestamp getDateTimeZone(Timestamp timestamp) {
        return timestamp == null ? null : new Timestamp(timestamp.getTime());
    }

    public static String format(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static Timestamp now() {
        return new Timestamp(nowMillis());
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }
}
