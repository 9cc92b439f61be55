/*
 * Runs the item backup of a point inside one transaction. The folder and file progress counters
 * are started before it and finished after it, even on failure. It walks the drive's delta listing
 * and compares each item's checksum with its row from earlier backups, saving new or changed rows
 * and downloading file content. Finally, every earlier row not seen in the listing is marked as
 * deleted.
 */
package com.company.office365.onedrive.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.DriveItemDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Backs up the items of the point's drive: a row per folder and file, the file's
 * content as its blob. An item unchanged since the parent point is not stored again; an item gone
 * since then is stored as DELETE.
 */
public class DriveItemDeltaBackupHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    /**
     * External id, name, parent, size and change tag.
     */
    private static final int[] DRIVE_ITEM_CHECKSUM_INDEXES = {1, 2, 3, 5, 10};

    private final PointRow pointRow;
    private final String ownerName;
    /**
     * Set at the start of each run. When it is true, removed and unchanged files are reported to
     * the pipe provider.
     */
    private boolean streamRepo;

    public DriveItemDeltaBackupHandler(PointRow pointRow, String ownerName) {
        this.pointRow = pointRow;
        this.ownerName = ownerName;
    }

    @Override
    protected void voidHandle() {
        getSessionFactory().getDetailedFolders().started();
        getSessionFactory().getDetailedFiles().started();
        streamRepo = ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory());
        try {
            TransactionalProvider.wrap(this::backupItems, getSessionFactory());
        } finally {
            getSessionFactory().getDetailedFolders().finished();
            getSessionFactory().getDetailedFiles().finished();
        }
    }

    private void backupItems() {
        // The point's drive is the first non-deleted drive row found for the point. If there is
        // none, orElseThrow fails the backup.
        DriveRow driveRow = getSessionFactory().getDaoFactory().getDriveDao()
                .getRecursiveFull(pointRow, DaoCriteria.newBuilder()).stream()
                .filter(drive -> drive.getStatus() != Status.DELETE).findFirst().orElseThrow();
        getSessionFactory().info("Backup of the drive \"{}\" of \"{}\"", driveRow.getName(), ownerName);
        DriveItemDao dao = getSessionFactory().getDaoFactory().getDriveItemDao();
        // Prepares the DAO's view of the last savepoint; backupItem reads this view and prunes it
        // item by item.
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, dao);

        IteratorGate<DriveItem> items = getSessionFactory().getGateFactory().getDriveItemGate().bind(
                Office365Util.createCriteriaV1(String.join("/", "drives", driveRow.getExternalId(), "root", "delta")));
        // The root item is not stored, but its id is kept so that its direct children get a null
        // parent. It stays null until the root entry arrives, so items listed before the root keep
        // their parent id as it is.
        String rootId = null;
        while (items.hasNext()) {
            for (DriveItem item : items.next()) {
                getSessionFactory().isAborted();
                if (item.isRoot()) {
                    rootId = item.getId();
                } else if (!item.isDeleted()) {
                    backupItem(dao, driveRow, item, rootId);
                }
            }
        }
        // Every earlier row left unmatched becomes a DELETE row of this point with a new id. For
        // files in a stream repository, the pipe is told that the file was removed.
        dao.writeRemaining(row -> {
            if (streamRepo && !row.isContainer()) {
                getSessionFactory().getPipeProvider().fileRemoved(
                        getSessionFactory().getDaoFactory().getFileDao().getFile(row, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM));
            }
            row.generateId(getSessionFactory());
            row.setPointId(pointRow.getId());
            row.setStatus(Status.DELETE);
        });
    }

    private void backupItem(DriveItemDao dao, DriveRow driveRow, DriveItem item, String rootId) {
        DriveItemRow row = new DriveItemRow();
        row.setExternalId(item.getId());
        row.setName(item.getName());
        String parentId = item.getParentReference() == null ? null : item.getParentReference().getId();
        // Children of the root store a null parent, so root-level rows are the ones that have no
        // parent.
        row.setParentId(Objects.equals(parentId, rootId) ? null : parentId);
        row.setContainer(item.isFolder());
        row.setSize(item.getSize());
        row.setModified(DatetimeUtils.getDateTimeZone(item.getLastModifiedDateTime()));
        row.setCTag(item.getCTag());
        row.setDriveId(driveRow.getExternalId());
        row.setPointId(pointRow.getId());
        row.setStatus(Status.ACTIVE);
        // Computed after all fields are set, and compared with the checksum stored in the previous
        // row.
        row.setChecksum(RowUtils.checksum(row, DRIVE_ITEM_CHECKSUM_INDEXES));
        (item.isFolder() ? getSessionFactory().getDetailedFolders() : getSessionFactory().getDetailedFiles())
                .getProcessedCount().incrementAndGet();

        // The matched earlier row is removed from the last savepoint view, so it is not written as
        // DELETE at the end.
        List<DriveItemRow> existRows = dao.getTempLastSavepoint(Collections.singletonList(item.getId()));
        if (!existRows.isEmpty()) {
            DriveItemRow exist = existRows.get(0);
            dao.deleteTempLastSavepoint(Collections.singletonList(exist.getId()));
            // When the item is unchanged, nothing is saved or downloaded and the saved counter is
            // not raised. In a stream repository without removing enabled, the pipe is told that
            // the file did not change.
            if (Objects.equals(exist.getChecksum(), row.getChecksum())) {
                if (streamRepo && !exist.isContainer() && !getSessionFactory().getPipeProvider().isRemovingEnabled()) {
                    getSessionFactory().getPipeProvider().fileNotChanged(getSessionFactory().getDaoFactory().getFileDao()
                            .getFile(exist, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM));
                }
                return;
            }
            row.setStatus(Status.MODIFY);
        }
        // A new item stays ACTIVE and a changed one becomes MODIFY. Both get a fresh id and are
        // saved before any content is downloaded.
        row.generateId(getSessionFactory());
        dao.save(row);
        if (!item.isFolder()) {
            InputStream content = getSessionFactory().getGateFactory().getDriveItemGate().download(
                    Office365Util.createCriteriaV1(String.join("/", "drives", driveRow.getExternalId(), "items",
                            item.getId(), "content")));
            getSessionFactory().getDaoFactory().getFileDao().save(content, pointRow, row, BlobPrefix.OFFICE365_DRIVE_ITEM);
            // Processed size grows by the listed size, or by zero when the item has no size.
            getSessionFactory().getProcessedSize().addAndGet(item.getSize() == null ? 0 : item.getSize());
        }
        (item.isFolder() ? getSessionFactory().getDetailedFolders() : getSessionFactory().getDetailedFiles())
                .getSavedCount().incrementAndGet();
    }
}
