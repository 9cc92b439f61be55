package com.company.product.dao.data;

/**
 * A filter value meaning "column is not equal to the value".
 */
public class Condition {

    private final Object value;

    private Condition(Object value) {
        this.value = value;
    }

    public static Condition create(Object value) {
        return new Condition(value);
    }

    public Object getValue() {
        return value;
    }
}
