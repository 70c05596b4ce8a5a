/*
 * Reports a column family whose name or JSON path is already used in a table, keeping the
 * underlying failure as its cause.
 */
package com.galvitor.db.exceptions;

import com.galvitor.db.FamilyDescriptor;

import org.apache.hadoop.fs.Path;

public class FamilyExistsException extends DBException {

  private static final long serialVersionUID = -5207344176382652190L;

  public FamilyExistsException(Path tablePath, FamilyDescriptor family, Throwable t) {
    super(String.format("A column family named '%s' or with json path '%s' already exists in table(%s).",
        family.getName(), family.getJsonFieldPath(), tablePath), t);
  }
}
