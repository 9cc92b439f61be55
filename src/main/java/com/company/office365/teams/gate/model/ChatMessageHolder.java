/*
 * Gathers chat messages into a list of root messages, each carrying its replies, and replaces
 * earlier copies that share an id. Messages flow through addChatMessages or addChatMessage: a
 * message with a replyToId is filed under the matching root, otherwise it joins the top-level
 * list, and a replaced root keeps the replies collected so far. Roots must be added before their
 * replies, because a reply whose root is absent is not kept.
 */
package com.company.office365.teams.gate.model;

import com.company.product.util.ReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ChatMessageHolder implements Serializable {

    private static final long serialVersionUID = 3673556823621845368L;

    private List<ChatMessage> chatMessages = new ArrayList<>();

    public ChatMessageHolder() {
    }

    /**
     * Keeps the given list itself, so later adds change the caller's list, which must allow add
     * and remove.
     */
    public ChatMessageHolder(List<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }

    public List<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }

    public void addChatMessages(List<ChatMessage> messages) {
        messages.forEach(this::addChatMessage);
    }

    public void addChatMessage(ChatMessage chatMessage) {
        if (chatMessage.getReplyToId() != null) {
            // Only the top-level list is searched, so a reply whose replyToId names another reply
            // finds no root and is not stored.
            ChatMessage rootMessage = getRootMessageByEid(chatMessage.getReplyToId());
            if (rootMessage != null) {
                if (rootMessage.getReplies() == null) {
                    rootMessage.setReplies(new ArrayList<>());
                }
                addChatMessageToListWithReplacing(rootMessage.getReplies(), chatMessage);
            }
        } else {
            addChatMessageToListWithReplacing(chatMessages, chatMessage);
        }
    }

    public boolean existsRootMessage(String parentMessageId) {
        return getRootMessageByEid(parentMessageId) != null;
    }

    /**
     * A linear scan that returns the first root with an equal id, or null; every stored root must
     * have a non-null id.
     */
    public ChatMessage getRootMessageByEid(String rootMessageId) {
        return chatMessages.stream()
                .filter(m -> m.getId().equals(rootMessageId))
                .findFirst().orElse(null);
    }

    private static void addChatMessageToListWithReplacing(List<ChatMessage> messages, ChatMessage message) {
        // Replacement moves the message to the end: list {a, b, c} with an incoming a' becomes {b,
        // c, a'}.
        Optional<ChatMessage> existedMessage = messages.stream().filter(m -> m.getId().equals(message.getId())).findFirst();
        if (existedMessage.isPresent()) {
            // Only roots merge their replies; a replaced reply is swapped outright.
            if (message.getReplyToId() == null) {
                // keep the replies already collected for the replaced root message
                mergeReplies(message, existedMessage.get());
            }
            messages.remove(existedMessage.get());
        }
        messages.add(message);
    }

    private static void mergeReplies(ChatMessage newChatMessage, ChatMessage existedChatMessage) {
        // New replies win on equal ids: existing {a,b} plus new {b',c} gives {a,b',c}, in HashMap
        // order rather than arrival order. A reply list that is not set counts as empty.
        List<ChatMessage> existedReplies = Objects.requireNonNullElse(existedChatMessage.getReplies(), List.of());
        List<ChatMessage> newReplies = Objects.requireNonNullElse(newChatMessage.getReplies(), List.of());
        if (!existedReplies.isEmpty() || !newReplies.isEmpty()) {
            Map<String, ChatMessage> merged = new HashMap<>();
            existedReplies.forEach(r -> merged.put(r.getId(), r));
            newReplies.forEach(r -> merged.put(r.getId(), r));
            newChatMessage.setReplies(new ArrayList<>(merged.values()));
        }
    }
}
