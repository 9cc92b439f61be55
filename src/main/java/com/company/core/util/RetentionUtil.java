package com.company.core.util;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.util.Arrays;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Merging the rows of a deleted point into the point after it.
 */
public final class RetentionUtil {

    private RetentionUtil() {
    }

    /**
     * Moves every row of the class from one point to the other.
     */
    public static void moveItems(SessionFactory<?, ?> sessionFactory, PointRow fromPointRow, PointRow toPointRow,
                                 Class<? extends Row> rowClass, int idIndex, int pointIdIndex) {
        Row row = RowUtils.newRow(rowClass);
        sessionFactory.getDaoFactory().getSystemDao().ensureTable(row);
        String pointColumn = row.getColumnNames()[pointIdIndex];
        sessionFactory.getDaoFactory().getSystemDao().update("UPDATE " + row.getTableName() + " SET " + pointColumn
                        + " = :To WHERE " + pointColumn + " = :From",
                new MapSqlParameterSource("To", toPointRow.getId()).addValue("From", fromPointRow.getId()));
    }

    /**
     * Keeps the newest row of each external id at the point. A point that has become the first of
     * its chain also drops its DELETE rows, which hide nothing any more.
     */
    public static void cleanupDuplicatedRows(SessionFactory<?, ?> sessionFactory, PointRow pointRow, Dao<?> dao,
                                             Class<? extends Row> rowClass, int idIndex, int pointIdIndex,
                                             int statusIndex) {
        Row row = RowUtils.newRow(rowClass);
        String[] names = row.getColumnNames();
        String table = row.getTableName();
        String id = names[idIndex];
        String point = names[pointIdIndex];
        String external = names[Arrays.asList(row.getCommonIndexes()).indexOf(IndexDefinition.EXTERNAL_ID)];
        MapSqlParameterSource params = new MapSqlParameterSource("Point", pointRow.getId())
                .addValue("Status", RowUtils.toDb(row, statusIndex, Status.DELETE));
        sessionFactory.getDaoFactory().getSystemDao().update("DELETE FROM " + table + " WHERE " + point
                + " = :Point AND " + id + " NOT IN (SELECT MAX(" + id + ") FROM " + table + " WHERE " + point
                + " = :Point GROUP BY " + external + ")", params);
        if (pointRow.getParentId() == null) {
            sessionFactory.getDaoFactory().getSystemDao().update("DELETE FROM " + table + " WHERE " + point
                    + " = :Point AND " + names[statusIndex] + " = :Status", params);
        }
    }
}
