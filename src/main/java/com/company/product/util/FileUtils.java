/*
 * Wraps stream reading and temp-file creation so an IOException surfaces as an unchecked
 * CommonException.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readAll(InputStream inputStream) {
        // The stream is closed even when reading fails, so the caller must not use it afterwards.
        try (InputStream is = inputStream) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    public static File createTempFile(String prefix, String suffix) {
        try {
            // A prefix shorter than three characters makes this throw IllegalArgumentException,
            // which is not wrapped.
            return File.createTempFile(prefix, suffix);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }
}
