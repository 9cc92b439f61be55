/*
 * Declares the team gate with path segments for teams, groups and photos, plus an operation that
 * creates a photo from criteria.
 */
package com.company.office365.teams.gate;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.teams.gate.model.Team;

public interface TeamGate extends Office365Gate<Team> {
    String TEAMS_PATH = "teams";
    String GROUPS_PATH = "groups";
    String PHOTO_PATH = "photo";

    void createPhoto(GateCriteria criteria);
}
