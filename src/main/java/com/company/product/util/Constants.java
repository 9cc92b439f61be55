/*
 * Millisecond counts for time units, each built on the previous: a day is 86,400,000.
 */
package com.company.product.util;

public final class Constants {

    public static final long MILLIS_IN_SECOND = 1000L;
    public static final long MILLIS_IN_MINUTE = 60 * MILLIS_IN_SECOND;
    public static final long MILLIS_IN_DAY = 24 * 60 * MILLIS_IN_MINUTE;

    private Constants() {
    }
}
