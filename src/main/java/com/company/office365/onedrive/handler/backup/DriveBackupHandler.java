/*
 * Saves one drive row per point and reuses the previous row when nothing tracked has changed. It
 * prepares the DAO's view of earlier backups and stamps the row with this point and a checksum
 * over selected columns. It then compares the row with the last saved row for the same external
 * id.
 */
package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Saves the drive row in the point. A drive unchanged since the parent point keeps the row it had
 * there, so that rows which name it by id stay the same.
 */
public class DriveBackupHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    /**
     * External id, name and relationship.
     */
    private static final int[] DRIVE_CHECKSUM_INDEXES = {1, 2, 5};

    private final PointRow pointRow;
    private final DriveRow driveRow;

    public DriveBackupHandler(PointRow pointRow, DriveRow driveRow) {
        this.pointRow = pointRow;
        this.driveRow = driveRow;
    }

    @Override
    protected void voidHandle() {
        DriveDao dao = getSessionFactory().getDaoFactory().getDriveDao();
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, dao);
        driveRow.setPointId(pointRow.getId());
        driveRow.setStatus(Status.ACTIVE);
        driveRow.setChecksum(RowUtils.checksum(driveRow, DRIVE_CHECKSUM_INDEXES));
        List<DriveRow> existRows = dao.getTempLastSavepoint(Collections.singletonList(driveRow.getExternalId()));
        // Equal checksums mean the drive is unchanged: the row takes the old id and point id and
        // nothing is saved, so the caller holds the stored row's identity.
        if (!existRows.isEmpty() && Objects.equals(existRows.get(0).getChecksum(), driveRow.getChecksum())) {
            driveRow.setId(existRows.get(0).getId());
            driveRow.setPointId(existRows.get(0).getPointId());
            return;
        }
        // A drive seen for the first time is ACTIVE; one whose checksum differs from its previous
        // row is MODIFY.
        driveRow.setStatus(existRows.isEmpty() ? Status.ACTIVE : Status.MODIFY);
        driveRow.generateId(getSessionFactory());
        dao.save(driveRow);
    }
}
