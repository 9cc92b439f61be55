/*
 * Read-only model of a Graph error's code and message, filled by deserialization; toString renders
 * both fields through ReflectionUtils for logging.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * The error that Graph answers with: its code and message.
 */
public class Error implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
