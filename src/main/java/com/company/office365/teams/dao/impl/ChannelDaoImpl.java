/*
 * Lists channels, keeping for each external id only the row with the highest ID under the given
 * point and, when set, team. getRecursive builds an outer select filtered on ID and status. The
 * private helper builds a grouped sub-select and splices it into the outer SQL text where the ID
 * placeholder sits, so both selects share one parameter source taken from the caller's row.
 */
package com.company.office365.teams.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.teams.dao.ChannelDao;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class ChannelDaoImpl extends AbstractDao<ChannelRow> implements ChannelDao {
    public ChannelDaoImpl() {
        super("com/company/office365/teams/script/channel/%s");
    }

    @Override
    public List<ChannelRow> getRecursive(ChannelRow row, DaoCriteria.Builder criteria) {
        // Parameters come from the row before its ID column is overwritten below. The caller's row
        // and criteria builder are both changed by this call.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(row);
        row.setColumnValue(ChannelRow.ID_INDEX, Collections.emptyList());

        String mainQuery = RowUtils.createSelect(row, criteria
                .setFilterColumns(RowUtils.buildColumns(row, new int[]{ChannelRow.ID_INDEX, ChannelRow.STATUS_INDEX}))
                .setOrder(Ordering.ASC));

        return getSessionFactory().getDaoFactory().getSystemDao().query(getRecursive(mainQuery, row, ChannelRow.TEAM_ID_INDEX), params, RowUtils.createMapper(getEmptyRow()));
    }

    private String getRecursive(String query, ChannelRow row, int index) {

        // With a team id the sub-select filters on point and team; without one, it filters only on
        // point, so every channel under the point is considered.
        boolean[] filterColumns = RowUtils.buildColumns(row, new int[]{ChannelRow.POINT_ID_INDEX, index});
        if (!row.hasValue(index)) {
            filterColumns = RowUtils.buildColumns(row, new int[]{ChannelRow.POINT_ID_INDEX});
        }

        String subQuery = RowUtils.createSelect(row, DaoCriteria.newBuilder()
                .setFilterColumns(filterColumns)
                .setGroupColumns(RowUtils.buildColumns(row, new int[]{ChannelRow.EXTERNAL_ID_INDEX}))
                .setMaxColumns(RowUtils.buildColumns(row, new int[]{ChannelRow.ID_INDEX}))
                .setOrderColumns(RowUtils.buildColumns(row, new int[0])));

        // Embed the sub-select (minus its last character) in place of the id placeholder
        subQuery = subQuery.substring(0, subQuery.length() - 1);
        return query.replace(":ChannelId", subQuery);
    }
}
