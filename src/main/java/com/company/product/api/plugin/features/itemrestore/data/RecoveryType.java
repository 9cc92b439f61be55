package com.company.product.api.plugin.features.itemrestore.data;

/**
 * Where recovered items go: back to their source, to a target the request names, or out of the
 * tenant.
 */
public enum RecoveryType {
    ORIGINAL,
    CUSTOM,
    EXPORT
}
