/*
 * Declares the tag gate and the path segment for tags.
 */
package com.company.office365.teams.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.teams.gate.model.TeamTag;

public interface TagGate extends Office365Gate<TeamTag> {
    String TAG_PATH = "tags";
}
