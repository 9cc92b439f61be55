/*
 * Keeps one drive item's values in a single object array whose positions are the INDEX constants.
 * The four parallel arrays give each position its column name, Java class, JDBC type and shared
 * role. Generic code reads these arrays to build tables and SQL: RetentionUtil finds the point,
 * status and external id columns by position. DriveItemDao marks a root item by setting the parent
 * position to Row.NULL_VALUE. The parent and drive columns hold external ids, so they match rows
 * of the same item or drive in other points.
 */
package com.company.office365.onedrive.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

import static java.sql.JDBCType.BIGINT;
import static java.sql.JDBCType.BOOLEAN;
import static java.sql.JDBCType.CHAR;
import static java.sql.JDBCType.TIMESTAMP;
import static java.sql.JDBCType.VARCHAR;

/**
 * A folder or a file of a drive in one point. Its parent and drive are named by their external
 * ids, which stay the same across points; the parent is null for an item at the drive's root.
 */
public class DriveItemRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    /**
     * Each index is a position in the value array and in every column array below, so all of them
     * must change together. For example, PARENT_ID_INDEX 3 gives column "ParentId", class String
     * and type VARCHAR.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int NAME_INDEX = 2;
    public static final int PARENT_ID_INDEX = 3;
    public static final int CONTAINER_INDEX = 4;
    public static final int SIZE_INDEX = 5;
    public static final int MODIFIED_INDEX = 6;
    public static final int CHECKSUM_INDEX = 7;
    public static final int STATUS_INDEX = 8;
    public static final int DRIVE_ID_INDEX = 9;
    public static final int CTAG_INDEX = 10;
    public static final int POINT_ID_INDEX = 11;

    public static final String TABLE_NAME = "Office365DriveItems";
    /**
     * The names are in index order and are used as the SQL column names. The column "DriveId" here
     * holds the drive's external id, not the internal id of a DriveRow.
     */
    public static final String[] COLUMN_NAMES = {"DriveItemId", "ExternalDriveItemId", "Name", "ParentId",
            "IsContainer", "Size", "Modified", "Checksum", "Status", "DriveId", "CTag", "PointId"};
    /**
     * Status is the enum on the Java side but CHAR in the database. IsContainer is Boolean/BOOLEAN
     * and Size is Long/BIGINT.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class,
            Boolean.class, Long.class, Timestamp.class, String.class, Status.class, String.class, String.class,
            String.class};
    public static final JDBCType[] COLUMN_TYPES = {VARCHAR, VARCHAR, VARCHAR, VARCHAR, BOOLEAN, BIGINT, TIMESTAMP,
            VARCHAR, CHAR, VARCHAR, VARCHAR, VARCHAR};
    /**
     * Marks the columns that shared code looks up by role, and null means no role. RetentionUtil
     * takes indexOf(EXTERNAL_ID), which is 1, and so groups duplicates by "ExternalDriveItemId".
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID,
            null, null, null, null, null, IndexDefinition.CHECKSUM, IndexDefinition.STATUS, null, null,
            IndexDefinition.POINT_ID};

    public DriveItemRow() {
        // Makes twelve slots, one per column, and all of them are null until they are set.
        super(new Object[COLUMN_NAMES.length]);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public String getExternalId() {
        return getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setExternalId(String value) {
        setColumnValue(EXTERNAL_ID_INDEX, value);
    }

    public String getName() {
        return getGenericColumnValue(NAME_INDEX);
    }

    public void setName(String value) {
        setColumnValue(NAME_INDEX, value);
    }

    public String getParentId() {
        return getGenericColumnValue(PARENT_ID_INDEX);
    }

    public void setParentId(String value) {
        setColumnValue(PARENT_ID_INDEX, value);
    }

    /**
     * A null column reads as false, the same as a stored false.
     */
    public boolean isContainer() {
        return Boolean.TRUE.equals(getGenericColumnValue(CONTAINER_INDEX));
    }

    public void setContainer(Boolean value) {
        setColumnValue(CONTAINER_INDEX, value);
    }

    public Long getSize() {
        return getGenericColumnValue(SIZE_INDEX);
    }

    public void setSize(Long value) {
        setColumnValue(SIZE_INDEX, value);
    }

    public Timestamp getModified() {
        return getGenericColumnValue(MODIFIED_INDEX);
    }

    public void setModified(Timestamp value) {
        setColumnValue(MODIFIED_INDEX, value);
    }

    public String getChecksum() {
        return getGenericColumnValue(CHECKSUM_INDEX);
    }

    public void setChecksum(String value) {
        setColumnValue(CHECKSUM_INDEX, value);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    public void setStatus(Status value) {
        setColumnValue(STATUS_INDEX, value);
    }

    public String getDriveId() {
        return getGenericColumnValue(DRIVE_ID_INDEX);
    }

    public void setDriveId(String value) {
        setColumnValue(DRIVE_ID_INDEX, value);
    }

    public void setCTag(String value) {
        setColumnValue(CTAG_INDEX, value);
    }

    public String getPointId() {
        return getGenericColumnValue(POINT_ID_INDEX);
    }

    public void setPointId(String value) {
        setColumnValue(POINT_ID_INDEX, value);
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
        // The key is the internal id column alone, and a new array is returned on each call.
        return new int[]{ID_INDEX};
    }

    @Override
    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    @Override
    public String getIdSuffix() {
        return "DI";
    }

    @Override
    public DriveItemRow newInstance() {
        return new DriveItemRow();
    }
}
