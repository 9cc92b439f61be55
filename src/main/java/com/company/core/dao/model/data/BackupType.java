/*
 * The two backup kinds that a point stores as text in its Type column.
 */
package com.company.core.dao.model.data;

public enum BackupType {
    FULL,
    INCREMENTAL
}
