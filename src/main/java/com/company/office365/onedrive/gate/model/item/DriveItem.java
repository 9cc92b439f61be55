/*
 * Maps a drive item from a listing or delta response. Whether an item is a folder, the root or a
 * removed entry is decided only by whether the matching facet object is present, not by its
 * content. That is why file, root and deleted can be typed loosely as Serializable. The parent
 * reference gives the drive and parent folder ids that backup uses to rebuild the tree.
 */
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A folder or a file of a drive. A delta lists removed items with "deleted" set.
 */
public class DriveItem extends BaseResponse {

    private static final long serialVersionUID = 1L;

    private String name;
    private Long size;
    private String cTag;
    private String webUrl;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp lastModifiedDateTime;
    private ItemReference parentReference;
    private Folder folder;
    private Serializable file;
    private Serializable root;
    private Serializable deleted;

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }

    public String getCTag() {
        return cTag;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public Timestamp getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public ItemReference getParentReference() {
        return parentReference;
    }

    /**
     * Any folder facet, even an empty one, marks a folder. The handlers treat an item with no
     * folder facet as a file.
     */
    public boolean isFolder() {
        return folder != null;
    }

    public boolean isRoot() {
        return root != null;
    }

    public boolean isDeleted() {
        return deleted != null;
    }

    /**
     * Where an item lies: its drive and its parent folder.
     */
    public static class ItemReference implements Serializable {
        private static final long serialVersionUID = 1L;
        private String driveId;
        private String id;
        private String path;

        public String getDriveId() {
            return driveId;
        }

        public String getId() {
            return id;
        }
    }
}
