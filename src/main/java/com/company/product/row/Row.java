package com.company.product.row;

import java.sql.JDBCType;

/**
 * A row of a repository table. Columns are addressed by index; the arrays returned by the
 * metadata getters list the columns in index order.
 */
public interface Row {

    /**
     * A filter value that means "column IS NULL".
     */
    Object NULL_VALUE = new Object() {
        @Override
        public String toString() {
            return "NULL";
        }
    };

    /**
     * Separates the table name from the id in a vid.
     */
    String VID_SEPARATOR = ":";

    /**
     * The value of a column, or null when it is not set or is {@link #NULL_VALUE}.
     */
    <V> V getGenericColumnValue(int index);

    /**
     * The stored value as it is, filters included.
     */
    Object getColumnValue(int index);

    void setColumnValue(int index, Object value);

    boolean hasValue(int index);

    Class<?>[] getClasses();

    JDBCType[] getColumnTypes();

    String[] getColumnNames();

    String getTableName();

    int[] getPrimaryIndexes();

    IndexDefinition[] getCommonIndexes();

    String getIdSuffix();

    Row newInstance();

    /**
     * The id of the row prefixed by its table name, for example "Office365Teams:123TG".
     */
    default String toVid() {
        return getTableName() + VID_SEPARATOR + getGenericColumnValue(0);
    }
}
