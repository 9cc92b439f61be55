package com.company.product.data;

/**
 * The kind of a blob. Its prefix starts the blob's file name and, without the trailing
 * underscore, names the folder that holds blobs of this kind.
 */
public enum BlobPrefix {
    OFFICE365_TEAM("team_"),
    OFFICE365_TEAM_PHOTO("team_photo_"),
    OFFICE365_TEAM_APPLICATION("team_application_"),
    OFFICE365_TEAM_TAG("team_tag_"),
    OFFICE365_TEAM_CHANNEL("team_channel_"),
    OFFICE365_TEAM_CHANNEL_TAB("team_channel_tab_"),
    OFFICE365_TEAM_CHAT_MESSAGE("team_chat_message_"),
    OFFICE365_TEAM_CHAT_MESSAGE_PACK("team_chat_message_pack_"),
    OFFICE365_DRIVE_ITEM("drive_item_");

    private final String prefix;

    BlobPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
