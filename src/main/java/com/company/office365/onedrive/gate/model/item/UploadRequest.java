/*
 * Wraps an item description in the item field of the upload session request body, which is set
 * through a chained setter.
 */
package com.company.office365.onedrive.gate.model.item;

import java.io.Serializable;

/**
 * The body of a createUploadSession call.
 */
public class UploadRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private UploadItemRequest item;

    public UploadRequest setItem(UploadItemRequest item) {
        this.item = item;
        return this;
    }
}
