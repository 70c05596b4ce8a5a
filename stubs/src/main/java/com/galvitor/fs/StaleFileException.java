// Stand-in for the file-system client's StaleFileException (the real client can't be had).
package com.galvitor.fs;

import java.io.IOException;

public class StaleFileException extends IOException {
  private final String filePath;

  public StaleFileException(String filePath) {
    super(filePath);
    this.filePath = filePath;
  }

  public String getFilePath() {
    return filePath;
  }
}
