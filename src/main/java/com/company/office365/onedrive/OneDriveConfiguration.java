package com.company.office365.onedrive;

import com.company.core.BlobCleanup;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.product.data.BlobPrefix;

import jakarta.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;

/**
 * Registers the blob cleanup of drive item content once Spring has built this bean.
 */
@Configuration
public class OneDriveConfiguration {

    @PostConstruct
    private void init() {
        BlobCleanup.registerHandler(BlobPrefix.OFFICE365_DRIVE_ITEM.getPrefix() + "content.blob", DriveItemRow.class, 0);
    }
}
