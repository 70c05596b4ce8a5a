/*
 * Reports a missing table, with or without a cause; the Path forms convert through String.valueOf,
 * so a null path prints as "null".
 */
package com.galvitor.db.exceptions;

import org.apache.hadoop.fs.Path;

public class TableNotFoundException extends DBException {

  private static final long serialVersionUID = -1739254830951746621L;

  public TableNotFoundException(Path tablePath) {
    this(String.valueOf(tablePath));
  }

  public TableNotFoundException(String tablePath) {
    super(msg(tablePath));
  }

  public TableNotFoundException(Path tablePath, Throwable t) {
    this(String.valueOf(tablePath), t);
  }

  public TableNotFoundException(String tablePath, Throwable t) {
    super(msg(tablePath), t);
  }

  /**
   * Static because it runs inside the super(...) argument; all four constructors end up here.
   */
  private static String msg(String tablePath) {
    return String.format("The specified table(%s) was not found.", tablePath);
  }
}
