// Stand-in for the file-system client's com.galvitor.fs.jni.MapRUpdateAndGet (the real client can't
// be had).
package com.galvitor.fs.jni;

public class MapRUpdateAndGet {
  /** Set by a check-and-X call: whether the condition held. */
  public boolean conditionSuccess;
}
