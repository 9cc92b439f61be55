package com.company.product.util;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * The class name and every field of the object.
     */
    public static String asString(Object object) {
        return ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
