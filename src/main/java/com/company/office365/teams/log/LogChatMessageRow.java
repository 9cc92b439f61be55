/*
 * Supplies the Spring logging component for ChatMessageRow by passing its id, external id and
 * subject to the inherited concat helper.
 */
package com.company.office365.teams.log;

import com.company.core.log.Log;
import com.company.office365.teams.dao.model.ChatMessageRow;

import org.springframework.stereotype.Component;

@Component
public class LogChatMessageRow extends Log<ChatMessageRow> {

    @Override
    public String toString(ChatMessageRow obj) {
        return concat(obj.getId(), obj.getExternalId(), obj.getSubject());
    }
}
