/*
 * Team visibility values; @JsonValue makes Jackson write each constant as its id, for example
 * HIDDEN_MEMBERSHIP as "hiddenMembership".
 */
package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum TeamVisibilityType {
    PRIVATE("private"),
    PUBLIC("public"),
    HIDDEN_MEMBERSHIP("hiddenMembership");

    private String id;

    TeamVisibilityType(String id) {
        this.id = id;
    }

    @JsonValue
    public String getId() {
        return id;
    }
}
