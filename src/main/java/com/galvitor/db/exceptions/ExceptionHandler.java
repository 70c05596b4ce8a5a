/*
 * Translates file-system and Hadoop I/O failures into the DBException hierarchy so callers can
 * catch database-level types. The Throwable overload sends IOExceptions to the IOException
 * overload and otherwise wraps the error, unwrapping concurrency wrappers first.
 */
package com.galvitor.db.exceptions;

import com.google.common.util.concurrent.ExecutionError;
import com.galvitor.fs.ErrnoException;
import com.galvitor.fs.PathNotFoundException;
import com.galvitor.fs.RetryException;
import com.galvitor.fs.StaleFileException;
import com.galvitor.fs.jni.IOExceptionWithErrorCode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.security.AccessControlException;

public class ExceptionHandler {
  /**
   * The errno check comes first, then exceptions that carry a path, then generic ones. The op
   * argument appears in the message only in the errno and fallback branches.
   */
  public static DBException handle(IOException ex, String op) {
    if (ex instanceof ErrnoException) {
      ErrnoException ee = (ErrnoException)ex;
      switch (ee.getErrno()) {
      case 1:
        return new OpNotPermittedException(op, ex);
      case 2:
      case 116:
        // Errno 2 and errno 116 both land here. The message carries only the code, not a path: for
        // example, "(unknown table, error code = 2)".
        return new TableNotFoundException(String.format("(unknown table, error code = %d)", ee.getErrno()), ex);
      case 11:
        return new DBRetryException(op, ex);
      case 13:
        return new AccessDeniedException(op, ex);
      case 30:
        return new ReadOnlyException(op, ex);
      default:
        // An errno with no mapping is reported by number: op "get" with errno 5 gives "get failed
        // with err code = 5,".
        return new DBException(String.format("%s failed with err code = %d,", op, ee.getErrno()), ex);
      }
    } else if (ex instanceof com.galvitor.fs.StaleFileException) {
      return new TableNotFoundException(((StaleFileException)ex).getFilePath(), ex);
    } else if (ex instanceof com.galvitor.fs.RetryException) {
      return new DBRetryException(((RetryException)ex).getFilePath(), ex);
    } else if (ex instanceof PathNotFoundException) {
      return new TableNotFoundException(((PathNotFoundException)ex).getFilePath(), ex);
    } else if (ex instanceof FileNotFoundException) {
      return new TableNotFoundException(((FileNotFoundException)ex).getMessage(), ex);
    } else if (ex instanceof AccessControlException) {
      return new AccessDeniedException(((AccessControlException)ex).getMessage(), ex);
    } else if (ex instanceof com.galvitor.fs.jni.IOExceptionWithErrorCode) {
      // Uses the exception's own message rather than op.
      return new DBException(ex.getMessage(), ex);
    } else {
      return new DBException(String.format("%s failed.,", op), ex);
    }
  }
  public static DBException handle(Throwable e, String op) {
    if (e instanceof IOException) {
      return handle((IOException)e, op);
    }

    // ExecutionException/ExecutionError are unwrapped so that the actual cause is reported.
    Throwable cause = e;
    if (e instanceof ExecutionException|| e instanceof ExecutionError) {
      cause = e.getCause();
    }

    // If the wrapper has no cause, getCause returns null, so the result carries no cause.
    return new DBException(String.format("%s failed.,", op), cause);
  }
}
