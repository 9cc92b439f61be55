/*
 * Lists tabs as the highest-ID row per external id within a point and, when given, a channel,
 * sorted by display name ascending. getRecursive fixes the outer filter and order on the caller's
 * criteria builder. The private helper turns a grouped max-ID select into text that replaces the
 * ID placeholder in that outer SQL.
 */
package com.company.office365.teams.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.teams.dao.TabDao;
import com.company.office365.teams.dao.model.TabRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class TabDaoImpl extends AbstractDao<TabRow> implements TabDao {
    public TabDaoImpl() {
        super("com/company/office365/teams/script/tab/%s");
    }

    @Override
    public List<TabRow> getRecursive(TabRow row, DaoCriteria.Builder criteria) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(row);
        // The caller's row is changed here: its ID becomes an empty list, so the row should not be
        // reused expecting its old ID.
        row.setColumnValue(TabRow.ID_INDEX, Collections.emptyList());

        String mainQuery = RowUtils.createSelect(row, criteria
                .setFilterColumns(RowUtils.buildColumns(row, new int[]{TabRow.ID_INDEX, TabRow.STATUS_INDEX}))
                .setOrderColumns(RowUtils.buildColumns(TabRow.class, new int[]{TabRow.DISPLAY_NAME_INDEX}))
                .setOrder(Ordering.ASC));

        return getSessionFactory().getDaoFactory().getSystemDao().query(getRecursive(mainQuery, row, TabRow.CHANNEL_ID_INDEX), params, RowUtils.createMapper(getEmptyRow()));
    }

    private String getRecursive(String query, TabRow row, int index) {

        boolean[] filterColumns = RowUtils.buildColumns(row, new int[]{TabRow.POINT_ID_INDEX, index});
        // Without a channel, tabs of every channel under the point remain in the sub-select.
        if (!row.hasValue(index)) {
            filterColumns = RowUtils.buildColumns(row, new int[]{TabRow.POINT_ID_INDEX});
        }

        String subQuery = RowUtils.createSelect(row, DaoCriteria.newBuilder()
                .setFilterColumns(filterColumns)
                .setGroupColumns(RowUtils.buildColumns(row, new int[]{TabRow.EXTERNAL_ID_INDEX}))
                .setMaxColumns(RowUtils.buildColumns(row, new int[]{TabRow.ID_INDEX}))
                .setOrderColumns(RowUtils.buildColumns(row, new int[0])));

        // Embed the sub-select (minus its last character) in place of the id placeholder
        subQuery = subQuery.substring(0, subQuery.length() - 1);
        return query.replace(":TabId", subQuery);
    }
}
