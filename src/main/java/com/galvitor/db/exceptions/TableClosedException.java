/*
 * Signals an operation on a closed table. The constructors just forward an optional message and
 * cause to DBException and add no state of their own.
 */
package com.galvitor.db.exceptions;

public class TableClosedException extends DBException {

  /**
   * Generated serial Version UID
   */
  private static final long serialVersionUID = 37359285593735L;

  public TableClosedException() {
    super();
  }

  public TableClosedException(String msg) {
    super(msg);
  }

  public TableClosedException(Throwable cause) {
    super(cause);
  }

  public TableClosedException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
