package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Identity;

/**
 * A drive, with its owner and quota.
 */
public class Drive extends BaseResponse {

    private static final long serialVersionUID = 1L;

    private String name;
    private String driveType;
    private String webUrl;
    private Identity owner;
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

    public Identity getOwner() {
        return owner;
    }

    public Quota getQuota() {
        return quota;
    }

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
