/*
 * Supplies the Spring logging component for TabRow by passing its id, external id and display name
 * to the inherited concat helper.
 */
package com.company.office365.teams.log;

import com.company.core.log.Log;
import com.company.office365.teams.dao.model.TabRow;

import org.springframework.stereotype.Component;

@Component
public class LogTabRow extends Log<TabRow> {

    @Override
    public String toString(TabRow obj) {
        return concat(obj.getId(), obj.getExternalId(), obj.getDisplayName());
    }
}
