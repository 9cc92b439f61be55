/*
 * Supplies the Spring logging component for ChannelRow by passing its id, external id and display
 * name to the inherited concat helper.
 */
package com.company.office365.teams.log;

import com.company.core.log.Log;
import com.company.office365.teams.dao.model.ChannelRow;

import org.springframework.stereotype.Component;

@Component
public class LogChannelRow extends Log<ChannelRow> {

    @Override
    public String toString(ChannelRow obj) {
        return concat(obj.getId(), obj.getExternalId(), obj.getDisplayName());
    }
}
