/*
 * Gives the shared Office 365 gate to Drive resources; it only passes the session to the base
 * class.
 */
package com.company.office365.onedrive.gate;

import com.company.core.data.SessionFactory;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

public class DriveGate extends AbstractOffice365Gate<Drive> {

    public DriveGate(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
