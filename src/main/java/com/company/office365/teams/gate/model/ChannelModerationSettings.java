/*
 * Moderation options of a channel as a Jackson-mapped ODataType subclass: two flags for bots and
 * connectors, plus reply and new-message restriction values, all set through chaining setters and
 * printed by ReflectionUtils.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.ODataType;
import com.company.product.util.ReflectionUtils;

public class ChannelModerationSettings extends ODataType {

    /**
     * Primitive booleans, so an unset or missing flag reads as false; unlike Channel's boxed
     * isFavoriteByDefault, there is no null state.
     */
    private boolean allowNewMessageFromBots;
    private boolean allowNewMessageFromConnectors;
    /**
     * Serialized through ChannelReplyRestriction's id, so AUTHOR_AND_MODERATORS becomes
     * "authorAndModerators"; it stays null when not set.
     */
    private ChannelReplyRestriction replyRestriction;
    /**
     * Has no default value and stays null until set.
     */
    private UserNewMessageRestriction userNewMessageRestriction;

    public boolean isAllowNewMessageFromBots() {
        return allowNewMessageFromBots;
    }

    public ChannelModerationSettings setAllowNewMessageFromBots(boolean allowNewMessageFromBots) {
        this.allowNewMessageFromBots = allowNewMessageFromBots;
        return this;
    }

    public boolean isAllowNewMessageFromConnectors() {
        return allowNewMessageFromConnectors;
    }

    public ChannelModerationSettings setAllowNewMessageFromConnectors(boolean allowNewMessageFromConnectors) {
        this.allowNewMessageFromConnectors = allowNewMessageFromConnectors;
        return this;
    }

    public ChannelReplyRestriction getReplyRestriction() {
        return replyRestriction;
    }

    public ChannelModerationSettings setReplyRestriction(ChannelReplyRestriction replyRestriction) {
        this.replyRestriction = replyRestriction;
        return this;
    }

    public UserNewMessageRestriction getUserNewMessageRestriction() {
        return userNewMessageRestriction;
    }

    public ChannelModerationSettings setUserNewMessageRestriction(UserNewMessageRestriction userNewMessageRestriction) {
        this.userNewMessageRestriction = userNewMessageRestriction;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
