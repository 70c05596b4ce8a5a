/*
 * Signals that an operation hit a read-only condition. ExceptionHandler creates it for errno 30,
 * with the operation name as message.
 */
package com.galvitor.db.exceptions;

public class ReadOnlyException extends DBException
{

  /**
   * Generated serial Version UID
   */
  private static final long serialVersionUID = 1664939836394563779L;

  public ReadOnlyException() {
    super();
  }

  public ReadOnlyException(String msg) {
    super(msg);
  }

  public ReadOnlyException(Throwable cause) {
    super(cause);
  }

  public ReadOnlyException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
