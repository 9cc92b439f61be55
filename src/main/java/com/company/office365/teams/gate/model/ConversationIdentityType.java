/*
 * Names three conversation kinds, team, channel and chat, each written to JSON as the lower-case
 * string returned by getType.
 */
package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ConversationIdentityType {
    TEAM("team"),
    CHANNEL("channel"),
    CHAT("chat");

    private String type;

    ConversationIdentityType(String type) {
        this.type = type;
    }

    @JsonValue
    public String getType() {
        return type;
    }
}
