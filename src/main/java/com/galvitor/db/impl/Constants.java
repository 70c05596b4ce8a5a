/*
 * Shared constants for the document database layer: the default column-family id and name maps,
 * reserved row-key and timestamp field names and paths, size and batch limits, path separators,
 * prebuilt row-existence conditions, numeric marker values and the default time zone. Each
 * FieldPath constant is parsed once from the matching string constant next to it, so the two
 * always name the same field.
 */
package com.galvitor.db.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.galvitor.fs.proto.Dbserver;

import java.util.TimeZone;

import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.annotation.API;
import org.ojai.store.QueryCondition;

@API.Internal
public final class Constants {
  // Default family ID and Name maps
  public static BiMap<FieldPath, Integer> DEFAULT_FAMILY_MAP = ImmutableBiMap.of(FieldPath.EMPTY, 0);
  public static final String ROWKEY_FIELD_NAME = "$$row_key";
  public static final FieldPath ROWKEY_FIELD_PATH = FieldPath.parseFrom(ROWKEY_FIELD_NAME);
  // 32K Max row_key len
  public static final int MAX_ROW_KEY_SIZE = 32 * 1024;
  public static final String EMPTY_ROWKEY = "";
  public static final int NUM_ASYNC_READERS = 8;
  public static final String EXCLUDEID_STR = "EXCLUDEID";
  public static final String BUFFERWRITE_STR = "BUFFERWRITE";
  public static final String KEEPINSERTIONORDER_STR = "KEEPINSERTIONORDER";

  // ONLY for JSON
  public static final String DEFAULT_FAMILY = "default";
  public static final String DEFAULT_FAMILY_JSON_PATH = "";
  /**
   * Id 0 maps to "default", matching DEFAULT_FAMILY_MAP, which maps the empty path to id 0; as an
   * ImmutableBiMap it rejects changes and needs unique values, though the field itself is not
   * final.
   */
  public static BiMap<Integer, String> DEFAULT_NAME_MAP = ImmutableBiMap.of(0, DEFAULT_FAMILY);
  public static final int JSON_INSERT_BATCH_SIZE = 8;

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000; the L suffixes keep the product in long arithmetic.
   */
  public static final long MILLISECONDS_IN_A_DAY = (24L * 60L * 60L * 1000L);

  public static final String DUMMY_FIELD_V = "v";
  public static final FieldPath DUMMY_FIELDPATH_V = FieldPath.parseFrom(DUMMY_FIELD_V);
  public static final String FIELD_SEPARATOR = ".";
  public static final char FIELD_SEPARATOR_CHAR = '.';
  public static final String CF_COLUMN_SEPARATOR = ":";

  // Query Condition to check if a given row exists or not.
  public static final QueryCondition ROW_EXISTS_CONDITION =
          MapRDBImpl.newCondition().exists(DocumentConstants.ID_FIELD).build();
  /**
   * Both conditions test the document id field, so a row counts as existing exactly when it has an
   * id.
   */
  public static final QueryCondition ROW_NOT_EXISTS_CONDITION =
          MapRDBImpl.newCondition().notExists(DocumentConstants.ID_FIELD).build();

  // Default server side setting of whether to order results for future streaming
  public static final boolean DEFAULT_INSERTION_ORDER = false;

  public static final String COLUMNSPECCONF ="columnspeccconf";

  /**
   * The markers take the distinct values 1 to 9; keep any new one distinct from these.
   */
  public static final int ISROOT_CHECKSUM = 1;
  public static final int ISNOTROOT_CHECKSUM = 2;
  public static final int DOC_BEGIN_CHECKSUM = 3;
  public static final int DOC_END_CHECKSUM = 4;
  public static final int MAP_BEGIN_CHECKSUM = 5;
  public static final int MAP_END_CHECKSUM = 6;
  public static final int ARRAY_BEGIN_CHECKSUM = 7;
  public static final int ARRAY_END_CHECKSUM = 8;
  public static final int VALUENULL_CHECKSUM = 9;
  /**
   * Read from the protobuf default instance when the class loads, not from any live server
   * setting.
   */
  public static final String SEC_INDEX_CLASS_NAME =
          Dbserver.DBInternalDefaults.getDefaultInstance().getReplicaClassNameForSIndex();
  public static final int SEC_INDEX_HASH_PARTITION_ID_ENCODING_LENGTH = 2;
  public static final int SEC_INDEX_ROW_KEY_TYPE_ENCODING_LENGTH = 1;

  /**
   * Fixed to UTC rather than the JVM's local zone.
   */
  public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("UTC");

  public static final String LAST_MODIFIED_TIMESTAMP = "$$timestamp";
  public static final FieldPath LAST_MODIFIED_TIMESTAMP_FP = FieldPath.parseFrom(LAST_MODIFIED_TIMESTAMP);
}
