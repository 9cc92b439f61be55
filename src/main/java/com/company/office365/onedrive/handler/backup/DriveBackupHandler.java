package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.product.util.RowUtils;

/**
 * Saves the drive row in the point.
 */
public class DriveBackupHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    private static final int[] DRIVE_CHECKSUM_INDEXES = {1, 2, 5};

    private final PointRow pointRow;
    private final DriveRow driveRow;

    public DriveBackupHandler(PointRow pointRow, DriveRow driveRow) {
        this.pointRow = pointRow;
        this.driveRow = driveRow;
    }

    @Override
    protected void voidHandle() {
        driveRow.generateId(getSessionFactory());
        driveRow.setPointId(pointRow.getId());
        driveRow.setStatus(Status.ACTIVE);
        driveRow.setChecksum(RowUtils.checksum(driveRow, DRIVE_CHECKSUM_INDEXES));
        getSessionFactory().getDaoFactory().getDriveDao().save(driveRow);
    }
}
