/*
 * Maps one row of the Office365TeamChannels table onto twelve positional columns. These hold
 * identifiers, display text, a membership type, a creation time, a primary-channel flag, a drive
 * item reference, a team reference and the shared PointId, Checksum and Status columns. Each
 * accessor reads or writes one slot by its *_INDEX constant through AbstractRow. The static arrays
 * give, position by position, each column's name, Java class, JDBC type, null rule and common
 * index definition. Its ID column is named ChannelId and its external one ExternalChannelId, the
 * same names ChannelMetadataRow uses for two of its columns.
 */
package com.company.office365.teams.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.teams.gate.model.ChannelMembershipType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

public class ChannelRow extends AbstractRow {
  private static final long serialVersionUID = 6306140375850401413L;

  public static final int ID_INDEX = 0;
  public static final int EXTERNAL_ID_INDEX = 1;
  public static final int DISPLAY_NAME_INDEX = 2;
  public static final int DESCRIPTION_INDEX = 3;
  public static final int MEMBERSHIP_TYPE_INDEX = 4;
  public static final int CREATED_INDEX = 5;
  public static final int IS_PRIMARY_CHANNEL_INDEX = 6;
  public static final int EXTERNAL_DRIVE_ITEM_ID_INDEX = 7;
  public static final int TEAM_ID_INDEX = 8;
  public static final int POINT_ID_INDEX = 9;
  public static final int CHECKSUM_INDEX = 10;
  public static final int STATUS_INDEX = 11;
  /**
   * Twelve, the length every per-column array below must have; index 11, Status, is the last
   * column.
   */
  public static final int TOTAL_COLUMN_COUNT = 12;

  public static final int[] COLUMN_INDEXES = {
      ID_INDEX,
      EXTERNAL_ID_INDEX,
      DISPLAY_NAME_INDEX,
      DESCRIPTION_INDEX,
      MEMBERSHIP_TYPE_INDEX,
      CREATED_INDEX,
      IS_PRIMARY_CHANNEL_INDEX,
      EXTERNAL_DRIVE_ITEM_ID_INDEX,
      TEAM_ID_INDEX,
      POINT_ID_INDEX,
      CHECKSUM_INDEX,
      STATUS_INDEX
  };

  /**
   * Two-letter suffix that differs from the TM, CM and TT suffixes of the other row types in this
   * package.
   */
  public static final String ID_SUFFIX = "TC";
  public static final String TABLE_NAME = "Office365TeamChannels";
  public static final String ID_COLUMN_NAME = "ChannelId";
  public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalChannelId";
  public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
  public static final String DESCRIPTION_COLUMN_NAME = "Description";
  public static final String MEMBERSHIP_TYPE_COLUMN_NAME = "MembershipType";
  public static final String CREATED_COLUMN_NAME = "Created";
  public static final String IS_PRIMARY_CHANNEL_COLUMN_NAME = "IsPrimaryChannel";
  public static final String EXTERNAL_DRIVE_ITEM_ID_COLUMN_NAME = "ExternalDriveItemId";
  public static final String TEAM_ID_COLUMN_NAME = "TeamId";
  public static final String POINT_ID_COLUMN_NAME = "PointId";
  public static final String CHECKSUM_COLUMN_NAME = "Checksum";
  public static final String STATUS_COLUMN_NAME = "Status";

  public static final String[] COLUMN_NAMES = {
      ID_COLUMN_NAME,
      EXTERNAL_ID_COLUMN_NAME,
      DISPLAY_NAME_COLUMN_NAME,
      DESCRIPTION_COLUMN_NAME,
      MEMBERSHIP_TYPE_COLUMN_NAME,
      CREATED_COLUMN_NAME,
      IS_PRIMARY_CHANNEL_COLUMN_NAME,
      EXTERNAL_DRIVE_ITEM_ID_COLUMN_NAME,
      TEAM_ID_COLUMN_NAME,
      POINT_ID_COLUMN_NAME,
      CHECKSUM_COLUMN_NAME,
      STATUS_COLUMN_NAME
  };

  /**
   * MembershipType is kept as a ChannelMembershipType value, Created as a Timestamp and
   * IsPrimaryChannel as a boxed Boolean rather than a primitive.
   */
  public static final Class<?>[] COLUMN_CLASSES = {
      String.class,
      String.class,
      String.class,
      String.class,
      ChannelMembershipType.class,
      Timestamp.class,
      Boolean.class,
      String.class,
      String.class,
      String.class,
      String.class,
      Status.class
  };

  /**
   * Matched by position to COLUMN_CLASSES. The ChannelMembershipType column at index 4 is declared
   * VARCHAR, Timestamp at 5 maps to TIMESTAMP, Boolean at 6 to BOOLEAN and Status at 11 to CHAR.
   */
  public static final JDBCType[] COLUMN_TYPES = {
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.TIMESTAMP,
      JDBCType.BOOLEAN,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.CHAR
  };

  /**
   * A single-column key on ChannelId at index 0.
   */
  public static final int[] PRIMARY_INDEXES = {
      ChannelRow.ID_INDEX
  };

