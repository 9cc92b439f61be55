/*
 * Describes one reaction on a chat message: when it was made, a free-form reaction type and the
 * identity of the user who reacted. Setters return this for chaining, and toString is built by
 * reflection over the fields.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.ODataType;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;

public class ChatMessageReaction extends ODataType {

    /**
     * Jackson writes this timestamp with the pattern below. The output has whole seconds and no
     * zone offset, so milliseconds held in the Timestamp never appear in the JSON.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp createdDateTime;
    /**
     * Kept as a plain String rather than an enum, so any reaction value passes through unchanged.
     */
    private String reactionType;
    private MessageIdentity user;

    public Timestamp getCreatedDateTime() {
        return createdDateTime;
    }

    public ChatMessageReaction setCreatedDateTime(Timestamp createdDateTime) {
        this.createdDateTime = createdDateTime;
        return this;
    }

    public String getReactionType() {
        return reactionType;
    }

    public ChatMessageReaction setReactionType(String reactionType) {
        this.reactionType = reactionType;
        return this;
    }

    public MessageIdentity getUser() {
        return user;
    }

    public ChatMessageReaction setUser(MessageIdentity user) {
        this.user = user;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
