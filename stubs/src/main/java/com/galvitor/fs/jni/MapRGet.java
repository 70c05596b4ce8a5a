// Stand-in for the file-system client's com.galvitor.fs.jni.MapRGet: one point read (the real
// client can't be had).
package com.galvitor.fs.jni;

import java.util.Arrays;

public class MapRGet implements Comparable<MapRGet> {
  public MapRResult result;
  public MapRRowConstraint rowConstraint;
  public int listIndex;
  public byte[] key;
  /** A serialized FilterMsg, or null. */
  public byte[] filter;
  public boolean encodedResult;

  public void setFilter(byte[] filter) {
    this.filter = filter;
  }

  public void setEncodedResult(boolean encodedResult) {
    this.encodedResult = encodedResult;
  }

  public MapRResult getResult() {
    return result;
  }

  /** No native memory is held. */
  public long getArena() {
    return 0;
  }

  @Override
  public int compareTo(MapRGet o) {
    return Arrays.compareUnsigned(key, o.key);
  }
}
