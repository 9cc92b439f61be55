package com.company.office365.onedrive.dao;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.PointRow;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.outlook.dao.OutlookDao;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Drive items as they stood at a point: the newest version across the point and its parents,
 * without the deleted ones.
 */
@Component
public class DriveItemDao extends AbstractDao<DriveItemRow> implements OutlookDao<DriveItemRow> {

    public DriveItemDao() {
        super(null);
    }

    public DriveItemRow getByExternalDriveItemId(PointRow pointRow, String externalDriveItemId) {
        DriveItemRow filter = new DriveItemRow();
        filter.setExternalId(externalDriveItemId);
        List<DriveItemRow> rows = getLiveRows(pointRow, filter, DaoCriteria.newBuilder().setLimit(1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The children of the item with the given id.
     */
    public List<DriveItemRow> getChildrenDriveItemRows(PointRow pointRow, String parentId, DaoCriteria criteria) {
        DriveItemRow parent = get(parentId);
        if (parent == null) {
            return Collections.emptyList();
        }
        DriveItemRow filter = new DriveItemRow();
        filter.setParentId(parent.getExternalId());
        filter.setDriveId(parent.getDriveId());
        return getLiveRows(pointRow, filter, criteria);
    }

    /**
     * The items at the root of the drive row with the given id.
     */
    public List<DriveItemRow> getActiveRootItemRows(PointRow pointRow, String driveId) {
        DriveRow drive = ((OneDriveDaoFactory) getSessionFactory().getDaoFactory()).getDriveDao().get(driveId);
        if (drive == null) {
            return Collections.emptyList();
        }
        DriveItemRow filter = new DriveItemRow();
        filter.setDriveId(drive.getExternalId());
        filter.setColumnValue(DriveItemRow.PARENT_ID_INDEX, Row.NULL_VALUE);
        return getLiveRows(pointRow, filter, DaoCriteria.newBuilder());
    }
}
