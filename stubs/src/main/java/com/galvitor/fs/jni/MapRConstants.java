// Stand-in for the file-system client's com.galvitor.fs.jni.MapRConstants (the real client can't be had).
package com.galvitor.fs.jni;

public class MapRConstants {
  /** One shared instance: callers compare it by reference. */
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  public static final byte[] EMPTY_START_ROW = EMPTY_BYTE_ARRAY;
  public static final byte[] EMPTY_END_ROW = EMPTY_BYTE_ARRAY;
}
