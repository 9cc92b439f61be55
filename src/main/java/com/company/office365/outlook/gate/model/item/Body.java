/*
 * Holds a message body's content type and content for Jackson and Java serialization; setContent
 * returns this for chaining, and toString renders the fields reflectively.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

/**
 * The content of a message, text or HTML.
 */
public class Body implements Serializable {

    private static final long serialVersionUID = 1L;

    private String contentType;
    private String content;

    public String getContent() {
        return content;
    }

    public Body setContent(String content) {
        this.content = content;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
