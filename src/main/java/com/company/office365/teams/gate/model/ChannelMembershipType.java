/*
 * Channel membership kinds, each tied to the lowercase string that Jackson writes for it through
 * the @JsonValue getter.
 */
package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ChannelMembershipType {
    STANDARD		("standard"),
    PRIVATE			("private"),
    SHARED			("shared"),
    UNKNOWN_FEATURE_VALUE	("unknownFutureValue"),
    ;

    private String id;

    ChannelMembershipType(String id) {
        this.id = id;
    }

    @JsonValue
    public String getId() {
        return id;
    }
}
