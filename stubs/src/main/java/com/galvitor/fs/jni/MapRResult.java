// Stand-in for the file-system client's com.galvitor.fs.jni.MapRResult: one row read (the real
// client can't be had).
package com.galvitor.fs.jni;

import java.nio.ByteBuffer;
import java.util.Map;

public class MapRResult {
  /** The row key; null past the end of a scan. */
  public ByteBuffer key;
  /** Family id to little-endian encoded buffer; null when the row was not found. */
  public Map<Integer, ByteBuffer> jsonByteBufs;

  public ByteBuffer getKey() {
    return key;
  }

  public Map<Integer, ByteBuffer> getJsonByteBufs() {
    return jsonByteBufs;
  }
}
