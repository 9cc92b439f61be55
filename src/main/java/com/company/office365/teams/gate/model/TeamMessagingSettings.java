/*
 * Holds a team's messaging permissions: whether users may edit or delete their own messages,
 * whether owners may delete messages, and whether team-wide and channel mentions are allowed. Team
 * holds one instance as its messagingSettings.
 */
package com.company.office365.teams.gate.model;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;

public class TeamMessagingSettings implements Serializable {

    /**
     * All five fields are Boolean wrappers that start as null. A null getter result means the
     * value was never set, not false.
     */
    private Boolean allowUserEditMessages;

    private Boolean allowUserDeleteMessages;

    private Boolean allowOwnerDeleteMessages;

    /**
     * The two mention switches are independent. Nothing here requires one to be set when the other
     * is.
     */
    private Boolean allowTeamMentions;

    private Boolean allowChannelMentions;

    public Boolean getAllowUserEditMessages() {
        return allowUserEditMessages;
    }

    public TeamMessagingSettings setAllowUserEditMessages(Boolean allowUserEditMessages) {
        this.allowUserEditMessages = allowUserEditMessages;
        return this;
    }

    public Boolean getAllowUserDeleteMessages() {
        return allowUserDeleteMessages;
    }

    public TeamMessagingSettings setAllowUserDeleteMessages(Boolean allowUserDeleteMessages) {
        this.allowUserDeleteMessages = allowUserDeleteMessages;
        return this;
    }

    public Boolean getAllowOwnerDeleteMessages() {
        return allowOwnerDeleteMessages;
    }

    public TeamMessagingSettings setAllowOwnerDeleteMessages(Boolean allowOwnerDeleteMessages) {
        this.allowOwnerDeleteMessages = allowOwnerDeleteMessages;
        return this;
    }

    public Boolean getAllowTeamMentions() {
        return allowTeamMentions;
    }

    public TeamMessagingSettings setAllowTeamMentions(Boolean allowTeamMentions) {
        this.allowTeamMentions = allowTeamMentions;
        return this;
    }

    public Boolean getAllowChannelMentions() {
        return allowChannelMentions;
    }

    public TeamMessagingSettings setAllowChannelMentions(Boolean allowChannelMentions) {
        this.allowChannelMentions = allowChannelMentions;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
