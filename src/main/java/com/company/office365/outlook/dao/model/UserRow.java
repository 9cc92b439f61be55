/*
 * Describes one row of the fifteen-column OutlookUsers table, each value held by its position in
 * the values array. The *_INDEX constants give the positions that have accessors. GivenName,
 * Surname, JobTitle, Department, OfficeLocation and MobilePhone have none, Checksum can only be
 * set here, and UserId can only be read. The names, classes, JDBC types and common indexes arrays
 * run in parallel and must stay in step with these constants.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

import static java.sql.JDBCType.CHAR;
import static java.sql.JDBCType.VARCHAR;

/**
 * A user of the tenant, such as a member of a team, in one point.
 */
public class UserRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    public static final int ID_INDEX = 0;
    public static final int PRINCIPAL_NAME_INDEX = 1;
    public static final int MAIL_INDEX = 2;
    /**
     * Position 4 is the Type column; position 3, GivenName, has no accessor.
     */
    public static final int TYPE_INDEX = 4;
    /**
     * Position 10 is ExternalUserId; positions 5 to 9 have no accessors.
     */
    public static final int EXTERNAL_ID_INDEX = 10;
    public static final int POINT_ID_INDEX = 11;
    public static final int CHECKSUM_INDEX = 12;
    public static final int STATUS_INDEX = 13;
    public static final int DISPLAY_NAME_INDEX = 14;

    public static final String TABLE_NAME = "OutlookUsers";
    public static final String[] COLUMN_NAMES = {"UserId", "PrincipalName", "Mail", "GivenName", "Type", "Surname",
            "JobTitle", "Department", "OfficeLocation", "MobilePhone", "ExternalUserId", "PointId", "Checksum",
            "Status", "DisplayName"};
    /**
     * Type holds a UserType and Status holds a Status; every other column is a String.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class,
            UserType.class, String.class, String.class, String.class, String.class, String.class, String.class,
            String.class, String.class, Status.class, String.class};
    /**
     * Only Status, at position 13, is a CHAR column; the rest are VARCHAR.
     */
    public static final JDBCType[] COLUMN_TYPES = {VARCHAR, VARCHAR, VARCHAR, VARCHAR, VARCHAR, VARCHAR, VARCHAR,
            VARCHAR, VARCHAR, VARCHAR, VARCHAR, VARCHAR, VARCHAR, CHAR, VARCHAR};
    /**
     * The indexed columns are UserId as the internal id, then ExternalUserId, PointId, Checksum
     * and Status at positions 10 to 13; the rest have no index.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, null, null, null, null,
            null, null, null, null, IndexDefinition.EXTERNAL_ID, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM,
            IndexDefinition.STATUS, null};

    public UserRow() {
        // One slot per column, each null until it is set.
        super(new Object[COLUMN_NAMES.length]);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public String getPrincipalName() {
        return getGenericColumnValue(PRINCIPAL_NAME_INDEX);
    }

    public void setPrincipalName(String value) {
        setColumnValue(PRINCIPAL_NAME_INDEX, value);
    }

    public String getMail() {
        return getGenericColumnValue(MAIL_INDEX);
    }

    public void setMail(String value) {
        setColumnValue(MAIL_INDEX, value);
    }

    public UserType getType() {
        return getGenericColumnValue(TYPE_INDEX);
    }

    public void setType(UserType value) {
        setColumnValue(TYPE_INDEX, value);
    }

    public String getExternalId() {
        return getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setExternalId(String value) {
        setColumnValue(EXTERNAL_ID_INDEX, value);
    }

    public String getPointId() {
        return getGenericColumnValue(POINT_ID_INDEX);
    }

    public void setPointId(String value) {
        setColumnValue(POINT_ID_INDEX, value);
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

    public String getDisplayName() {
        return getGenericColumnValue(DISPLAY_NAME_INDEX);
    }

    public void setDisplayName(String value) {
        setColumnValue(DISPLAY_NAME_INDEX, value);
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
        // UserId alone is the key.
        return new int[]{ID_INDEX};
    }

    @Override
    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    @Override
    public String getIdSuffix() {
        return "US";
    }

    @Override
    public UserRow newInstance() {
        return new UserRow();
    }
}
