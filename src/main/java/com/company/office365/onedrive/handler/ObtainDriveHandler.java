/*
 * Fetches one drive by its external id through the drive gate and copies its fields into a new
 * DriveRow. The row gets no point, status or id here; those are set later by the code that saves
 * it.
 */
package com.company.office365.onedrive.handler;

import com.company.core.handler.AbstractHandler;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.util.Office365Util;
import com.company.product.util.DatetimeUtils;

/**
 * Reads a drive from Graph and returns it as an unsaved row.
 */
public class ObtainDriveHandler extends AbstractHandler<DriveRow, OneDriveSessionFactory<?, ?>> {

    private final String driveExternalId;

    public ObtainDriveHandler(String driveExternalId) {
        this.driveExternalId = driveExternalId;
    }

    @Override
    protected DriveRow doHandle() {
        // The request path is drives/{external id}, built on the v1 criteria.
        Drive drive = getSessionFactory().getGateFactory().getDriveGate()
                .get(Office365Util.createCriteriaV1(String.join("/", "drives", driveExternalId)));
        DriveRow row = new DriveRow();
        row.setExternalId(drive.getId());
        row.setName(drive.getName());
        row.setDriveType(drive.getDriveType());
        row.setCreated(DatetimeUtils.getDateTimeZone(drive.getCreatedDateTime()));
        row.setWebUrl(drive.getWebUrl());
        // A missing quota leaves both quota fields of the row unset instead of failing.
        if (drive.getQuota() != null) {
            row.setQuotaTotal(drive.getQuota().getTotal());
            row.setQuotaUsed(drive.getQuota().getUsed());
        }
        getSessionFactory().info("Received drive \"{}\" => \"{}\"", drive.getId(), drive.getName());
        return row;
    }
}
