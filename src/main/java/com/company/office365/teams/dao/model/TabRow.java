/*
 * Maps one row of the Office365TeamTabs table onto nine positional columns. These hold internal
 * and external ids, a display name, a type, a web URL, a channel reference and the shared PointId,
 * Checksum and Status columns. Accessors read and write slots by *_INDEX through AbstractRow. The
 * static arrays describe each position's name, Java class, JDBC type, null rule and common index
 * definition. Type and WebUrl are kept as plain Strings, so every column except Status is a String
 * typed VARCHAR.
 */
package com.company.office365.teams.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class TabRow extends AbstractRow {
  private static final long serialVersionUID = 8106296588051651835L;

  public static final int ID_INDEX = 0;
  public static final int EXTERNAL_ID_INDEX = 1;
  public static final int DISPLAY_NAME_INDEX = 2;
  public static final int TYPE_INDEX = 3;
  public static final int WEB_URL_INDEX = 4;
  public static final int CHANNEL_ID_INDEX = 5;
  public static final int POINT_ID_INDEX = 6;
  public static final int CHECKSUM_INDEX = 7;
  public static final int STATUS_INDEX = 8;
  /**
   * Nine. Each per-column array below has exactly this many entries, and STATUS_INDEX 8 is the
   * last position.
   */
  public static final int TOTAL_COLUMN_COUNT = 9;

  public static final int[] COLUMN_INDEXES = {
      ID_INDEX,
      EXTERNAL_ID_INDEX,
      DISPLAY_NAME_INDEX,
      TYPE_INDEX,
      WEB_URL_INDEX,
      CHANNEL_ID_INDEX,
      POINT_ID_INDEX,
      CHECKSUM_INDEX,
      STATUS_INDEX
  };

  /**
   * Two-letter suffix that differs from the TM, TC and CM suffixes of the other row types in this
   * package.
   */
  public static final String ID_SUFFIX = "TT";
  public static final String TABLE_NAME = "Office365TeamTabs";
  public static final String ID_COLUMN_NAME = "TabId";
  public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalTabId";
  public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
  public static final String TYPE_COLUMN_NAME = "Type";
  public static final String WEB_URL_COLUMN_NAME = "WebUrl";
  public static final String CHANNEL_ID_COLUMN_NAME = "ChannelId";
  public static final String POINT_ID_COLUMN_NAME = "PointId";
  public static final String CHECKSUM_COLUMN_NAME = "Checksum";
  public static final String STATUS_COLUMN_NAME = "Status";

  public static final String[] COLUMN_NAMES = {
      ID_COLUMN_NAME,
      EXTERNAL_ID_COLUMN_NAME,
      DISPLAY_NAME_COLUMN_NAME,
      TYPE_COLUMN_NAME,
      WEB_URL_COLUMN_NAME,
      CHANNEL_ID_COLUMN_NAME,
      POINT_ID_COLUMN_NAME,
      CHECKSUM_COLUMN_NAME,
      STATUS_COLUMN_NAME
  };

  /**
   * Eight Strings followed by Status. Type at index 3 is a String here, whereas ChannelRow keeps
   * its membership type as an enum class.
   */
  public static final Class<?>[] COLUMN_CLASSES = {
      String.class,
      String.class,
      String.class,
      String.class,
      String.class,
      String.class,
      String.class,
      String.class,
      Status.class
  };

  public static final JDBCType[] COLUMN_TYPES = {
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.CHAR
  };

  /**
   * A single-column key on TabId at index 0.
   */
  public static final int[] PRIMARY_INDEXES = {
      TabRow.ID_INDEX
  };

  /**
   * Empty, because all nine columns, Type and WebUrl included, are listed in NOT_NULL_INDEXES.
   */
  public static final int[] NULLABLE_INDEXES = {
  };

  public static final int[] NOT_NULL_INDEXES = {
      ID_INDEX,
      EXTERNAL_ID_INDEX,
      DISPLAY_NAME_INDEX,
      TYPE_INDEX,
      WEB_URL_INDEX,
      CHANNEL_ID_INDEX,
      POINT_ID_INDEX,
      CHECKSUM_INDEX,
      STATUS_INDEX
  };

  /**
   * Nulls at positions 2 to 5 (DisplayName, Type, WebUrl, ChannelId) keep POINT_ID at index 6,
   * CHECKSUM at 7 and STATUS at 8 aligned with their constants.
   */
  public static final IndexDefinition[] COMMON_INDEXES = {
      IndexDefinition.INTERNAL_ID,
      IndexDefinition.EXTERNAL_ID,
      null,
      null,
      null,
      null,
      IndexDefinition.POINT_ID,
      IndexDefinition.CHECKSUM,
      IndexDefinition.STATUS
  };

  public TabRow() {
    // Starts with nine null slots until the setters fill them.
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

  /**
   * Takes a free-form String matching the VARCHAR column; nothing in this class checks it against
   * a fixed set of values.
   */
  public void setType(String type) {
    setColumnValue(TYPE_INDEX, type);
  }

  public String getType() {
    return getGenericColumnValue(TYPE_INDEX);
  }

  public void setWebUrl(String webUrl) {
    setColumnValue(WEB_URL_INDEX, webUrl);
  }

  public String getWebUrl() {
    return getGenericColumnValue(WEB_URL_INDEX);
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

  /**
   * Returns the shared static array itself, so every TabRow instance hands back the same array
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
  public TabRow newInstance() {
    // Returns a new, empty row through me(); none of this tab's values are carried over.
    return me();
  }

  public String getIdSuffix() {
    return ID_SUFFIX;
  }

  /**
   * Static factory behind newInstance; each call returns a separate TabRow with nine empty slots.
   */
  public static TabRow me() {
    return new TabRow();
  }
}
