package com.company.product.util;

import com.company.product.data.BlobPrefix;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean notEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * The value, or the default when it is empty, cut to at most maxLength characters.
     */
    public static String correctValue(String value, String defaultValue, int maxLength) {
        String result = isEmpty(value) ? defaultValue : value;
        return result != null && result.length() > maxLength ? result.substring(0, maxLength) : result;
    }

    /**
     * URL-decodes the value; null when it cannot be decoded.
     */
    public static String decode(String value) {
        try {
            return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public static String joinPath(String[] parts) {
        return String.join("/", parts);
    }

    public static String repeat(int count, String value) {
        return value.repeat(count);
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The folder name of a blob kind: its prefix without the trailing underscore.
     */
    public static String getCorrectedBlobPrefix(BlobPrefix blobPrefix) {
        String prefix = blobPrefix.getPrefix();
        return prefix.endsWith("_") ? prefix.substring(0, prefix.length() - 1) : prefix;
    }
}
