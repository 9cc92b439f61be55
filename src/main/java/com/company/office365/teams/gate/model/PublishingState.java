package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum PublishingState {
    SUBMITTED("submitted"),
    PUBLISHED("published"),
    REJECTED("rejected");

    private String id;

    PublishingState(String id) {
        this.id = id;
    }

    /**
     * By default, an unlisted string fails to deserialize into this enum.
     */
    @JsonValue
    public String getId() {
        return id;
    }
}
