package com.company.core.util;

public final class RestUtil {

    private RestUtil() {
    }

    /**
     * The number that a Retry-After value names.
     */
    public static long getRetryAfter(String retryAfter) {
        return Long.parseLong(retryAfter.trim());
    }
}
