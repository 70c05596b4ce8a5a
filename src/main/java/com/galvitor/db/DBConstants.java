/*
 * Holds shared field-name constants in a final class, including deprecated aliases for the
 * document id field.
 */
package com.galvitor.db;

import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.annotation.API;

@API.Public
public final class DBConstants {

  /**
   * For backward compatibility.
   */
  @Deprecated
  public static final String ROWKEY_ID = "_id";

  @Deprecated
  public static final FieldPath ROWKEY_FIELD = DocumentConstants.ID_FIELD;

  public static final String DOCUMENT_FIELD = "$$document";

}
