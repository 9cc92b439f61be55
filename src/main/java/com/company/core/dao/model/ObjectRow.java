/*
 * Describes one row of the Objects table: three VARCHAR columns whose names, classes, types and
 * index definitions sit in parallel arrays. The accessors read these values by position.
 * SystemDao.ensureTable builds the table from the same arrays.
 */
package com.company.core.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

import static java.sql.JDBCType.VARCHAR;

/**
 * The item that points back up, for example a team, under its external id.
 */
public class ObjectRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "Objects";
    public static final String[] COLUMN_NAMES = {"ObjectId", "ExternalObjectId", "Name"};
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = {VARCHAR, VARCHAR, VARCHAR};
    /**
     * Index definitions by column. ensureTable creates a database index only for ExternalObjectId,
     * because column 0 is already the primary key.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID,
            null};

    public ObjectRow() {
        // The value array has one slot per column name, all null until set.
        super(new Object[COLUMN_NAMES.length]);
    }

    public String getId() {
        // Position 0 matches ObjectId in COLUMN_NAMES; every accessor position must follow the
        // order of the arrays.
        return getGenericColumnValue(0);
    }

    public void setId(String value) {
        setColumnValue(0, value);
    }

    public String getExternalId() {
        return getGenericColumnValue(1);
    }

    public void setExternalId(String value) {
        setColumnValue(1, value);
    }

    public String getName() {
        return getGenericColumnValue(2);
    }

    public void setName(String value) {
        setColumnValue(2, value);
    }

    @Override
    public Class<?>[] getClasses() {
        return COLUMN_CLASSES;
    }

    @Override
    public JDBCType[] getColumnTypes() {
        return COLUMN_TYPES;
    }

    @Override
    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public int[] getPrimaryIndexes() {
        // A new array on each call, naming only ObjectId as the primary key.
        return new int[]{0};
    }

    @Override
    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    @Override
    public String getIdSuffix() {
        return "OB";
    }

    @Override
    public ObjectRow newInstance() {
        return new ObjectRow();
    }
}
