/*
 * Reply restriction values for channel moderation, each constant tied to the camel-case string
 * that Jackson writes for it through getId.
 */
package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ChannelReplyRestriction {

    EVERYONE("everyone"),
    AUTHOR_AND_MODERATORS("authorAndModerators"),
    UNKNOWN_FUTURE_VALUE("unknownFutureValue"),
    ;

    private String id;

    ChannelReplyRestriction(String id) {
        this.id = id;
    }

    @JsonValue
    public String getId() {
        return id;
    }
}
