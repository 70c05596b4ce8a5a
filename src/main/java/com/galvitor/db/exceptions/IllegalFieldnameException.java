/*
 * Reports a rejected field name. For example, ("a.b", "Dots not allowed.") yields "Invalid field
 * name `a.b`. Dots not allowed."
 */
package com.galvitor.db.exceptions;

public class IllegalFieldnameException extends DBException {

  /**
   * Generated serial Version UID
   */
  private static final long serialVersionUID = -2437177757269423553L;

  public IllegalFieldnameException() {
    super();
  }

  public IllegalFieldnameException(String fieldName, String msg) {
    super(String.format("Invalid field name `%s`. %s", fieldName,msg));
  }

}
