// Stand-in for the file-system client's com.galvitor.fs.tables.TableBasicAttrs (the real client
// can't be had).
package com.galvitor.fs.tables;

public class TableBasicAttrs {
  private final boolean isJson;
  private final boolean isMarlinTable;
  private final boolean hasSecondaryIndex;

  public TableBasicAttrs(boolean isJson, boolean isMarlinTable, boolean hasSecondaryIndex) {
    this.isJson = isJson;
    this.isMarlinTable = isMarlinTable;
    this.hasSecondaryIndex = hasSecondaryIndex;
  }

  public boolean getIsJson() {
    return isJson;
  }

  public boolean getIsMarlinTable() {
    return isMarlinTable;
  }

  public boolean hasSecondaryIndex() {
    return hasSecondaryIndex;
  }
}
