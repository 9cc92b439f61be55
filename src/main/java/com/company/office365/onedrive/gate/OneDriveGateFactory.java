/*
 * Extends the Outlook gate factory with accessors for the drive gate and the drive item gate, each
 * obtained through getInstance.
 */
package com.company.office365.onedrive.gate;

import com.company.office365.outlook.gate.OutlookGateFactory;

public class OneDriveGateFactory extends OutlookGateFactory {

    public DriveGate getDriveGate() {
        return getInstance(DriveGate.class);
    }

    public DriveItemGate getDriveItemGate() {
        return getInstance(DriveItemGate.class);
    }
}
