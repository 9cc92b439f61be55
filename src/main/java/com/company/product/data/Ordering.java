/*
 * The direction written after each ORDER BY column of a select.
 */
package com.company.product.data;

public enum Ordering {
    ASC,
    DESC
}
