package com.company.core.data;

/**
 * How a request body is sent: an object as JSON, or a file's bytes.
 */
public enum BodyFormat {
    OBJECT,
    FILE
}
