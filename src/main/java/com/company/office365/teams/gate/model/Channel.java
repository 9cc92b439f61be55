/*
 * Jackson-mapped data holder for a Teams channel that extends BaseResponse. Setters return this so
 * calls chain, and the nested moderation settings, the files folder DriveItem and the membership
 * enum travel with the channel. toString prints the fields through ReflectionUtils.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;

public class Channel extends BaseResponse {

    private String description;
    private String displayName;
    private String email;
    /**
     * A boxed Boolean, so an absent value stays null rather than false; read it through
     * isFavoriteByDefault.
     */
    private Boolean isFavoriteByDefault;
    /**
     * Written to JSON as the enum's lowercase id, so PRIVATE becomes "private".
     */
    private ChannelMembershipType membershipType;
    private String webUrl;
    private ChannelModerationSettings moderationSettings;
    /**
     * The full DriveItem for the channel's files folder; filesFolderWebUrl is a separate plain
     * string, and neither is derived from the other here.
     */
    private DriveItem filesFolder;
    private String filesFolderWebUrl;
    /**
     * The pattern has no fraction of a second and no zone offset, so values use only the date,
     * hours, minutes and seconds in this fixed layout.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp createdDateTime;

    public String getDescription() {
        return description;
    }

    public Channel setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Channel setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public Boolean isFavoriteByDefault() {
        return isFavoriteByDefault;
    }

    /**
     * The setter drops the is prefix that the getter keeps; both read and write the same boxed
     * field.
     */
    public Channel setFavoriteByDefault(Boolean favoriteByDefault) {
        isFavoriteByDefault = favoriteByDefault;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public Channel setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public Channel setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    public ChannelMembershipType getMembershipType() {
        return membershipType;
    }

    public Channel setMembershipType(ChannelMembershipType membershipType) {
        this.membershipType = membershipType;
        return this;
    }

    public ChannelModerationSettings getModerationSettings() {
        return moderationSettings;
    }

    public Channel setModerationSettings(ChannelModerationSettings moderationSettings) {
        this.moderationSettings = moderationSettings;
        return this;
    }

    public DriveItem getFilesFolder() {
        return filesFolder;
    }

    public Channel setFilesFolder(DriveItem filesFolder) {
        this.filesFolder = filesFolder;
        return this;
    }

    public String getFilesFolderWebUrl() {
        return filesFolderWebUrl;
    }

    public Channel setFilesFolderWebUrl(String filesFolderWebUrl) {
        this.filesFolderWebUrl = filesFolderWebUrl;
        return this;
    }

    public Timestamp getCreatedDateTime() {
        return createdDateTime;
    }

    public Channel setCreatedDateTime(Timestamp createdDateTime) {
        this.createdDateTime = createdDateTime;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
