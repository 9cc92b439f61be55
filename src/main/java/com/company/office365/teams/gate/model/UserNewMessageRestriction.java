/*
 * Who may start new messages; @JsonValue makes Jackson write each constant as its id, for example
 * EVERYONE_EXCEPT_GUESTS as "everyoneExceptGuests".
 */
package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum UserNewMessageRestriction {
    EVERYONE("everyone"),
    EVERYONE_EXCEPT_GUESTS("everyoneExceptGuests"),
    MODERATORS("moderators"),
    UNKNOWN_FUTURE_VALUE("unknownFutureValue");

    private String id;

    UserNewMessageRestriction(String id) {
        this.id = id;
    }

    @JsonValue
    public String getId() {
        return id;
    }
}
