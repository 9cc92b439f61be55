package com.company.product.util;

public final class ConverterUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private ConverterUtils() {
    }

    /**
     * A byte count in the largest unit that keeps it at 1 or more, for example "1.5 KB".
     */
    public static String formatSize(long bytes) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format("%.1f %s", size, UNITS[unit]);
    }
}
