package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.data.SessionFactory;
import com.company.core.log.Log;
import com.company.core.util.RowWrapper;
import com.company.office365.outlook.dao.OutlookDao;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class OutlookUtil {

    private OutlookUtil() {
    }

    /**
     * Logs, for each new row that replaces a row of the last savepoint, which of the checksum
     * columns changed.
     */
    public static <T extends Row> void showDifferenceRows(SessionFactory<?, ?> sessionFactory, OutlookDao<T> dao, List<T> existRows,
                                              List<T> newRows, int[] checksumIndexes, int keyIndex) {
        for (T newRow : newRows) {
            Row row = (Row) newRow;
            for (T existRow : existRows) {
                Row exist = (Row) existRow;
                if (!Objects.equals(exist.getGenericColumnValue(keyIndex), row.getGenericColumnValue(keyIndex))) {
                    continue;
                }
                List<String> changed = new ArrayList<>();
                for (int index : checksumIndexes) {
                    if (!Objects.equals(exist.getGenericColumnValue(index), row.getGenericColumnValue(index))) {
                        changed.add(row.getColumnNames()[index]);
                    }
                }
                sessionFactory.info("Changed {} {}: {}", row.getTableName(), describe(row), changed);
            }
        }
    }

    public static <T extends Row> void showDifference(SessionFactory<?, ?> sessionFactory, OutlookDao<T> dao, List<T> existRows,
                                          List<RowWrapper<T>> wrappers, int[] checksumIndexes, int keyIndex) {
        showDifferenceRows(sessionFactory, dao, existRows,
                wrappers.stream().map(RowWrapper::getRow).collect(Collectors.toList()), checksumIndexes, keyIndex);
    }

    /**
     * Hands each row of the last savepoint that this run did not see to mutate, which makes it a
     * DELETE row of the point, and saves it.
     *
     * @param minimalCount the count up to which the written rows are not logged
     */
    public static <T extends Row> void writeRemainingAsDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                   OutlookDao<T> dao, int minimalCount, Consumer<T> mutate,
                                                   String name) {
        int[] count = {0};
        dao.writeRemaining(row -> {
            mutate.accept(row);
            count[0]++;
        });
        if (count[0] > minimalCount) {
            sessionFactory.info("Marked {} {} as deleted in point {}", count[0], name, pointRow.getId());
        }
    }

    /**
     * The delta link stored for the key by the nearest of the point and its parents.
     */
    public static String getDeltaLink(SessionFactory<?, ?> sessionFactory, PointRow pointRow, String key) {
        return getAttribute(sessionFactory, pointRow, AttributeCode.DELTA_LINK, key);
    }

    /**
     * The last-modified time stored for the team by the nearest of the point and its parents.
     */
    public static String getLastModified(SessionFactory<?, ?> sessionFactory, PointRow pointRow, String teamId) {
        return getAttribute(sessionFactory, pointRow, AttributeCode.DELTA_BY_LAST_MODIFIED, teamId);
    }

    private static String getAttribute(SessionFactory<?, ?> sessionFactory, PointRow pointRow, AttributeCode code,
                                       String key) {
        for (String pointId : sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId())) {
            PointAttributeRow filter = new PointAttributeRow();
            filter.setPointId(pointId);
            filter.setCode(code);
            for (PointAttributeRow attribute : sessionFactory.getDaoFactory().getPointAttributeDao()
                    .getRows(filter, DaoCriteria.newBuilder())) {
                if (attribute.getStringValue() != null && attribute.getStringValue().startsWith(key + "|")) {
                    return attribute.getStringValue().substring(key.length() + 1);
                }
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String describe(Row row) {
        for (Log log : ApplicationContextProvider.getBeansOfType(Log.class)) {
            if (log.getType().isInstance(row)) {
                return log.toString(row);
            }
        }
        return row.toVid();
    }
}
