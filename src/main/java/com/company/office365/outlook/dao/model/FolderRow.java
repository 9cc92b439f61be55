/*
 * Describes one row of the OutlookFolders table: FolderId, the primary key, and DisplayName, both
 * VARCHAR. The accessors read and write by position in the values array, so the names, classes,
 * types and indexes arrays must keep the same order and length.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

import static java.sql.JDBCType.VARCHAR;

/**
 * A folder that groups items for browsing.
 */
public class FolderRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "OutlookFolders";
    public static final String[] COLUMN_NAMES = {"FolderId", "DisplayName"};
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = {VARCHAR, VARCHAR};
    /**
     * There is one entry per column: FolderId carries the internal id index and DisplayName has
     * none.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null};

    public FolderRow() {
        // One slot per column, each null until it is set.
        super(new Object[COLUMN_NAMES.length]);
    }

    public String getId() {
        return getGenericColumnValue(0);
    }

    public void setId(String value) {
        setColumnValue(0, value);
    }

    public String getDisplayName() {
        return getGenericColumnValue(1);
    }

    public void setDisplayName(String value) {
        setColumnValue(1, value);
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
        // Position 0, FolderId, is the key.
        return new int[]{0};
    }

    @Override
    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    @Override
    public String getIdSuffix() {
        return "FO";
    }

    @Override
    public FolderRow newInstance() {
        return new FolderRow();
    }
}
