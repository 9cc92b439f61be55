/*
 * Hands out the drive and drive item DAOs, each found through the inherited instance lookup by its
 * class.
 */
package com.company.office365.onedrive.dao;

import com.company.office365.outlook.dao.OutlookDaoFactory;

public class OneDriveDaoFactory extends OutlookDaoFactory {

    public DriveDao getDriveDao() {
        return getInstance(DriveDao.class);
    }

    public DriveItemDao getDriveItemDao() {
        return getInstance(DriveItemDao.class);
    }
}
