/*
 * Extends the shared user model with one field telling which kind of conversation the identity
 * names. MessageIdentity holds one of these as its conversation.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.User;
import com.company.product.util.ReflectionUtils;

public class ConversationIdentity extends User {

    private ConversationIdentityType conversationIdentityType;

    public ConversationIdentityType getConversationIdentityType() {
        return conversationIdentityType;
    }

    public ConversationIdentity setConversationIdentityType(ConversationIdentityType conversationIdentityType) {
        this.conversationIdentityType = conversationIdentityType;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
