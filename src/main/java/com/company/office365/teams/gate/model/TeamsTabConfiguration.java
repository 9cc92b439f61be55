/*
 * Configuration block of a Teams tab, extending ODataType, that holds the entity id, the content,
 * remove and website URLs, a content flag and a channel folder path. Setters return this for
 * chaining, and toString prints the fields through ReflectionUtils.asString.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.ODataType;
import com.company.product.util.ReflectionUtils;

public class TeamsTabConfiguration extends ODataType {

    private String entityId;
    private String contentUrl;
    private String removeUrl;
    private String websiteUrl;
    /**
     * Boxed Boolean, so an unset value stays null rather than false; callers of isHasContent must
     * deal with null before unboxing it.
     */
    private Boolean hasContent;
    private String channelFolderPath;

    public String getEntityId() {
        return entityId;
    }

    public TeamsTabConfiguration setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public TeamsTabConfiguration setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
        return this;
    }

    public String getRemoveUrl() {
        return removeUrl;
    }

    public TeamsTabConfiguration setRemoveUrl(String removeUrl) {
        this.removeUrl = removeUrl;
        return this;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public TeamsTabConfiguration setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
        return this;
    }

    public Boolean isHasContent() {
        return hasContent;
    }

    public TeamsTabConfiguration setHasContent(Boolean hasContent) {
        this.hasContent = hasContent;
        return this;
    }

    public String getChannelFolderPath() {
        return channelFolderPath;
    }

    public TeamsTabConfiguration setChannelFolderPath(String channelFolderPath) {
        this.channelFolderPath = channelFolderPath;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
