package com.company.product.row;

/**
 * The common role of a column; the repository indexes every column that has one.
 */
public enum IndexDefinition {
    INTERNAL_ID,
    EXTERNAL_ID,
    POINT_ID,
    CHECKSUM,
    STATUS
}
