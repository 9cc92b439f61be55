/*
 * Holds one drive at one point, laid out like DriveItemRow. It has one value array indexed by the
 * INDEX constants and parallel arrays of names, classes, JDBC types and shared roles. Several
 * columns, such as type, creation time, relationship, web URL and quotas, have only setters here.
 * DriveItemDao reads a DriveRow by internal id and filters items by its external id.
 */
package com.company.office365.onedrive.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

import static java.sql.JDBCType.BIGINT;
import static java.sql.JDBCType.CHAR;
import static java.sql.JDBCType.TIMESTAMP;
import static java.sql.JDBCType.VARCHAR;

/**
 * A drive in one point.
 */
public class DriveRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    /**
     * These positions index the value array and every column array below, so a change must be made
     * to all of them. For example, RELATIONSHIP_INDEX 5 gives "Relationship", DriveRelationship
     * and VARCHAR.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int NAME_INDEX = 2;
    public static final int DRIVE_TYPE_INDEX = 3;
    public static final int CREATED_INDEX = 4;
    public static final int RELATIONSHIP_INDEX = 5;
    public static final int WEB_URL_INDEX = 6;
    public static final int CHECKSUM_INDEX = 7;
    public static final int STATUS_INDEX = 8;
    public static final int QUOTA_TOTAL_INDEX = 9;
    public static final int QUOTA_USED_INDEX = 10;
    public static final int POINT_ID_INDEX = 11;

    public static final String TABLE_NAME = "Office365Drives";
    /**
     * Here "DriveId" is this row's own internal id column. In DriveItemRow the column of that name
     * holds the drive's external id.
     */
    public static final String[] COLUMN_NAMES = {"DriveId", "ExternalDriveId", "Name", "DriveType", "Created",
            "Relationship", "WebUrl", "Checksum", "Status", "QuotaTotal", "QuotaUsed", "PointId"};
    /**
     * Relationship holds the DriveRelationship enum and is stored as VARCHAR. Created is a
     * Timestamp stored as TIMESTAMP. The quota counts are Long and stored as BIGINT.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class,
            Timestamp.class, DriveRelationship.class, String.class, String.class, Status.class, Long.class, Long.class,
            String.class};
    public static final JDBCType[] COLUMN_TYPES = {VARCHAR, VARCHAR, VARCHAR, VARCHAR, TIMESTAMP, VARCHAR, VARCHAR,
            VARCHAR, CHAR, BIGINT, BIGINT, VARCHAR};
    /**
     * Shared roles sit at the same positions as in DriveItemRow: internal id 0, external id 1,
     * checksum 7, status 8 and point id 11.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID,
            null, null, null, null, null, IndexDefinition.CHECKSUM, IndexDefinition.STATUS, null, null,
            IndexDefinition.POINT_ID};

    /**
     * Makes twelve slots, one per column, and all of them start null.
     */
    public DriveRow() {
        super(new Object[COLUMN_NAMES.length]);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setId(String value) {
        setColumnValue(ID_INDEX, value);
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

    /**
     * These columns are written through setters only; nothing shown reads them back from this
     * class.
     */
    public void setDriveType(String value) {
        setColumnValue(DRIVE_TYPE_INDEX, value);
    }

    public void setCreated(Timestamp value) {
        setColumnValue(CREATED_INDEX, value);
    }

    public void setRelationship(DriveRelationship value) {
        setColumnValue(RELATIONSHIP_INDEX, value);
    }

    public void setWebUrl(String value) {
        setColumnValue(WEB_URL_INDEX, value);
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

    public void setQuotaTotal(Long value) {
        setColumnValue(QUOTA_TOTAL_INDEX, value);
    }

    public void setQuotaUsed(Long value) {
        setColumnValue(QUOTA_USED_INDEX, value);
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
        // The primary key is the internal id column alone, and a new array is returned on each
        // call.
        return new int[]{ID_INDEX};
    }

    @Override
    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    @Override
    public String getIdSuffix() {
        return "DR";
    }

    @Override
    public DriveRow newInstance() {
        return new DriveRow();
    }
}
