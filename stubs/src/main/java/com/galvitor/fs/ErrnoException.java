// Stand-in for the file-system client's errno-carrying exception (the real client can't be had).
package com.galvitor.fs;

import java.io.IOException;

public class ErrnoException extends IOException {
  private final int errno;

  public ErrnoException(String msg, int errno) {
    super(msg + " (errno " + errno + ")");
    this.errno = errno;
  }

  public int getErrno() {
    return errno;
  }
}
