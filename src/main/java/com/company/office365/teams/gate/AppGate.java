/*
 * Declares the gate for a team's installed apps, adding an install-from-criteria operation to the
 * Office 365 gate contract.
 */
package com.company.office365.teams.gate;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.teams.gate.model.InstalledApp;

public interface AppGate extends Office365Gate<InstalledApp> {
    String APP_PATH = "installedApps";

    void addAppToTeam(GateCriteria criteria);
}
