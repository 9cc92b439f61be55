/*
 * Describes one row of the PointAttributes table, tied to a point through PointId and carrying an
 * AttributeCode, a numeric LongValue column and a text StringValue column. Its parallel arrays
 * give names, Java classes and database types by position. SystemDao.ensureTable creates the table
 * from these arrays.
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.AttributeCode;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

import static java.sql.JDBCType.BIGINT;
import static java.sql.JDBCType.VARCHAR;

/**
 * A count or a text that a backup records on its point.
 */
public class PointAttributeRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "PointAttributes";
    public static final String[] COLUMN_NAMES = {"PointAttributeId", "PointId", "Code", "LongValue", "StringValue"};
    /**
     * Code has the Java class AttributeCode but the database type VARCHAR; LongValue is a Long
     * stored as BIGINT.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, AttributeCode.class, Long.class,
            String.class};
    public static final JDBCType[] COLUMN_TYPES = {VARCHAR, VARCHAR, VARCHAR, BIGINT, VARCHAR};
    /**
     * Besides the primary key, ensureTable creates the index PointAttributes_PointId on column 1.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.POINT_ID,
            null, null, null};

    public PointAttributeRow() {
        // One null slot per column, five in all.
        super(new Object[COLUMN_NAMES.length]);
    }

    public String getId() {
        return getGenericColumnValue(0);
    }

    public String getPointId() {
        return getGenericColumnValue(1);
    }

    public void setPointId(String value) {
        setColumnValue(1, value);
    }

    public AttributeCode getCode() {
        // Reads position 2, Code; the accessor positions follow COLUMN_NAMES.
        return getGenericColumnValue(2);
    }

    public void setCode(AttributeCode value) {
        setColumnValue(2, value);
    }

    public void setLongValue(Long value) {
        setColumnValue(3, value);
    }

    public String getStringValue() {
        return getGenericColumnValue(4);
    }

    public void setStringValue(String value) {
        setColumnValue(4, value);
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
        // The id suffix of this row class; the other row classes here use OB and PT.
        return "PA";
    }

    @Override
    public PointAttributeRow newInstance() {
        return new PointAttributeRow();
    }
}
