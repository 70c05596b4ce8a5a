// Stand-in for the file-system client's com.galvitor.fs.jni.MapRScan (the real client can't be had).
package com.galvitor.fs.jni;

public class MapRScan {
  public int batch;
  public int caching;
  /** Rows in [startRow, stopRow); an empty array leaves that side open. */
  public byte[] startRow;
  public byte[] stopRow;
  /** A serialized FilterMsg, or null. */
  public byte[] filter;
  public MapRRowConstraint rowConstraint;
  public boolean shouldDecompress;

  public void setFilter(byte[] filter) {
    this.filter = filter;
  }
}
