/*
 * Base for Graph entities identified by an id; setId returns this for chaining, and toString
 * renders the fields through ReflectionUtils.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * A Graph entity: anything with an id.
 */
public class BaseResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    public String getId() {
        return id;
    }

    public BaseResponse setId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
