// Stand-in for the file-system client's RetryException (the real client can't be had).
package com.galvitor.fs;

import java.io.IOException;

public class RetryException extends IOException {
  private final String filePath;

  public RetryException(String filePath) {
    super(filePath);
    this.filePath = filePath;
  }

  public String getFilePath() {
    return filePath;
  }
}
