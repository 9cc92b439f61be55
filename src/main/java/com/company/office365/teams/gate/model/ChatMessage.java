/*
 * Jackson-mapped Teams chat message that can also hold its own replies, so one root message
 * carries its whole thread. replyToId tells ChatMessageHolder whether a message is a root or a
 * reply, and the id it matches comes from the superclass through getId. Setters return this for
 * chaining, list fields other than replies start as null, and toString goes through
 * ReflectionUtils.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ChatMessage extends BaseResponse {

    /**
     * Fixed so serialized messages, including those nested in a ChatMessageHolder, keep one
     * version while the fields stay compatible.
     */
    private static final long serialVersionUID = 6673556218453668238L;

    /**
     * A non-null value marks a reply: ChatMessageHolder then files this message under the root
     * whose id equals this value, instead of in its top-level list.
     */
    private String replyToId;
    /**
     * MessageIdentity of the sender; null when the payload has none.
     */
    private MessageIdentity from;
    /**
     * Kept as a plain string that is not compared or checked anywhere here, so a replacement in
     * ChatMessageHolder goes by id alone.
     */
    private String etag;
    private ChatMessageType messageType;
    /**
     * All four timestamps share this pattern, which has no fractional seconds and no zone offset.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp createdDateTime;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp lastModifiedDateTime;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp lastEditedDateTime;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp deletedDateTime;
    private String subject;
    /**
     * The Body type is shared with the Outlook model package and is not defined for Teams.
     */
    private Body body;
    private String summary;
    /**
     * Starts as null, unlike replies, so callers must check for null before iterating; the same
     * holds for mentions, reactions and hostedContents.
     */
    private List<ChatMessageAttachment> attachments;
    private List<ChatMessageMention> mentions;
    private Importance importance;
    private List<ChatMessageReaction> reactions;
    private String locale;
    /**
     * chatId and channelIdentity are independent fields, and nothing here requires exactly one of
     * them to be set.
     */
    private String chatId;
    private ChannelIdentity channelIdentity;
    private String webUrl;
    /**
     * Starts as an empty list, not null; ChatMessageHolder.mergeReplies takes a null list as
     * empty.
     */
    private List<ChatMessage> replies = new ArrayList<>();
    private List<TeamworkHostedContent> hostedContents;

    public String getReplyToId() {
        return replyToId;
    }

    public ChatMessage setReplyToId(String replyToId) {
        this.replyToId = replyToId;
        return this;
    }

    public MessageIdentity getFrom() {
        return from;
    }

    public ChatMessage setFrom(MessageIdentity from) {
        this.from = from;
        return this;
    }

    public String getEtag() {
        return etag;
    }

    public ChatMessage setEtag(String etag) {
        this.etag = etag;
        return this;
    }

    public ChatMessageType getMessageType() {
        return messageType;
    }

    public ChatMessage setMessageType(ChatMessageType messageType) {
        this.messageType = messageType;
        return this;
    }

    public Timestamp getCreatedDateTime() {
        return createdDateTime;
    }

    public ChatMessage setCreatedDateTime(Timestamp createdDateTime) {
        this.createdDateTime = createdDateTime;
        return this;
    }

    public Timestamp getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public ChatMessage setLastModifiedDateTime(Timestamp lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
        return this;
    }

    public Timestamp getLastEditedDateTime() {
        return lastEditedDateTime;
    }

    public ChatMessage setLastEditedDateTime(Timestamp lastEditedDateTime) {
        this.lastEditedDateTime = lastEditedDateTime;
        return this;
    }

    public Timestamp getDeletedDateTime() {
        return deletedDateTime;
    }

    public ChatMessage setDeletedDateTime(Timestamp deletedDateTime) {
        this.deletedDateTime = deletedDateTime;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public ChatMessage setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public Body getBody() {
        return body;
    }

    public ChatMessage setBody(Body body) {
        this.body = body;
        return this;
    }

    public String getSummary() {
        return summary;
    }

    public ChatMessage setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public List<ChatMessageAttachment> getAttachments() {
        return attachments;
    }

    public ChatMessage setAttachments(List<ChatMessageAttachment> attachments) {
        this.attachments = attachments;
        return this;
    }

    public List<ChatMessageMention> getMentions() {
        return mentions;
    }

    public ChatMessage setMentions(List<ChatMessageMention> mentions) {
        this.mentions = mentions;
        return this;
    }

    public Importance getImportance() {
        return importance;
    }

    public ChatMessage setImportance(Importance importance) {
        this.importance = importance;
        return this;
    }

    public List<ChatMessageReaction> getReactions() {
        return reactions;
    }

    public ChatMessage setReactions(List<ChatMessageReaction> reactions) {
        this.reactions = reactions;
        return this;
    }

    public String getLocale() {
        return locale;
    }

    public ChatMessage setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public String getChatId() {
        return chatId;
    }

    public ChatMessage setChatId(String chatId) {
        this.chatId = chatId;
        return this;
    }

    public ChannelIdentity getChannelIdentity() {
        return channelIdentity;
    }

    public ChatMessage setChannelIdentity(ChannelIdentity channelIdentity) {
        this.channelIdentity = channelIdentity;
        return this;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public ChatMessage setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    /**
     * Returns the live list, not a copy; ChatMessageHolder adds to it and removes from it in
     * place.
     */
    public List<ChatMessage> getReplies() {
        return replies;
    }

    /**
     * Accepts null; ChatMessageHolder.addChatMessage installs a fresh list on a root whose replies
     * are null before it files a reply.
     */
    public ChatMessage setReplies(List<ChatMessage> replies) {
        this.replies = replies;
        return this;
    }

    public List<TeamworkHostedContent> getHostedContents() {
        return hostedContents;
    }

    public ChatMessage setHostedContents(List<TeamworkHostedContent> hostedContents) {
        this.hostedContents = hostedContents;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
