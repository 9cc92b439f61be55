/*
 * Generic versioned table access for one row class, built on the session's SystemDao. Each saved
 * row is a new version: column 0 is its id, and the greatest id per external id within a point and
 * its ancestors is taken as the current version. Searches and listings first find those newest
 * ids, then load the rows. A second flow runs in order: prepareTempLastSavepoint loads the parent
 * state, callers remove what they saw again, then writeRemaining or markDeleted saves what is
 * left. DaoFactory creates each instance and must set the session factory before any query runs.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.FileUtils;
import com.company.product.util.ResourceUtils;
import com.company.product.util.RowUtils;

import java.lang.reflect.ParameterizedType;
import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * The table of one row class in the session's repository. Which column holds the external id,
 * the point id and the status comes from the row's common indexes.
 */
public abstract class AbstractDao<R extends Row> implements Dao<R> {

    /**
     * A String.format pattern with one %s that getFirstRow fills with the script name to find the
     * script resource.
     */
    private final String scriptPathFormat;
    /**
     * Taken from the subclass's generic declaration, so a subclass must extend AbstractDao with a
     * concrete row type.
     */
    private final Class<R> rowClass;
    /**
     * Set by DaoFactory after construction; every query goes through it, so it must be set before
     * any query runs.
     */
    private SessionFactory<?, ?> sessionFactory;
    /**
     * Keyed by external id and kept in insertion order, so writeRemaining saves the rows in the
     * order they were loaded.
     */
    private final Map<String, R> tempLastSavepoint = new LinkedHashMap<>();
    /**
     * The point given to the last prepareTempLastSavepoint call; markDeleted writes its DELETE
     * rows to this point.
     */
    private PointRow tempPoint;

