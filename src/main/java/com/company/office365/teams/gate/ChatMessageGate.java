/*
 * Declares the chat message gate and its path segments for messages, replies, delta queries, soft
 * delete and fetching all messages.
 */
package com.company.office365.teams.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.teams.gate.model.ChatMessage;

public interface ChatMessageGate extends Office365Gate<ChatMessage> {
    String MESSAGE_PATH = "messages";
    String REPLY_PATH = "replies";
    String DELTA_PATH = "delta";
    String SOFT_DELETE_PATH = "softDelete";
    String GET_ALL_MESSAGES_PATH = "getAllMessages";
}
