package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;

import java.util.List;
import java.util.function.Consumer;

/**
 * The operations every repository table offers. A filter row selects by its set columns.
 */
public interface Dao<R extends Row> {

    R get(R filter);

    R getFirstRow(String scriptName, PointRow pointRow, String paramName, Object value);

    List<R> getRows(R filter, DaoCriteria criteria);

    /**
     * The newest version of every row across the point and its parents, DELETE rows included.
     */
    List<R> getRecursiveFull(PointRow pointRow, DaoCriteria criteria);

    void save(R row);

    void save(List<R> rows);

    int saveTotal(List<R> rows);

    /**
     * Loads the state at the parent point into the temporary set: the newest version of each row
     * that was not deleted.
     */
    void prepareTempLastSavepoint(PointRow pointRow);

    List<R> getTempLastSavepoint(List<String> externalIds);

    void deleteTempLastSavepoint(List<String> ids);

    /**
     * Hands each row left in the temporary set to the consumer, saves it and empties the set.
     */
    void writeRemaining(Consumer<R> mutate);

    void markDeleted();

    List<R> search(PointRow pointRow, String column, String value, String searchColumn, String pattern);

    List<R> searchBySearchText(PointRow pointRow, String column, String value, String pattern);
}