  /**
   * Empty, because all twelve columns, Description and ExternalDriveItemId included, appear in
   * NOT_NULL_INDEXES.
   */
  public static final int[] NULLABLE_INDEXES = {
  };

  public static final int[] NOT_NULL_INDEXES = {
      ID_INDEX,
      EXTERNAL_ID_INDEX,
      DISPLAY_NAME_INDEX,
      DESCRIPTION_INDEX,
      MEMBERSHIP_TYPE_INDEX,
      CREATED_INDEX,
      IS_PRIMARY_CHANNEL_INDEX,
      EXTERNAL_DRIVE_ITEM_ID_INDEX,
      TEAM_ID_INDEX,
      POINT_ID_INDEX,
      CHECKSUM_INDEX,
      STATUS_INDEX
  };

  /**
   * Only positions 0, 1, 9, 10 and 11 carry a shared index definition. The seven nulls at
   * positions 2 through 8, TeamId among them, keep POINT_ID, CHECKSUM and STATUS aligned with
   * their index constants.
   */
  public static final IndexDefinition[] COMMON_INDEXES = {
      IndexDefinition.INTERNAL_ID,
      IndexDefinition.EXTERNAL_ID,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      IndexDefinition.POINT_ID,
      IndexDefinition.CHECKSUM,
      IndexDefinition.STATUS
  };

  public ChannelRow() {
    // Starts with twelve null slots until the setters fill them.
    super(new Object[TOTAL_COLUMN_COUNT]);
  }

  public void setId(String id) {
    setColumnValue(ID_INDEX, id);
  }

  public String getId() {
    return getGenericColumnValue(ID_INDEX);
  }

  public void setExternalId(String externalId) {
    setColumnValue(EXTERNAL_ID_INDEX, externalId);
  }

  public String getExternalId() {
    return getGenericColumnValue(EXTERNAL_ID_INDEX);
  }

  public void setDisplayName(String displayName) {
    setColumnValue(DISPLAY_NAME_INDEX, displayName);
  }

  public String getDisplayName() {
    return getGenericColumnValue(DISPLAY_NAME_INDEX);
  }

  public void setDescription(String description) {
    setColumnValue(DESCRIPTION_INDEX, description);
  }

  public String getDescription() {
    return getGenericColumnValue(DESCRIPTION_INDEX);
  }

  public void setMembershipType(ChannelMembershipType membershipType) {
    // The row holds the ChannelMembershipType object itself, while COLUMN_TYPES declares this
    // column VARCHAR.
    setColumnValue(MEMBERSHIP_TYPE_INDEX, membershipType);
  }

  public ChannelMembershipType getMembershipType() {
    return getGenericColumnValue(MEMBERSHIP_TYPE_INDEX);
  }

  public void setCreated(Timestamp created) {
    setColumnValue(CREATED_INDEX, created);
  }

  public Timestamp getCreated() {
    return getGenericColumnValue(CREATED_INDEX);
  }

  /**
   * Takes a boxed Boolean to match COLUMN_CLASSES, which lists Boolean.class at index 6.
   */
  public void setIsPrimaryChannel(Boolean isPrimaryChannel) {
    setColumnValue(IS_PRIMARY_CHANNEL_INDEX, isPrimaryChannel);
  }

  public Boolean getIsPrimaryChannel() {
    return getGenericColumnValue(IS_PRIMARY_CHANNEL_INDEX);
  }

  public void setExternalDriveItemId(String externalDriveItemId) {
    setColumnValue(EXTERNAL_DRIVE_ITEM_ID_INDEX, externalDriveItemId);
  }

  public String getExternalDriveItemId() {
    return getGenericColumnValue(EXTERNAL_DRIVE_ITEM_ID_INDEX);
  }

  public void setTeamId(String teamId) {
    // TeamId has no entry in COMMON_INDEXES, unlike the id, external id, PointId, Checksum and
    // Status columns.
    setColumnValue(TEAM_ID_INDEX, teamId);
  }

  public String getTeamId() {
    return getGenericColumnValue(TEAM_ID_INDEX);
  }

  public void setPointId(String pointId) {
    setColumnValue(POINT_ID_INDEX, pointId);
  }

  public String getPointId() {
    return getGenericColumnValue(POINT_ID_INDEX);
  }

  public void setChecksum(String checksum) {
    setColumnValue(CHECKSUM_INDEX, checksum);
  }

  public String getChecksum() {
    return getGenericColumnValue(CHECKSUM_INDEX);
  }

  public void setStatus(Status status) {
    setColumnValue(STATUS_INDEX, status);
  }

  public Status getStatus() {
    return getGenericColumnValue(STATUS_INDEX);
  }

  /**
   * Returns the shared static array itself, so every ChannelRow instance hands back the same array
   * object.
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
  public ChannelRow newInstance() {
    // Returns a new, empty row through me(); none of this row's twelve values are carried over.
    return me();
  }

  public String getIdSuffix() {
    return ID_SUFFIX;
  }

  public static ChannelRow me() {
    return new ChannelRow();
  }
}
