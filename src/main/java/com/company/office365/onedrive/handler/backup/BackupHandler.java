/*
 * Holds a static helper that writes two long point attributes, the saved folder count and the
 * saved file count, both read from the session's detailed counters.
 */
package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.data.OneDriveSessionFactory;

public final class BackupHandler {

    private BackupHandler() {
    }

    /**
     * Records the folders and files that the point saved.
     */
    public static void createPointAttributes(PointRow pointRow, OneDriveSessionFactory<?, ?> sessionFactory) {
        // This reads the saved counters, so it belongs after the item backup has run; an earlier
        // call records only the counts reached so far.
        sessionFactory.getDaoFactory().getPointAttributeDao().save(RepositoryUtil.createLongPointAttribute(
                sessionFactory, pointRow, AttributeCode.DRIVE_FOLDER_COUNT,
                sessionFactory.getDetailedFolders().getSavedCount().get()));
        sessionFactory.getDaoFactory().getPointAttributeDao().save(RepositoryUtil.createLongPointAttribute(
                sessionFactory, pointRow, AttributeCode.DRIVE_FILE_COUNT,
                sessionFactory.getDetailedFiles().getSavedCount().get()));
    }
}
