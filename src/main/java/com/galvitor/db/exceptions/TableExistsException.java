/*
 * Reports that a table path is already taken; the Path form goes through String.valueOf, so a null
 * path prints as "null".
 */
package com.galvitor.db.exceptions;

import org.apache.hadoop.fs.Path;

public class TableExistsException extends DBException {

  private static final long serialVersionUID = 2816504718230945137L;

  public TableExistsException(Path tablePath) {
    this(String.valueOf(tablePath));
  }

  public TableExistsException(String tablePath) {
    super(String.format("The specified table(%s) already exists.", tablePath));
  }
}
