/*
 * Describes one row of the Office365TeamChannelMetadata table as six positional columns and
 * exposes typed getters and setters over them. The *_INDEX constants are the positions shared by
 * every parallel array here: names, Java classes, JDBC types, key, null rules and common index
 * definitions. For example, position 3 is PointId, String, VARCHAR and IndexDefinition.POINT_ID
 * throughout. Each accessor reads or writes the slot at its constant through AbstractRow. The
 * schema getters return the static arrays, so the table layout is reachable from any instance as
 * well as from the class.
 */
package com.company.office365.teams.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class ChannelMetadataRow extends AbstractRow {
  private static final long serialVersionUID = -6910180015009908946L;

  public static final int ID_INDEX = 0;
  public static final int EXTERNAL_CHANNEL_ID_INDEX = 1;
  public static final int CHANNEL_ID_INDEX = 2;
  public static final int POINT_ID_INDEX = 3;
  public static final int CHECKSUM_INDEX = 4;
  public static final int STATUS_INDEX = 5;
  /**
   * Must equal the length of every per-column array below. Adding a column means a new index
   * constant, a count of 7 and an entry at that same position in each array, or the positions
   * drift apart.
   */
  public static final int TOTAL_COLUMN_COUNT = 6;

  public static final int[] COLUMN_INDEXES = {
      ID_INDEX,
      EXTERNAL_CHANNEL_ID_INDEX,
      CHANNEL_ID_INDEX,
      POINT_ID_INDEX,
      CHECKSUM_INDEX,
      STATUS_INDEX
  };

  public static final String ID_SUFFIX = "TM";
  public static final String TABLE_NAME = "Office365TeamChannelMetadata";
  public static final String ID_COLUMN_NAME = "ChannelMetadataId";
  public static final String EXTERNAL_CHANNEL_ID_COLUMN_NAME = "ExternalChannelId";
  public static final String CHANNEL_ID_COLUMN_NAME = "ChannelId";
  public static final String POINT_ID_COLUMN_NAME = "PointId";
  public static final String CHECKSUM_COLUMN_NAME = "Checksum";
  public static final String STATUS_COLUMN_NAME = "Status";

  public static final String[] COLUMN_NAMES = {
      ID_COLUMN_NAME,
      EXTERNAL_CHANNEL_ID_COLUMN_NAME,
      CHANNEL_ID_COLUMN_NAME,
      POINT_ID_COLUMN_NAME,
      CHECKSUM_COLUMN_NAME,
      STATUS_COLUMN_NAME
  };

  public static final Class<?>[] COLUMN_CLASSES = {
      String.class,
      String.class,
      String.class,
      String.class,
      String.class,
      Status.class
  };

  /**
   * Status is held as a Status object in Java but typed CHAR here, while the five identifier and
   * checksum columns are VARCHAR Strings.
   */
  public static final JDBCType[] COLUMN_TYPES = {
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.CHAR
  };

  /**
   * A single-column key on ChannelMetadataId; ExternalChannelId and ChannelId are not part of it.
   */
  public static final int[] PRIMARY_INDEXES = {
      ChannelMetadataRow.ID_INDEX
  };

  /**
   * Empty, because NOT_NULL_INDEXES lists all six columns; the two lists together name each column
   * once.
   */
  public static final int[] NULLABLE_INDEXES = {
  };

  public static final int[] NOT_NULL_INDEXES = {
      ID_INDEX,
      EXTERNAL_CHANNEL_ID_INDEX,
      CHANNEL_ID_INDEX,
      POINT_ID_INDEX,
      CHECKSUM_INDEX,
      STATUS_INDEX
  };

  /**
   * One entry per column position. ChannelId at position 2 has no shared index definition and is
   * left null, which keeps POINT_ID at index 3, CHECKSUM at 4 and STATUS at 5 in line with their
   * constants.
   */
  public static final IndexDefinition[] COMMON_INDEXES = {
      IndexDefinition.INTERNAL_ID,
      IndexDefinition.EXTERNAL_ID,
      null,
      IndexDefinition.POINT_ID,
      IndexDefinition.CHECKSUM,
      IndexDefinition.STATUS
  };

  public ChannelMetadataRow() {
    // Hands AbstractRow a fresh array of six slots, all null until the setters fill them.
    super(new Object[TOTAL_COLUMN_COUNT]);
  }

  public void setId(String id) {
    setColumnValue(ID_INDEX, id);
  }

  public String getId() {
    // The String result type is inferred from this method's declared return type, so each getter
    // relies on its setter having stored the matching class.
    return getGenericColumnValue(ID_INDEX);
  }

  public void setExternalChannelId(String externalChannelId) {
    setColumnValue(EXTERNAL_CHANNEL_ID_INDEX, externalChannelId);
  }

  public String getExternalChannelId() {
    return getGenericColumnValue(EXTERNAL_CHANNEL_ID_INDEX);
  }

  public void setChannelId(String channelId) {
    setColumnValue(CHANNEL_ID_INDEX, channelId);
  }

  public String getChannelId() {
    return getGenericColumnValue(CHANNEL_ID_INDEX);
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
  public ChannelMetadataRow newInstance() {
    // Builds a new, empty row through me() rather than copying this row's values.
    return me();
  }

  public String getIdSuffix() {
    // Two-letter suffix that differs from the TC, CM and TT suffixes of the other row types in
    // this package.
    return ID_SUFFIX;
  }

  public static ChannelMetadataRow me() {
    return new ChannelMetadataRow();
  }
}
