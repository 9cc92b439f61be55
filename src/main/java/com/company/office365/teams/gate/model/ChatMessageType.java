/*
 * Lists the kinds of chat message, each tied to the camel-case string that Jackson writes in its
 * place.
 */
package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ChatMessageType {
    MESSAGE("message"),
    CHAT_EVENT("chatEvent"),
    TYPING("typing"),
    SYSTEM_EVENT_MESSAGE("systemEventMessage"),
    UNKNOWN_FUTURE_VALUE("unknownFutureValue");

    private String id;

    ChatMessageType(String id) {
        this.id = id;
    }

    @JsonValue
    public String getId() {
        return id;
    }
}
