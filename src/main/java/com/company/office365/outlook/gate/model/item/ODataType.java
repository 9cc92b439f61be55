/*
 * Model of a Graph value that carries its id and its type name, which Jackson reads from and
 * writes to the "@odata.type" key rather than "type". setType returns this, so a value can be
 * built with its type for a request body.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A Graph value that names its type in "@odata.type".
 */
public class ODataType implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("@odata.type")
    private String type;
    private String id;

    public String getType() {
        return type;
    }

    public ODataType setType(String type) {
        this.type = type;
        return this;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
