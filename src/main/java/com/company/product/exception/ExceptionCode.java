package com.company.product.exception;

/**
 * What kind of failure a {@link CommonException} reports.
 */
public enum ExceptionCode {
    GENERIC,
    UNSUPPORTED,
    FORBIDDEN,
    RESOURCE_NOT_FOUND,
    RESOURCE_GONE,
    RESOURCE_MODIFIED,
    RESOURCE_OVERLOADED,
    ITEM_NOT_FOUND,
    EXCEED_COUNT_CHANNELS,
    NOT_ALLOWED,
    PARSE
}
