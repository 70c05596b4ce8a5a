package com.galvitor.db.exceptions;

/**
 * The operation may succeed when retried after the table's schema is reloaded.
 */
public class DBRetryException extends DBException {

  private static final long serialVersionUID = 6395830263574138412L;

  public DBRetryException(String op, Throwable cause) {
    super(String.format("%s must be retried.", op), cause);
  }
}
