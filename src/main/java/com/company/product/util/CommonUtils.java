/*
 * Null fallbacks; a non-null value comes back as it is, even an empty string.
 */
package com.company.product.util;

public final class CommonUtils {

    private CommonUtils() {
    }

    public static <X> X valueOrDefault(X value, X defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static String valueOrEmpty(String value) {
        return value != null ? value : "";
    }
}
