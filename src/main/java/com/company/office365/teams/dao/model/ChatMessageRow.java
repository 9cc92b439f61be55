/*
 * Maps one message row of the Office365ChatMessages table onto thirteen positional columns. These
 * hold ids, a reply-to external id, subject, body text, author name, three timestamps, a channel
 * reference and the shared PointId, Checksum and Status columns. Accessors read and write slots by
 * *_INDEX through AbstractRow. The static arrays give each position's name, Java class, JDBC type,
 * null rule and common index definition. It is the one row type in this package with nullable
 * columns, so its null rules split the thirteen positions into two lists that together name each
 * column once.
 */
package com.company.office365.teams.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

public class ChatMessageRow extends AbstractRow {
  private static final long serialVersionUID = 4134105107282582857L;

  public static final int ID_INDEX = 0;
  public static final int EXTERNAL_ID_INDEX = 1;
  public static final int REPLY_TO_EXTERNAL_ID_INDEX = 2;
  public static final int SUBJECT_INDEX = 3;
  public static final int BODY_TEXT_INDEX = 4;
  public static final int AUTHOR_NAME_INDEX = 5;
  public static final int CREATED_INDEX = 6;
  public static final int MODIFIED_INDEX = 7;
  public static final int DELETED_INDEX = 8;
  public static final int CHANNEL_ID_INDEX = 9;
  public static final int POINT_ID_INDEX = 10;
  public static final int CHECKSUM_INDEX = 11;
  public static final int STATUS_INDEX = 12;
  /**
   * Thirteen. NULLABLE_INDEXES has 2 entries and NOT_NULL_INDEXES has 11, which together add up to
   * this count; a new column must join exactly one of them.
   */
  public static final int TOTAL_COLUMN_COUNT = 13;

  public static final int[] COLUMN_INDEXES = {
      ID_INDEX,
      EXTERNAL_ID_INDEX,
      REPLY_TO_EXTERNAL_ID_INDEX,
      SUBJECT_INDEX,
      BODY_TEXT_INDEX,
      AUTHOR_NAME_INDEX,
      CREATED_INDEX,
      MODIFIED_INDEX,
      DELETED_INDEX,
      CHANNEL_ID_INDEX,
      POINT_ID_INDEX,
      CHECKSUM_INDEX,
      STATUS_INDEX
  };

  /**
   * Two-letter suffix that differs from the TM, TC and TT suffixes of the other row types in this
   * package.
   */
  public static final String ID_SUFFIX = "CM";
  public static final String TABLE_NAME = "Office365ChatMessages";
  public static final String ID_COLUMN_NAME = "ChatMessageId";
  public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalChatMessageId";
  public static final String REPLY_TO_EXTERNAL_ID_COLUMN_NAME = "ReplyToExternalId";
  public static final String SUBJECT_COLUMN_NAME = "Subject";
  public static final String BODY_TEXT_COLUMN_NAME = "BodyText";
  public static final String AUTHOR_NAME_COLUMN_NAME = "AuthorName";
  public static final String CREATED_COLUMN_NAME = "Created";
  public static final String MODIFIED_COLUMN_NAME = "Modified";
  public static final String DELETED_COLUMN_NAME = "Deleted";
  public static final String CHANNEL_ID_COLUMN_NAME = "ChannelId";
  public static final String POINT_ID_COLUMN_NAME = "PointId";
  public static final String CHECKSUM_COLUMN_NAME = "Checksum";
  public static final String STATUS_COLUMN_NAME = "Status";

  public static final String[] COLUMN_NAMES = {
      ID_COLUMN_NAME,
      EXTERNAL_ID_COLUMN_NAME,
      REPLY_TO_EXTERNAL_ID_COLUMN_NAME,
      SUBJECT_COLUMN_NAME,
      BODY_TEXT_COLUMN_NAME,
      AUTHOR_NAME_COLUMN_NAME,
      CREATED_COLUMN_NAME,
      MODIFIED_COLUMN_NAME,
      DELETED_COLUMN_NAME,
      CHANNEL_ID_COLUMN_NAME,
      POINT_ID_COLUMN_NAME,
      CHECKSUM_COLUMN_NAME,
      STATUS_COLUMN_NAME
  };

  /**
   * Created, Modified and Deleted at positions 6 to 8 are Timestamps; Status at position 12 is the
   * only non-String, non-Timestamp class.
   */
  public static final Class<?>[] COLUMN_CLASSES = {
      String.class,
      String.class,
      String.class,
      String.class,
      String.class,
      String.class,
      Timestamp.class,
      Timestamp.class,
      Timestamp.class,
      String.class,
      String.class,
      String.class,
      Status.class
  };

