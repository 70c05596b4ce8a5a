/*
 * Signals an operation refused as not permitted. ExceptionHandler creates it for errno 1, using
 * the operation name as the message.
 */
package com.galvitor.db.exceptions;

public class OpNotPermittedException extends DBException {

  /**
   * Genereate Serial Version id
   */
  private static final long serialVersionUID = 4644529982282573984L;

  public OpNotPermittedException() {
    super();
  }

  public OpNotPermittedException(String msg) {
    super(msg);
  }

  public OpNotPermittedException(Throwable cause) {
    super(cause);
  }

  public OpNotPermittedException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
