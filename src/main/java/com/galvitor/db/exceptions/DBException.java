package com.galvitor.db.exceptions;

import org.ojai.store.exceptions.StoreException;

/**
 * Base of the library's exceptions. Unchecked, so it may be thrown from the OJAI store methods.
 */
public class DBException extends StoreException {

  private static final long serialVersionUID = -3046497431394843514L;

  public DBException() {
    super();
  }

  public DBException(String msg) {
    super(msg);
  }

  public DBException(Throwable cause) {
    super(cause);
  }

  public DBException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
