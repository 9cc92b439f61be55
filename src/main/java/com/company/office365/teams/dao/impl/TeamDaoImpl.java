/*
 * Loads teams stored under a point. getRecursiveFull widens the point to all its parent ids,
 * collects the highest ID per external team id, and then fetches those rows through getRows with
 * the caller's criteria. getRecursive instead splices the same kind of grouped sub-select into an
 * ID-and-status select ordered by creation time, newest first.
 */
package com.company.office365.teams.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.PointRow;
import com.company.office365.teams.dao.TeamDao;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class TeamDaoImpl extends AbstractDao<TeamRow> implements TeamDao {
    public TeamDaoImpl() {
        super("com/company/office365/teams/script/team/%s");
    }

    @Override
    public List<TeamRow> getRecursiveFull(PointRow pointRow, DaoCriteria criteria) {
        TeamRow teamRow = new TeamRow();
        // The point filter holds a list of ids from the point DAO, so teams on any of those points
        // are candidates for the grouped select below.
        teamRow.setColumnValue(TeamRow.POINT_ID_INDEX, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        // IDs come back as strings and feed the second lookup directly as the ID filter value.
        List<String> idList = getSessionFactory().getDaoFactory().getSystemDao().queryList(
                RowUtils.createSelect(teamRow, DaoCriteria.newBuilder().setMaxColumns(RowUtils.buildColumns(TeamRow.class, new int[]{TeamRow.ID_INDEX})).setFilterColumns(RowUtils.buildColumns(TeamRow.class, new int[]{TeamRow.POINT_ID_INDEX})).setGroupColumns(RowUtils.buildColumns(TeamRow.class, new int[]{TeamRow.EXTERNAL_ID_INDEX})).setOrderColumns(RowUtils.buildColumns(TeamRow.class, new int[0]))),
                RowUtils.mapSqlParameters(teamRow),
                String.class);

        // Returning early means getRows is never called with an empty ID list.
        if (idList.isEmpty()) {
            return Collections.emptyList();
        } else {
            TeamRow filter = new TeamRow();
            filter.setColumnValue(TeamRow.ID_INDEX, idList);
            return getRows(filter, criteria);
        }
    }

    @Override
    public List<TeamRow> getRecursive(TeamRow row, DaoCriteria.Builder criteria) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(row);
        row.setColumnValue(TeamRow.ID_INDEX, Collections.emptyList());

        // Descending creation order puts the newest teams first, unlike the ascending order the
        // other DAOs use.
        String mainQuery = RowUtils.createSelect(row, criteria
                .setFilterColumns(RowUtils.buildColumns(row, new int[]{TeamRow.ID_INDEX, TeamRow.STATUS_INDEX}))
                .setOrderColumns(RowUtils.buildColumns(TeamRow.class, new int[]{TeamRow.CREATED_INDEX}))
                .setOrder(Ordering.DESC));

        return getSessionFactory().getDaoFactory().getSystemDao().query(getRecursive(row, mainQuery), params, RowUtils.createMapper(getEmptyRow()));
    }

    private String getRecursive(TeamRow row, String query) {
        // Here the sub-select filters on point alone; there is no optional parent column as in the
        // channel, tab and message DAOs.
        String subQuery = RowUtils.createSelect(row, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(row, new int[]{TeamRow.POINT_ID_INDEX}))
                .setGroupColumns(RowUtils.buildColumns(row, new int[]{TeamRow.EXTERNAL_ID_INDEX}))
                .setMaxColumns(RowUtils.buildColumns(row, new int[]{TeamRow.ID_INDEX}))
                .setOrderColumns(RowUtils.buildColumns(row, new int[0])));

        // Embed the sub-select (minus its last character) in place of the id placeholder
        subQuery = subQuery.substring(0, subQuery.length() - 1);
        return query.replace(":TeamId", subQuery);
    }
}
