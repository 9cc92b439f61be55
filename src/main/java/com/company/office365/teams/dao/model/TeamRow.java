/*
 * Describes one row of the Office365Teams table as a nine-slot value array held by AbstractRow,
 * together with the static metadata the row hands back through its getters: column names, Java
 * classes, JDBC types, primary, nullable and not-null positions, and common indexes. All these
 * arrays are positional, so element i of each one describes the column whose *_INDEX constant
 * equals i. Typed setters and getters write and read one slot through setColumnValue and
 * getGenericColumnValue, casting on the way out. Both newInstance and me build an empty row.
 */
package com.company.office365.teams.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

import static java.sql.JDBCType.CHAR;
import static java.sql.JDBCType.TIMESTAMP;
import static java.sql.JDBCType.VARCHAR;

public class TeamRow extends AbstractRow {

    private static final long serialVersionUID = 4785068578833544275L;

    /**
     * Slot positions run 0 to 8 without gaps, so each constant doubles as the index into every
     * parallel array below; TOTAL_COLUMN_COUNT (9) sizes the value array and must move with any
     * added column.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int DISPLAY_NAME_INDEX = 2;
    public static final int DESCRIPTION_INDEX = 3;
    public static final int CREATED_INDEX = 4;
    public static final int DRIVE_ID_INDEX = 5;
    public static final int POINT_ID_INDEX = 6;
    public static final int CHECKSUM_INDEX = 7;
    public static final int STATUS_INDEX = 8;
    public static final int TOTAL_COLUMN_COUNT = 9;

    /**
     * Lists every slot in order, so it matches NOT_NULL_INDEXES element for element.
     */
    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, DISPLAY_NAME_INDEX, DESCRIPTION_INDEX,
            CREATED_INDEX, DRIVE_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    public static final String ID_SUFFIX = "TG";
    public static final String TABLE_NAME = "Office365Teams";
    public static final String ID_COLUMN_NAME = "TeamId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalTeamId";
    public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
    public static final String DESCRIPTION_COLUMN_NAME = "Description";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String DRIVE_ID_COLUMN_NAME = "DriveId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    /**
     * Ordered by slot, so COLUMN_NAMES[CREATED_INDEX] is "Created" and COLUMN_NAMES[STATUS_INDEX]
     * is "Status".
     */
    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, DISPLAY_NAME_COLUMN_NAME,
            DESCRIPTION_COLUMN_NAME, CREATED_COLUMN_NAME, DRIVE_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME,
            CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};

    /**
     * Java class per slot; the getter casts follow this array, for example slot 4 holds a
     * Timestamp and slot 8 a Status.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class,
            Timestamp.class, String.class, String.class, String.class, Status.class};

    /**
     * Status at slot 8 is the only CHAR column and Created at slot 4 the only TIMESTAMP; the other
     * seven are VARCHAR.
     */
    public static final JDBCType[] COLUMN_TYPES = {VARCHAR, VARCHAR, VARCHAR, VARCHAR, TIMESTAMP, VARCHAR, VARCHAR,
            VARCHAR, CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};

    /**
     * Empty because no column may be null, which agrees with NOT_NULL_INDEXES naming all nine
     * slots.
     */
    public static final int[] NULLABLE_INDEXES = new int[0];
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, DISPLAY_NAME_INDEX, DESCRIPTION_INDEX,
            CREATED_INDEX, DRIVE_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    /**
     * One entry per slot: slots 2 to 5 (display name, description, created, drive id) hold null
     * and get no common index, while slots 0, 1, 6, 7 and 8 map to a predefined IndexDefinition.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID,
            IndexDefinition.EXTERNAL_ID, null, null, null, null, IndexDefinition.POINT_ID,
            IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

    public TeamRow() {
        // Every slot starts as null and stays so until its setter runs, so a getter called before
        // its setter returns null.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String value) {
        setColumnValue(ID_INDEX, value);
    }

    public String getId() {
        // The cast expects the slot to hold a String or null; each typed getter below follows the
        // same pattern with its column's class.
        return (String) getGenericColumnValue(ID_INDEX);
    }

    public void setExternalId(String value) {
        setColumnValue(EXTERNAL_ID_INDEX, value);
    }

    public String getExternalId() {
        return (String) getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setDisplayName(String value) {
        setColumnValue(DISPLAY_NAME_INDEX, value);
    }

    public String getDisplayName() {
        return (String) getGenericColumnValue(DISPLAY_NAME_INDEX);
    }

    public void setDescription(String value) {
        setColumnValue(DESCRIPTION_INDEX, value);
    }

    public String getDescription() {
        return (String) getGenericColumnValue(DESCRIPTION_INDEX);
    }

    public void setCreated(Timestamp value) {
        setColumnValue(CREATED_INDEX, value);
    }

    public Timestamp getCreated() {
        return (Timestamp) getGenericColumnValue(CREATED_INDEX);
    }

    public void setDriveId(String value) {
        setColumnValue(DRIVE_ID_INDEX, value);
    }

    public String getDriveId() {
        return (String) getGenericColumnValue(DRIVE_ID_INDEX);
    }

    public void setPointId(String value) {
        setColumnValue(POINT_ID_INDEX, value);
    }

    public String getPointId() {
        return (String) getGenericColumnValue(POINT_ID_INDEX);
    }

    public void setChecksum(String value) {
        setColumnValue(CHECKSUM_INDEX, value);
    }

    public String getChecksum() {
        return (String) getGenericColumnValue(CHECKSUM_INDEX);
    }

    public void setStatus(Status value) {
        setColumnValue(STATUS_INDEX, value);
    }

    public Status getStatus() {
        return (Status) getGenericColumnValue(STATUS_INDEX);
    }

    /**
     * This getter and the ones below return the shared static arrays, not copies, so a change made
     * by a caller would be seen by every TeamRow.
     */
    public Class<?>[] getClasses() {
        return COLUMN_CLASSES;
    }

    public JDBCType[] getColumnTypes() {
        return COLUMN_TYPES;
    }

    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public int[] getPrimaryIndexes() {
        return PRIMARY_INDEXES;
    }

    public int[] getNullableIndexes() {
        return NULLABLE_INDEXES;
    }

    public int[] getNotNullIndexes() {
        return NOT_NULL_INDEXES;
    }

    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    @Override
    public TeamRow newInstance() {
        // Delegates to me(), so each call yields a new empty row; none of this row's values are
        // carried over.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static TeamRow me() {
        return new TeamRow();
    }
}
