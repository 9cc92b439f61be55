/*
 * Jackson-mapped attachment of a chat message: an ODataType subclass of five strings with chaining
 * setters and a ReflectionUtils toString. ChatMessage keeps a list of these.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.ODataType;
import com.company.product.util.ReflectionUtils;

public class ChatMessageAttachment extends ODataType {

    /**
     * Inline content as text; nothing here ties it to contentUrl, so either, both or neither may
     * be set.
     */
    private String content;
    /**
     * Stored as given, with no parsing or validation.
     */
    private String contentType;
    private String contentUrl;
    private String name;
    /**
     * An optional preview link that stays null when absent.
     */
    private String thumbnailUrl;

    public String getContent() {
        return content;
    }

    public ChatMessageAttachment setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public ChatMessageAttachment setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public ChatMessageAttachment setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
        return this;
    }

    public String getName() {
        return name;
    }

    public ChatMessageAttachment setName(String name) {
        this.name = name;
        return this;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public ChatMessageAttachment setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
