package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.Identity;
import com.company.product.util.ReflectionUtils;

/**
 * An Identity extended with a conversation identity. The conversation stays null when not set.
 */
public class MessageIdentity extends Identity {

    private ConversationIdentity conversation;

    public ConversationIdentity getConversation() {
        return conversation;
    }

    public MessageIdentity setConversation(ConversationIdentity conversation) {
        this.conversation = conversation;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
