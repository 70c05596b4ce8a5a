/*
 * Signals a schema that the database rejects. The four constructors mirror the standard exception
 * forms and pass message and cause straight to DBException.
 */
package com.galvitor.db.exceptions;

public class InvalidSchemaException extends DBException {

  /**
   * Generated Serial Version UID
   */
  private static final long serialVersionUID = -4669074750005586174L;

  public InvalidSchemaException() {
    super();
  }

  public InvalidSchemaException(String msg) {
    super(msg);
  }

  public InvalidSchemaException(Throwable cause) {
    super(cause);
  }

  public InvalidSchemaException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
