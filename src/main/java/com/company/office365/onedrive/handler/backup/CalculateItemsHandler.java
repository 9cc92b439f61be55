/*
 * Walks the drive's delta listing page by page, updating the session's discovered counters and its
 * total size. The root entry and deleted entries are skipped. Every other item counts as a folder
 * when it has a folder facet, and as a file otherwise.
 */
package com.company.office365.onedrive.handler.backup;

import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.util.Office365Util;

/**
 * Counts the folders and files of a drive and adds the size of the files to the session's total.
 */
public class CalculateItemsHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    private final DriveRow driveRow;

    public CalculateItemsHandler(DriveRow driveRow) {
        this.driveRow = driveRow;
    }

    @Override
    protected void voidHandle() {
        IteratorGate<DriveItem> items = getSessionFactory().getGateFactory().getDriveItemGate().bind(
                Office365Util.createCriteriaV1(String.join("/", "drives", driveRow.getExternalId(), "root", "delta")));
        // Sizes are summed locally and reach the shared total once, in a single atomic add after
        // the last page.
        long size = 0;
        while (items.hasNext()) {
            for (DriveItem item : items.next()) {
                if (item.isRoot() || item.isDeleted()) {
                    continue;
                }
                if (item.isFolder()) {
                    getSessionFactory().getDetailedFolders().getDiscoveredCount().incrementAndGet();
                } else {
                    getSessionFactory().getDetailedFiles().getDiscoveredCount().incrementAndGet();
                    // A file with no size counts as zero bytes.
                    size += item.getSize() == null ? 0 : item.getSize();
                }
            }
        }
        getSessionFactory().getTotalSize().addAndGet(size);
    }
}
