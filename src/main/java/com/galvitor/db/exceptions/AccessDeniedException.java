/*
 * Signals that a database operation was refused for lack of access; ExceptionHandler creates it
 * for errno 13 and for Hadoop AccessControlException.
 */
package com.galvitor.db.exceptions;

public class AccessDeniedException extends DBException {

  /**
   * Generated serial Version UID
   */
  private static final long serialVersionUID = 8423572068057822140L;

  public AccessDeniedException() {
    super();
  }

  public AccessDeniedException(String msg) {
    super(msg);
  }

  public AccessDeniedException(Throwable cause) {
    super(cause);
  }

  public AccessDeniedException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
