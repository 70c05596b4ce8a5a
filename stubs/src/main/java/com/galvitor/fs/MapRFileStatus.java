// Stand-in for the file-system client's com.galvitor.fs.MapRFileStatus: a Hadoop FileStatus that
// also tells whether the path is a table (the real client can't be had).
package com.galvitor.fs;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class MapRFileStatus extends FileStatus {
  private final boolean isTable;

  /** A table is reported as a non-directory. */
  public MapRFileStatus(FileStatus local, Path path, boolean isTable) {
    super(local.getLen(), local.isDirectory() && !isTable, 1, local.getBlockSize(),
        local.getModificationTime(), path);
    this.isTable = isTable;
  }

  public boolean isTable() {
    return isTable;
  }
}
