/*
 * Chat message gate on the shared Office 365 base whose only change is to leave paging URLs
 * untouched when a skip update is asked for.
 */
package com.company.office365.teams.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.ChatMessageGate;
import com.company.office365.teams.gate.model.ChatMessage;

public class ChatMessageGateImpl extends AbstractOffice365Gate<ChatMessage> implements ChatMessageGate {

    public ChatMessageGateImpl(TeamsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    protected String updateUrlWithSkipParameter(String url, com.company.office365.outlook.gate.model.item.Error error) {
        // The error argument is not read; the URL comes back as given, with only a warning logged.
        getSessionFactory().warn("Update of \"skip\" parameter is not applied for get chat messages via ms graph API");
        return url;
    }
}
