/*
 * Holds a sharing link response, read only through getters. The link's web address sits one level
 * down, in the nested link object, which is null when the response has none.
 */
package com.company.office365.onedrive.gate.model.item;

import java.io.Serializable;

/**
 * A sharing link of a drive item.
 */
public class CreateSharingLinkResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private SharingLink link;

    public SharingLink getLink() {
        return link;
    }

    public static class SharingLink implements Serializable {
        private static final long serialVersionUID = 1L;
        private String webUrl;

        public String getWebUrl() {
            return webUrl;
        }
    }
}
