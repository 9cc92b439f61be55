/*
 * Holds one mention inside a chat message: the identity that was mentioned and the text used for
 * it. Each setter returns the instance, so calls can be chained.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.ODataType;
import com.company.product.util.ReflectionUtils;

public class ChatMessageMention extends ODataType {
    private MessageIdentity mentioned;
    private String mentionText;

    public MessageIdentity getMentioned() {
        return mentioned;
    }

    /**
     * Stores the reference as given. The nested MessageIdentity can also carry a conversation
     * whose type is team, channel or chat.
     */
    public ChatMessageMention setMentioned(MessageIdentity mentioned) {
        this.mentioned = mentioned;
        return this;
    }

    public String getMentionText() {
        return mentionText;
    }

    public ChatMessageMention setMentionText(String mentionText) {
        this.mentionText = mentionText;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
