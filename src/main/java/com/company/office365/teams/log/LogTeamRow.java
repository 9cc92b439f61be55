/*
 * Supplies the Spring logging component for TeamRow by passing its id, external id and display
 * name to the inherited concat helper.
 */
package com.company.office365.teams.log;

import com.company.core.log.Log;
import com.company.office365.teams.dao.model.TeamRow;

import org.springframework.stereotype.Component;

@Component
public class LogTeamRow extends Log<TeamRow> {

    @Override
    public String toString(TeamRow obj) {
        return concat(obj.getId(), obj.getExternalId(), obj.getDisplayName());
    }
}
