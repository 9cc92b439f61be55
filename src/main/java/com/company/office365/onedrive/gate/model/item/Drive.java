/*
 * Maps a drive as the remote service returns it, with no setters; callers read it through getters.
 * Quota is a nested object, and its total and used values are boxed.
 */
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;

/**
 * A drive, with its quota.
 */
public class Drive extends BaseResponse {

    private static final long serialVersionUID = 1L;

    private String name;
    private String driveType;
    private String webUrl;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp createdDateTime;
    private Quota quota;

    public String getName() {
        return name;
    }

    public String getDriveType() {
        return driveType;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public Timestamp getCreatedDateTime() {
        return createdDateTime;
    }

    public Quota getQuota() {
        return quota;
    }

    /**
     * The quota object can be null, and so can either boxed value inside it, so callers check the
     * object before reading total and used.
     */
    public static class Quota implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private Long total;
        private Long used;

        public Long getTotal() {
            return total;
        }

        public Long getUsed() {
            return used;
        }
    }
}
