/*
 * Opens class-path resources and fails when one is missing.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.InputStream;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * Opens a resource of the class path.
     */
    public static InputStream read(String path) {
        // The path is resolved from the class-path root with no leading slash; the caller must
        // close the returned stream.
        InputStream is = ResourceUtils.class.getClassLoader().getResourceAsStream(path);
        if (is == null) {
            throw CommonException.build("Resource \"%s\" not found", path);
        }
        return is;
    }
}
