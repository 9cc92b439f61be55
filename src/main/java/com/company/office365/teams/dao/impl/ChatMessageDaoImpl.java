/*
 * Reads chat messages with one row per external message id, choosing the highest ID in each group,
 * either as a list ordered by modification or creation time or as a count. All three public
 * methods follow the same order: take parameters from the row, clear its ID column, build an outer
 * select filtered on ID and status, then let the shared static helper splice the grouped
 * sub-select into the ID placeholder. Unlike the other DAOs here, the helper can narrow by channel
 * and reply target at once.
 */
package com.company.office365.teams.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.teams.dao.ChatMessageDao;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class ChatMessageDaoImpl extends AbstractDao<ChatMessageRow> implements ChatMessageDao {

    public ChatMessageDaoImpl() {
        super("com/company/office365/teams/script/message/%s");
    }

    @Override
    public long getRecursiveCount(ChatMessageRow row) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(row);
        row.setColumnValue(ChatMessageRow.ID_INDEX, Collections.emptyList());

        // Only ID is counted and no order columns are given, so the single long result is the
        // number of highest-ID messages per external id that match status and the sub-select.
        String mainQuery = RowUtils.createSelect(row, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(ChatMessageRow.class, new int[0]))
                .setCountColumns(RowUtils.buildColumns(ChatMessageRow.class, new int[]{ChatMessageRow.ID_INDEX}))
                .setFilterColumns(RowUtils.buildColumns(row, new int[]{ChatMessageRow.ID_INDEX, ChatMessageRow.STATUS_INDEX})));

        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(getRecursive(mainQuery, row), params, long.class);
    }

    @Override
    public List<ChatMessageRow> getRecursive(ChatMessageRow row, DaoCriteria.Builder criteria) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(row);
        row.setColumnValue(ChatMessageRow.ID_INDEX, Collections.emptyList());

        String mainQuery = RowUtils.createSelect(row, criteria
                .setFilterColumns(RowUtils.buildColumns(row, new int[]{ChatMessageRow.ID_INDEX, ChatMessageRow.STATUS_INDEX}))
                .setOrderColumns(RowUtils.buildColumns(ChatMessageRow.class, new int[]{ChatMessageRow.MODIFIED_INDEX}))
                .setOrder(Ordering.ASC));

        return getSessionFactory().getDaoFactory().getSystemDao().query(getRecursive(mainQuery, row), params, RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<ChatMessageRow> getRecursiveByCreated(ChatMessageRow row, DaoCriteria.Builder criteria) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(row);
        row.setColumnValue(ChatMessageRow.ID_INDEX, Collections.emptyList());

        // Differs from getRecursive only in ordering on created instead of modified; both
        // overwrite the filter columns in the caller's builder.
        String mainQuery = RowUtils.createSelect(row, criteria
                .setFilterColumns(RowUtils.buildColumns(row, new int[]{ChatMessageRow.ID_INDEX, ChatMessageRow.STATUS_INDEX}))
                .setOrderColumns(RowUtils.buildColumns(ChatMessageRow.class, new int[]{ChatMessageRow.CREATED_INDEX}))
                .setOrder(Ordering.ASC));

        String query = getRecursive(mainQuery, row);
        return getSessionFactory().getDaoFactory().getSystemDao().query(query, params, RowUtils.createMapper(getEmptyRow()));
    }

    private static String getRecursive(String query, ChatMessageRow row) {
        List<Integer> indexList = new ArrayList<>();
        indexList.add(ChatMessageRow.POINT_ID_INDEX);

        // Point is always a filter; channel and reply-to external id are added only when the row
        // holds them. For example, a row with a channel but no reply target gives filters on point
        // and channel.
        if (row.hasValue(ChatMessageRow.CHANNEL_ID_INDEX)) {
            indexList.add(ChatMessageRow.CHANNEL_ID_INDEX);
        }
        if (row.hasValue(ChatMessageRow.REPLY_TO_EXTERNAL_ID_INDEX)) {
            indexList.add(ChatMessageRow.REPLY_TO_EXTERNAL_ID_INDEX);
        }

        // The list becomes a primitive array because buildColumns is called with an int[] here.
        int[] indexes = indexList.stream().mapToInt(Integer::intValue).toArray();

        String subQuery = RowUtils.createSelect(row, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(row, indexes))
                .setGroupColumns(RowUtils.buildColumns(row, new int[]{ChatMessageRow.EXTERNAL_ID_INDEX}))
                .setMaxColumns(RowUtils.buildColumns(row, new int[]{ChatMessageRow.ID_INDEX}))
                .setOrderColumns(RowUtils.buildColumns(row, new int[0])));

        // Embed the sub-select (minus its last character) in place of the id placeholder
        subQuery = subQuery.substring(0, subQuery.length() - 1);
        return query.replace(":ChatMessageId", subQuery);
    }
}