  /**
   * Positions 6, 7 and 8 are TIMESTAMP to match the three Timestamp classes, and Status at 12 is
   * CHAR. Every other position is VARCHAR.
   */
  public static final JDBCType[] COLUMN_TYPES = {
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.TIMESTAMP,
      JDBCType.TIMESTAMP,
      JDBCType.TIMESTAMP,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.VARCHAR,
      JDBCType.CHAR
  };

  /**
   * A single-column key on ChatMessageId; ExternalChatMessageId is not part of it.
   */
  public static final int[] PRIMARY_INDEXES = {
      ChatMessageRow.ID_INDEX
  };

  /**
   * ReplyToExternalId is null for a top-level message and Deleted for one that is not deleted.
   */
  public static final int[] NULLABLE_INDEXES = {
      REPLY_TO_EXTERNAL_ID_INDEX,
      DELETED_INDEX
  };

  /**
   * Every other column is declared not null.
   */
  public static final int[] NOT_NULL_INDEXES = {
      ID_INDEX,
      EXTERNAL_ID_INDEX,
      SUBJECT_INDEX,
      BODY_TEXT_INDEX,
      AUTHOR_NAME_INDEX,
      CREATED_INDEX,
      MODIFIED_INDEX,
      CHANNEL_ID_INDEX,
      POINT_ID_INDEX,
      CHECKSUM_INDEX,
      STATUS_INDEX
  };

  /**
   * Only positions 0, 1, 10, 11 and 12 have shared index definitions. The eight nulls cover
   * positions 2 through 9, ChannelId included, so POINT_ID lands on index 10 as POINT_ID_INDEX
   * expects.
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
      null,
      IndexDefinition.POINT_ID,
      IndexDefinition.CHECKSUM,
      IndexDefinition.STATUS
  };

  public ChatMessageRow() {
    // Thirteen null slots, so ReplyToExternalId and Deleted start out in the null state that their
    // nullable columns allow.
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

  /**
   * Null is an accepted value here, because index 2 is listed in NULLABLE_INDEXES.
   */
  public void setReplyToExternalId(String replyToExternalId) {
    setColumnValue(REPLY_TO_EXTERNAL_ID_INDEX, replyToExternalId);
  }

  public String getReplyToExternalId() {
    return getGenericColumnValue(REPLY_TO_EXTERNAL_ID_INDEX);
  }

  public void setSubject(String subject) {
    setColumnValue(SUBJECT_INDEX, subject);
  }

  public String getSubject() {
    return getGenericColumnValue(SUBJECT_INDEX);
  }

  public void setBodyText(String bodyText) {
    setColumnValue(BODY_TEXT_INDEX, bodyText);
  }

  public String getBodyText() {
    return getGenericColumnValue(BODY_TEXT_INDEX);
  }

  public void setAuthorName(String authorName) {
    setColumnValue(AUTHOR_NAME_INDEX, authorName);
  }

  public String getAuthorName() {
    return getGenericColumnValue(AUTHOR_NAME_INDEX);
  }

  public void setCreated(Timestamp created) {
    setColumnValue(CREATED_INDEX, created);
  }

  public Timestamp getCreated() {
    return getGenericColumnValue(CREATED_INDEX);
  }

  public void setModified(Timestamp modified) {
    setColumnValue(MODIFIED_INDEX, modified);
  }

  public Timestamp getModified() {
    return getGenericColumnValue(MODIFIED_INDEX);
  }

  /**
   * Of the three Timestamp setters, this is the only one whose column accepts null; Created and
   * Modified are both in NOT_NULL_INDEXES.
   */
  public void setDeleted(Timestamp deleted) {
    setColumnValue(DELETED_INDEX, deleted);
  }

  public Timestamp getDeleted() {
    return getGenericColumnValue(DELETED_INDEX);
  }

  /**
   * Uses the same ChannelId column name that ChannelRow gives its key column.
   */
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
   * Returns the shared static array itself, so every ChatMessageRow instance hands back the same
   * array object.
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
  public ChatMessageRow newInstance() {
    // Returns a new, empty row through me(); none of this message's values are carried over.
    return me();
  }

  public String getIdSuffix() {
    return ID_SUFFIX;
  }

  public static ChatMessageRow me() {
    return new ChatMessageRow();
  }
}
