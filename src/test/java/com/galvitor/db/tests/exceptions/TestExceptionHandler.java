/*
 * Checks how ExceptionHandler.handle turns low-level failures into the library's DBException
 * subclasses: by the error code of an ErrnoException, by exception type, and, for a Throwable, by
 * unwrapping an ExecutionException to its cause. A type with no specific mapping becomes a plain
 * DBException, and each IOException input is kept as the cause of the result.
 */
package com.galvitor.db.tests.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.galvitor.db.exceptions.AccessDeniedException;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.DBRetryException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.exceptions.OpNotPermittedException;
import com.galvitor.db.exceptions.ReadOnlyException;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.fs.ErrnoException;
import com.galvitor.fs.PathNotFoundException;
import com.galvitor.fs.RetryException;
import com.galvitor.fs.StaleFileException;
import com.galvitor.fs.jni.IOExceptionWithErrorCode;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.security.AccessControlException;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(SimpleTest.class)
public class TestExceptionHandler extends BaseTest {

  /**
   * Classes are compared exactly rather than with instanceof, because every expected class is a
   * DBException and a looser check would pass for the base class too.
   */
  private static void assertMaps(IOException in, Class<? extends DBException> expected) {
    DBException out = ExceptionHandler.handle(in, "op");
    assertEquals(expected, out.getClass());
    assertSame(in, out.getCause());
  }

  @Test
  public void testErrnoMapping() {
    assertMaps(new ErrnoException("x", 1), OpNotPermittedException.class);
    assertMaps(new ErrnoException("x", 2), TableNotFoundException.class);
    // Two different codes both lead to TableNotFoundException, so the mapping from codes is
    // many-to-one.
    assertMaps(new ErrnoException("x", 116), TableNotFoundException.class);
    assertMaps(new ErrnoException("x", 11), DBRetryException.class);
    assertMaps(new ErrnoException("x", 13), AccessDeniedException.class);
    assertMaps(new ErrnoException("x", 30), ReadOnlyException.class);
    // A code with no mapping of its own falls back to the base DBException.
    assertMaps(new ErrnoException("x", 22), DBException.class);
  }

  @Test
  public void testExceptionTypeMapping() {
    assertMaps(new StaleFileException("/t"), TableNotFoundException.class);
    assertMaps(new RetryException("/t"), DBRetryException.class);
    assertMaps(new PathNotFoundException("/t"), TableNotFoundException.class);
    assertMaps(new FileNotFoundException("/t"), TableNotFoundException.class);
    assertMaps(new AccessControlException("denied"), AccessDeniedException.class);
    // IOExceptionWithErrorCode also maps to the base class, and the assertion below shows that its
    // message is passed through unchanged.
    assertMaps(new IOExceptionWithErrorCode("native"), DBException.class);
    assertMaps(new IOException("other"), DBException.class);
    assertEquals("native", ExceptionHandler.handle(new IOExceptionWithErrorCode("native"), "op").getMessage());
  }

  @Test
  public void testThrowableUnwrapping() {
    IOException io = new ErrnoException("x", 13);
    assertEquals(AccessDeniedException.class, ExceptionHandler.handle((Throwable) io, "op").getClass());
    IllegalStateException cause = new IllegalStateException();
    // The ExecutionException wrapper is dropped: the result's cause is the exception it wraps,
    // while any other RuntimeException becomes the cause itself.
    assertSame(cause, ExceptionHandler.handle(new ExecutionException(cause), "op").getCause());
    RuntimeException other = new RuntimeException();
    assertSame(other, ExceptionHandler.handle(other, "op").getCause());
  }
}
