/*
 * Reports a column family name missing from a table, with or without an underlying cause.
 */
package com.galvitor.db.exceptions;

import org.apache.hadoop.fs.Path;

public class FamilyNotFoundException extends DBException {

  private static final long serialVersionUID = 7485120366951872653L;

  public FamilyNotFoundException(Path tablePath, String familyName) {
    super(msg(tablePath, familyName));
  }

  public FamilyNotFoundException(Path tablePath, String familyName, Throwable t) {
    super(msg(tablePath, familyName), t);
  }

  /**
   * Static so it can run inside the super(...) argument, before the object exists; both
   * constructors share this one message.
   */
  private static String msg(Path tablePath, String familyName) {
    return String.format("The column family(%s) was not found in table(%s).", familyName, tablePath);
  }
}
