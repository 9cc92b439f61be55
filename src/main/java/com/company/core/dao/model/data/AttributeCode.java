package com.company.core.dao.model.data;

/**
 * What a point attribute counts or records.
 */
public enum AttributeCode {
    TEAM_CHANNEL_COUNT,
    TEAM_CHANNEL_COUNT_FULL,
    CHANNEL_TAB_COUNT,
    CHANNEL_TAB_COUNT_FULL,
    CHANNEL_MESSAGE_COUNT,
    CHANNEL_MESSAGE_COUNT_FULL,
    DELTA_LINK,
    DELTA_BY_LAST_MODIFIED,
    DRIVE_FOLDER_COUNT,
    DRIVE_FILE_COUNT
}
