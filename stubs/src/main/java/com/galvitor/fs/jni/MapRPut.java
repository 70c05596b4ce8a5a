// Stand-in for the file-system client's com.galvitor.fs.jni.MapRPut: one row write (the real client
// can't be had).
package com.galvitor.fs.jni;

import java.nio.ByteBuffer;

public class MapRPut {
  public int numFamilies;
  public int numCells;
  /** 0 writes the families given, 17 deletes the row. */
  public byte type;
  public long rowTimeStamp;
  public byte[] key;
  /** Ascending family ids; a null buffer clears its family. */
  public int[] families;
  public int[] cellsPerFamily;
  /** Each buffer is read over [encPositions[i], encLimits[i]). */
  public ByteBuffer[] encBuffers;
  public int[] encPositions;
  public int[] encLimits;
  public Object keyvals;
  public int rowTotalBytes;
  public boolean isEncoded;

  public void setIsEncoded(boolean isEncoded) {
    this.isEncoded = isEncoded;
  }
}
