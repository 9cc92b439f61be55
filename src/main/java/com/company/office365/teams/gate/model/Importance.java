/*
 * Message importance levels, each serialized by Jackson as the lower-case id from getId, so URGENT
 * is written as "urgent".
 */
package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum Importance {
    NORMAL("normal"),
    HIGH("high"),
    URGENT("urgent");

    private String id;

    Importance(String id) {
        this.id = id;
    }

    @JsonValue
    public String getId() {
        return id;
    }
}