    @SuppressWarnings("unchecked")
    protected AbstractDao(String scriptPathFormat) {
        this.scriptPathFormat = scriptPathFormat;
        this.rowClass = (Class<R>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @SuppressWarnings("unchecked")
    public R getEmptyRow() {
        // A new row on each call, so callers may fill it as a filter without affecting other
        // calls.
        return (R) RowUtils.newRow(rowClass);
    }

    protected SystemDao getSystemDao() {
        return sessionFactory.getDaoFactory().getSystemDao();
    }

    public R get(String id) {
        R filter = getEmptyRow();
        // Column 0 holds the row id, so this looks up one version by its id.
        filter.setColumnValue(0, id);
        return get(filter);
    }

    @Override
    public R get(R filter) {
        // Limit 1 returns the first row of the select, or null when nothing matches.
        List<R> rows = getRows(filter, DaoCriteria.newBuilder().setLimit(1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Runs a script of this table's script folder. It may use the given parameter, :PointId (the
     * point) and :PointIds (the point and its parents).
     */
    @Override
    public R getFirstRow(String scriptName, PointRow pointRow, String paramName, Object value) {
        String sql = FileUtils.readAll(ResourceUtils.read(String.format(scriptPathFormat, scriptName)));
        MapSqlParameterSource params = new MapSqlParameterSource(paramName, value)
                .addValue("PointId", pointRow.getId())
                .addValue("PointIds", getPointIds(pointRow));
        List<R> rows = getSystemDao().query(sql, params, RowUtils.createMapper(getEmptyRow()));
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<R> getRows(R filter, DaoCriteria criteria) {
        return getSystemDao().query(RowUtils.createSelect(filter, criteria), RowUtils.mapSqlParameters(filter),
                RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<R> getRecursiveFull(PointRow pointRow, DaoCriteria criteria) {
        List<String> ids = getNewestIds(getPointIds(pointRow));
        // Returns early so that an empty id list never reaches an IN clause.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        R filter = getEmptyRow();
        filter.setColumnValue(0, ids);
        return getRows(filter, criteria);
    }

    /**
     * The newest version of each row across the point and its parents that matches the filter,
     * without the deleted ones, paged by the criteria.
     */
    protected List<R> getLiveRows(PointRow pointRow, R filter, DaoCriteria criteria) {
        // The point column receives the whole ancestor id list, so the filter matches rows of any
        // point in the chain.
        filter.setColumnValue(index(IndexDefinition.POINT_ID), getPointIds(pointRow));
        // Selects the MAX id per external id with no ordering (all order flags false), giving one
        // newest id per external id.
        List<String> ids = getSystemDao().queryList(RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                        .setMaxColumns(RowUtils.buildColumns(filter, new int[]{0}))
                        .setGroupColumns(RowUtils.buildColumns(filter, new int[]{index(IndexDefinition.EXTERNAL_ID)}))
                        .setOrderColumns(new boolean[filter.getColumnNames().length])),
                RowUtils.mapSqlParameters(filter), String.class);
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        R live = getEmptyRow();
        live.setColumnValue(0, ids);
        // The status filter applies after the newest version is picked, so a row whose newest
        // version is DELETE drops out. It does not fall back to an older live version.
        live.setColumnValue(index(IndexDefinition.STATUS), Condition.create(Status.DELETE));
        return getRows(live, criteria);
    }

    @Override
    public void save(R row) {
        save(Collections.singletonList(row));
    }

    @Override
    public void save(List<R> rows) {
        if (rows.isEmpty()) {
            return;
        }
        // The table and column list come from the first row, so all rows in the list must be of
        // one class.
        R template = rows.get(0);
        String[] names = template.getColumnNames();
        // For names [Id, Name] this builds INSERT INTO <table> (Id, Name) VALUES (:Id, :Name),
        // bound once per row.
        String sql = "INSERT INTO " + template.getTableName() + " (" + String.join(", ", names) + ") VALUES (:"
                + String.join(", :", names) + ")";
        MapSqlParameterSource[] batch = rows.stream().map(row -> {
            MapSqlParameterSource params = new MapSqlParameterSource();
            JDBCType[] types = row.getColumnTypes();
            for (int i = 0; i < names.length; i++) {
                Object value = row.getGenericColumnValue(i);
                // Null is bound as null, and other values go through RowUtils.toDb. The column's
                // JDBC type number is always passed, so nulls are bound with a type.
                params.addValue(names[i], value == null ? null : RowUtils.toDb(row, i, value),
                        types[i].getVendorTypeNumber());
            }
            return params;
        }).toArray(MapSqlParameterSource[]::new);
        // All rows are sent in one batch.
        getSystemDao().batchUpdate(sql, batch);
    }

    /**
     * Removes the rows whose columns equal every set column of the filter.
     */
    public int delete(R filter) {
        List<String> conditions = new ArrayList<>();
        for (int i = 0; i < filter.getColumnNames().length; i++) {
            if (filter.hasValue(i)) {
                conditions.add(filter.getColumnNames()[i] + " = :" + filter.getColumnNames()[i]);
            }
        }
        // Only the filter's set columns become equality conditions joined by AND, bound by column
        // name.
        return getSystemDao().update("DELETE FROM " + filter.getTableName() + " WHERE " + String.join(" AND ", conditions),
                RowUtils.mapSqlParameters(filter));
    }

    @Override
    public int saveTotal(List<R> rows) {
        save(rows);
        // Returns the number of rows handed in, not a count reported by the database.
        return rows.size();
    }

    @Override
    public void prepareTempLastSavepoint(PointRow pointRow) {
        // Cleared on each call so that rows from a previously prepared point cannot leak into this
        // one.
        tempLastSavepoint.clear();
        tempPoint = pointRow;
        // A root point has no parent state, so the set stays empty and markDeleted writes nothing.
        if (pointRow.getParentId() == null) {
            return;
        }
        List<String> ids = getNewestIds(sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getParentId()));
        int externalIndex = index(IndexDefinition.EXTERNAL_ID);
        // Loads in chunks of 1000 ids to keep each IN list bounded; for example, 2500 ids run as
        // 0–1000, 1000–2000 and 2000–2500.
        for (int from = 0; from < ids.size(); from += 1000) {
            R filter = getEmptyRow();
            filter.setColumnValue(0, ids.subList(from, Math.min(ids.size(), from + 1000)));
            filter.setColumnValue(index(IndexDefinition.STATUS), Condition.create(Status.DELETE));
            for (R row : getRows(filter, DaoCriteria.newBuilder())) {
                // Newest ids are unique per external id, so each key is filled once.
                tempLastSavepoint.put(row.getGenericColumnValue(externalIndex), row);
            }
        }
    }

    @Override
    public List<R> getTempLastSavepoint(List<String> externalIds) {
        // External ids that are not in the set are skipped. The result follows the input order and
        // is a mutable list.
        return externalIds.stream().map(tempLastSavepoint::get).filter(row -> row != null)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public void deleteTempLastSavepoint(List<String> ids) {
        // Matches on the row id in column 0, not on the external id used as the map key.
        tempLastSavepoint.values().removeIf(row -> ids.contains((String) row.getGenericColumnValue(0)));
    }

    @Override
    public void writeRemaining(Consumer<R> mutate) {
        // Works on a copy. The set is emptied before saving, so if save throws, those rows are no
        // longer in the set.
        List<R> remaining = new ArrayList<>(tempLastSavepoint.values());
        tempLastSavepoint.clear();
        remaining.forEach(mutate);
        save(remaining);
    }

    /**
     * Saves each row left in the temporary set as a DELETE row of the point it was prepared for.
     */
    @Override
    public void markDeleted() {
        writeRemaining(row -> {
            ((AbstractRow) row).generateId(sessionFactory);
            // Depends on prepareTempLastSavepoint having set tempPoint first.
            row.setColumnValue(index(IndexDefinition.POINT_ID), tempPoint.getId());
            row.setColumnValue(index(IndexDefinition.STATUS), Status.DELETE);
        });
    }

    /**
     * The live rows at the point whose column holds the value and whose search column contains
     * the pattern, ignoring case.
     */
    @Override
    public List<R> search(PointRow pointRow, String column, String value, String searchColumn, String pattern) {
        return searchAt(pointRow, column, value, Collections.singletonList(searchColumn), pattern);
    }

    /**
     * As search, over every text column that is not a key of the table.
     */
    @Override
    public List<R> searchBySearchText(PointRow pointRow, String column, String value, String pattern) {
        R row = getEmptyRow();
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < row.getColumnNames().length; i++) {
            // A column qualifies when it is a VARCHAR of String class, carries no common index and
            // its name does not end in "Id"; for example, "Name" qualifies and "OwnerId" does not.
            if (row.getColumnTypes()[i] == JDBCType.VARCHAR && row.getClasses()[i] == String.class
                    && row.getCommonIndexes()[i] == null && !row.getColumnNames()[i].endsWith("Id")) {
                columns.add(row.getColumnNames()[i]);
            }
        }
        return searchAt(pointRow, column, value, columns, pattern);
    }

    private List<R> searchAt(PointRow pointRow, String column, String value, List<String> searchColumns,
                             String pattern) {
        R row = getEmptyRow();
        String[] names = row.getColumnNames();
        List<String> known = Arrays.asList(names);
        // Column names are concatenated into the SQL, so they are checked against the row's own
        // names first; an unknown name throws.
        if (!known.contains(column) || !known.containsAll(searchColumns)) {
            throw CommonException.build("Unknown column of %s", row.getTableName());
        }
        String id = names[0];
        // Keeps the newest version per external id across the point chain, drops DELETE versions,
        // requires column = :Value and matches if any search column LIKE the pattern, ordered by
        // id.
        String sql = "SELECT * FROM " + row.getTableName() + " WHERE " + id + " IN (" + newestIdsSelect(row)
                + ") AND " + names[index(IndexDefinition.STATUS)] + " <> :Status AND " + column + " = :Value AND ("
                + searchColumns.stream().map(c -> "LOWER(" + c + ") LIKE :Pattern ESCAPE '\\'")
                .collect(Collectors.joining(" OR ")) + ") ORDER BY " + id;
        MapSqlParameterSource params = new MapSqlParameterSource("PointIds", getPointIds(pointRow))
                .addValue("Status", RowUtils.toDb(row, index(IndexDefinition.STATUS), Status.DELETE))
                .addValue("Value", value)
                .addValue("Pattern", "%" + pattern.toLowerCase().replace("\\", "\\\\").replace("%", "\\%")
                        .replace("_", "\\_") + "%");
        return getSystemDao().query(sql, params, RowUtils.createMapper(row));
    }

    private String newestIdsSelect(R row) {
        String[] names = row.getColumnNames();
        // Groups by external id within the :PointIds points and yields the greatest id of each
        // group.
        return "SELECT MAX(" + names[0] + ") FROM " + row.getTableName() + " WHERE "
                + names[index(IndexDefinition.POINT_ID)] + " IN (:PointIds) GROUP BY "
                + names[index(IndexDefinition.EXTERNAL_ID)];
    }

    /**
     * The id of the newest version of each external id among the points.
     */
    private List<String> getNewestIds(List<String> pointIds) {
        return getSystemDao().queryList(newestIdsSelect(getEmptyRow()), new MapSqlParameterSource("PointIds", pointIds),
                String.class);
    }

    private List<String> getPointIds(PointRow pointRow) {
        // The point first, then its ancestors; see PointDao.getAllParentIds.
        return sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
    }

    /**
     * The column of the row class that has the given common index.
     */
    protected int index(IndexDefinition definition) {
        // Scans the row's common indexes on each call and returns the first column tagged with the
        // definition; it throws when none is tagged.
        IndexDefinition[] indexes = getEmptyRow().getCommonIndexes();
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] == definition) {
                return i;
            }
        }
        throw CommonException.build("No %s column in %s", definition, getEmptyRow().getTableName());
    }
}
