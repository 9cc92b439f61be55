/*
 * Declares the tab gate and the path segment for tabs.
 */
package com.company.office365.teams.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.teams.gate.model.Tab;

public interface TabGate extends Office365Gate<Tab> {
    String TAB_PATH = "tabs";
}
