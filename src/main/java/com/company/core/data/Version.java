package com.company.core.data;

import java.util.Arrays;

/**
 * A build version such as 11.0.1.895557, compared part by part; a missing part counts as 0.
 */
public class Version implements Comparable<Version> {

    /**
     * The version of this program, which its points record.
     */
    public static final String CURRENT = "11.1.0.900000";

    private final long[] parts;

    private Version(long[] parts) {
        this.parts = parts;
    }

    /**
     * Null or empty is version 0.
     */
    public static Version parse(String version) {
        if (version == null || version.isBlank()) {
            return new Version(new long[0]);
        }
        return new Version(Arrays.stream(version.trim().split("\\.")).mapToLong(Long::parseLong).toArray());
    }

    public boolean greaterThen(String version) {
        return compareTo(parse(version)) > 0;
    }

    public boolean lessThen(String version) {
        return compareTo(parse(version)) < 0;
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int result = Long.compare(i < parts.length ? parts[i] : 0, i < other.parts.length ? other.parts[i] : 0);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
