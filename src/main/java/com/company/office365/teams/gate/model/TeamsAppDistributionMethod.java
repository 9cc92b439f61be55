/*
 * How a Teams app was distributed; @JsonValue makes Jackson write each constant as its id, for
 * example STORE as "store".
 */
package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum TeamsAppDistributionMethod {
    STORE("store"),
    ORGANIZATION("organization"),
    SIDELOADED("sideloaded");

    private String id;

    TeamsAppDistributionMethod(String id) {
        this.id = id;
    }

    @JsonValue
    public String getId() {
        return id;
    }
}
