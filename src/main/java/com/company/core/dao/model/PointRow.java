/*
 * Describes one row of the Points table: a point, its ParentId, the ObjectId it belongs to, its
 * BackupType, a Version text, a DirectorId and a Created timestamp. The seven positions are shared
 * by the name, class and type arrays and by the accessors. SystemDao.ensureTable creates the table
 * from them with only the primary key index.
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.BackupType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

import static java.sql.JDBCType.TIMESTAMP;
import static java.sql.JDBCType.VARCHAR;

/**
 * A savepoint of one object: its id is the savepoint id that the request names.
 */
public class PointRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "Points";
    public static final String[] COLUMN_NAMES = {"PointId", "ParentId", "ObjectId", "Type", "Version", "DirectorId",
            "Created"};
    /**
     * Type is a BackupType in Java but VARCHAR in the database; Created is the only TIMESTAMP
     * column.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, BackupType.class,
            String.class, String.class, Timestamp.class};
    public static final JDBCType[] COLUMN_TYPES = {VARCHAR, VARCHAR, VARCHAR, VARCHAR, VARCHAR, VARCHAR, TIMESTAMP};
    /**
     * Only column 0 has an index definition, and it is the primary key, so ensureTable creates no
     * extra index on this table.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, null, null, null, null,
            null};

    public PointRow() {
        // Seven null slots, one per column.
        super(new Object[COLUMN_NAMES.length]);
    }

    public String getId() {
        return getGenericColumnValue(0);
    }

    public void setId(String value) {
        setColumnValue(0, value);
    }

    public String getParentId() {
        // Position 1. PipeProvider reads it when it looks for an unchanged blob in earlier points.
        return getGenericColumnValue(1);
    }

    public void setParentId(String value) {
        setColumnValue(1, value);
    }

    public String getObjectId() {
        return getGenericColumnValue(2);
    }

    public void setObjectId(String value) {
        setColumnValue(2, value);
    }

    public BackupType getType() {
        return getGenericColumnValue(3);
    }

    public void setType(BackupType value) {
        setColumnValue(3, value);
    }

    public String getVersion() {
        // Position 4, kept as text; Version.parse can compare such values part by part.
        return getGenericColumnValue(4);
    }

    public void setVersion(String value) {
        setColumnValue(4, value);
    }

    public String getDirectorId() {
        return getGenericColumnValue(5);
    }

    public void setDirectorId(String value) {
        setColumnValue(5, value);
    }

    public Timestamp getCreated() {
        return getGenericColumnValue(6);
    }

    public void setCreated(Timestamp value) {
        setColumnValue(6, value);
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
        return new int[]{0};
    }

    @Override
    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    @Override
    public String getIdSuffix() {
        // Suffix PT, distinct from the OB and PA of the other row classes.
        return "PT";
    }

    @Override
    public PointRow newInstance() {
        return new PointRow();
    }
}
