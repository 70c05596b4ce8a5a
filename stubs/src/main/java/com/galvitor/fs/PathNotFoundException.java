// Stand-in for the file-system client's PathNotFoundException (the real client can't be had).
package com.galvitor.fs;

import java.io.FileNotFoundException;

public class PathNotFoundException extends FileNotFoundException {
  private final String filePath;

  public PathNotFoundException(String filePath) {
    super(filePath);
    this.filePath = filePath;
  }

  public String getFilePath() {
    return filePath;
  }
}
