/*
 * Gives the shared DAO base class to drive rows and adds no behaviour of its own; queries and
 * storage all come from the base class.
 */
package com.company.office365.onedrive.dao;

import com.company.core.dao.AbstractDao;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.outlook.dao.OutlookDao;

import org.springframework.stereotype.Component;

@Component
public class DriveDao extends AbstractDao<DriveRow> implements OutlookDao<DriveRow> {

    public DriveDao() {
        super(null);
    }
}
