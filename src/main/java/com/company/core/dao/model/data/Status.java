package com.company.core.dao.model.data;

/**
 * The state of a row in its point: new or unchanged, changed since the parent point, or gone
 * since the parent point. The repository keeps it by its first letter.
 */
public enum Status {
    ACTIVE,
    MODIFY,
    DELETE
}
