package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.ODataType;

import java.io.Serializable;

/**
 * A new drive item: a folder to create, or the item of an upload session.
 */
public class UploadItemRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Folder folder;
    private ODataType fileSystemInfo;

    public UploadItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public UploadItemRequest setFolder(Folder folder) {
        this.folder = folder;
        return this;
    }

    public UploadItemRequest setFileSystemInfo(ODataType fileSystemInfo) {
        this.fileSystemInfo = fileSystemInfo;
        return this;
    }
}
